package com.ralrelix.replyme.left_menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrelix.replyme.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * A grid of the device's pictures to tick. "array" brings the paths already chosen (as file://
 * URIs) and "count" the pictures the profile already holds; at most four in all. The ticked file
 * paths go back in "array".
 */
public class MultiPhotoSelectActivity extends Activity {

    ArrayList<String> imageUrls;
    ArrayList<String> selected;
    int max_count;
    DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_gallery);

        imageUrls = new ArrayList<String>();
        // Only the DATA column, the file's path on disk, is read, ordered by _ID from highest to
        // lowest.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media._ID + " DESC");
        // With no cursor the grid is simply empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                imageUrls.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            }
            cursor.close();
        }

        // Paths chosen before come back ticked; the room left counts them as free again.
        ArrayList<String> array = getIntent().getStringArrayListExtra("array");
        if (array == null) {
            array = new ArrayList<String>();
        }
        selected = new ArrayList<String>();
        // Only paths still found in the media store come back ticked, and in gallery order rather
        // than in the order they were passed.
        for (String path : imageUrls) {
            if (array.contains("file://" + path)) {
                selected.add(path);
            }
        }
        // Passed picks are added back to the allowance: with count 3 and two passed paths, 4 - 3 +
        // 2 = 3 pictures may be ticked.
        max_count = 4 - getIntent().getIntExtra("count", 0) + array.size();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageOnFail(R.drawable.image_loading)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(new ImageAdapter(this));

        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra("array", selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    public class ImageAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.image_gallery_item, null);
            }
            final String path = imageUrls.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);

            ImageLoader.getInstance().displayImage("file://" + path, imageView, options);

            // setChecked runs before the listener is set, and a click listener ignores
            // programmatic changes, so restoring a recycled cell's state never alters selected.
            checkBox.setChecked(selected.contains(path));
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the box has already toggled, so isChecked is the
                    // new state. Unticking removes the path, and a tick past the limit is undone
                    // with a toast.
                    if (!checkBox.isChecked()) {
                        selected.remove(path);
                    } else if (selected.size() >= max_count) {
                        checkBox.setChecked(false);
                        Toast.makeText(getBaseContext(), getString(R.string.max_img_count), Toast.LENGTH_LONG).show();
                    } else {
                        selected.add(path);
                    }
                }
            });
            return convertView;
        }
    }
}
