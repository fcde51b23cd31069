/*
 * Shows a list of image URLs in a ViewPager, one page per URL, and keeps a "position / total"
 * label in step with the page. onCreateView builds the loader options and hands the pager an
 * adapter that reads urls and activity from the fields. The label is updated on each page change.
 * The pager creates and drops pages through instantiateItem and destroyItem.
 */
package com.ralrelix.replyme.supports;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrelix.replyme.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * The given pictures full screen, swiped with a ViewPager, with "n / total" above them.
 */
public class ImagePagerFragment extends Fragment {

    ArrayList<String> urls;
    /**
     * Used only for the adapter's inflater, so it must be set before any page is built.
     */
    Activity activity;
    TextView images_counter_fr;
    DisplayImageOptions options;

    public ImagePagerFragment(ArrayList<String> urls, Activity activity) {
        this.urls = urls;
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_image_pager, container, false);

        // Built before the adapter is set, because instantiateItem reads these options as soon as
        // the pager lays out its pages.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        images_counter_fr = (TextView) rootView.findViewById(R.id.images_counter_fr);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new ImageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCounter(position);
            }
        });
        // The pager does not report the first page through onPageSelected, so the label is set by
        // hand; with three URLs it reads "1 / 3".
        setCounter(0);
        return rootView;
    }

    private void setCounter(int position) {
        // Positions are zero-based, so index 2 of 5 shows "3 / 5"; an empty list shows "1 / 0".
        images_counter_fr.setText((position + 1) + " / " + urls.size());
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is enough to
            // match the two.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand below, because the pager expects
            // instantiateItem to put the view into the container itself.
            View imageLayout = LayoutInflater.from(activity).inflate(R.layout.item_pager_image, container, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar loading = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // The spinner shows until the picture is in place or has failed.
            ImageLoader.getInstance().displayImage(urls.get(position), imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loading.setVisibility(View.GONE);
                }
            });

            container.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view that instantiateItem returned, so it can be cast and removed
            // directly.
            container.removeView((View) object);
        }
    }
}
