/*
 * Inflates a single-image layout and has the shared image loader fetch the given URL into it,
 * caching the picture in memory and on disk.
 */
package com.ralrelix.replyme.supports;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrelix.replyme.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One picture full screen. The caller removes the fragment again (see ProfileSettings
 * onBackPressed); the fragment it passes is the one it held before, null on first use.
 */
public class ImageFragment extends Fragment {

    /**
     * Kept from the constructor and read in onCreateView, which may run again whenever the view is
     * rebuilt.
     */
    String url;

    public ImageFragment(String url, Activity activity, Fragment fragment) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_image_pager_view, container, false);
        ImageView fr_image = (ImageView) rootView.findViewById(R.id.fr_image);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The loader works asynchronously: the view is returned at once and the picture appears
        // when loaded. considerExifParams turns it to match the file's orientation tag.
        ImageLoader.getInstance().displayImage(url, fr_image, options);
        return rootView;
    }
}
