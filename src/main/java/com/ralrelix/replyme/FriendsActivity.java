/*
 * Shows the user's friends, as returned by the server, in a pull-to-refresh list, lets the user
 * tick friends, and hands the ticked friend ids back to the calling screen. onCreate wires the
 * views, seeds selected_friends from the "result" extra and calls sendData; the server reply is
 * handled in onDataRequestComplete, which rebuilds arrayList and notifies DataAdapter. Each row's
 * checkbox reads and writes selected_friends, so that map is the selection state the save button
 * returns with RESULT_OK, while both back paths return RESULT_CANCELED. upDatePull and runnable
 * close the refresh spinner after a one-second delay.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataListFriends;
import com.ralrelix.replyme.supports.SupportData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends FragmentActivity implements RequestCompleted {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context context;
    TextView no_friends_error;
    private PullToRefreshListView mPullToRefreshListView;
    DataAdapter dataAdapter;
    ImageButton button_save;
    /**
     * Keys are friend ids, and a key whose value is not null marks that friend as ticked; this
     * class only ever stores "" as the value.
     */
    HashMap<String, String> selected_friends;
    ArrayList<DataListFriends> arrayList;
    boolean isLoaded = false;
    boolean isPull = false;
    Handler handler;
    DisplayImageOptions options;
    /**
     * Fades an image in only the first time its URI finishes loading, so rows scrolled back into
     * view do not flash.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.friends_layout);
        setTheme(R.style.CustomActionBarThemeWhite);
        context = this;
        pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        final LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        button_save = (ImageButton) findViewById(R.id.button_save);
        no_friends_error = (TextView) findViewById(R.id.no_friends_error);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                // Plays the sub_in/sub_out transition in place of the default closing animation.
                overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
            }
        });

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                isLoaded = false;
                isPull = true;
                // When offline, the dialog is shown and upDatePull is still called, so the spinner
                // does not stay open with no request running.
                if (SupportData.isInternetAvailable()) {
                    sendData();
                } else {
                    SupportData.internetConnectionDialog(context);
                    upDatePull();
                }

            }
        });

        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // HashMap is Serializable, so the whole selection goes back under the same
                // "result" key the caller passed in.
                returnIntent.putExtra("result", selected_friends);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        // default_cover is shown while loading, for an empty URI and on failure; images are cached
        // in memory and on disk and drawn with rounded corners of radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover) // resource or drawable
                .showImageForEmptyUri(R.drawable.default_cover) // resource or drawable
                .showImageOnFail(R.drawable.default_cover) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // The map must exist before the adapter binds rows, because getView reads it for every
        // row.
        selected_friends = new HashMap<String, String>();
        arrayList = new ArrayList<DataListFriends>();
        dataAdapter = new DataAdapter(context, arrayList);
        mPullToRefreshListView.setAdapter(dataAdapter);
        if (getIntent() != null) {
            // An extra equal to "" means no earlier selection, and the new empty map is kept;
            // otherwise the caller's map replaces it and becomes the one the save button returns.
            if (!getIntent().getSerializableExtra("result").equals("")) {
                selected_friends = (HashMap<String, String>) getIntent().getSerializableExtra("result");
            }
        }
        // First load; later loads come only from pull-to-refresh.
        sendData();
    }

    public void sendData() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            // Credentials come from the "prefs" file; a missing value is sent as an empty string.
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));

            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_FRIENDS, reqEntity, context, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void upDatePull() {
        // A new Handler is created on the calling thread each time, and runnable re-posts through
        // whichever Handler this field holds last.
        handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // If the list is still refreshing after this call, the check below retries every 1000
            // ms until it stops.
            mPullToRefreshListView.onRefreshComplete();
            if (mPullToRefreshListView.isRefreshing()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Only a non-null reply whose "result" is "SUCCESS" changes the list. Every entry in "data"
     * needs all seven keys read below; a missing key throws JSONException, which is logged, closes
     * the refresh and ends processing of the reply.
     */
    @Override
    public void onDataRequestComplete(JSONObject result) {
        try {
            // A failed, refused or malformed reply still closes the pull-to-refresh animation.
            if (result == null || !result.getString("result").equals("SUCCESS")) {
                upDatePull();
            }
            if (result != null) {
                if (result.getString("result").equals("SUCCESS")) {


                    if (result.getString("data") != null) {
                        // Cleared first, so a refresh replaces the list rather than appending to
                        // it.
                        arrayList.clear();
                        // "data" is read as text and parsed again, so it must hold a JSON array.
                        JSONArray jsonArray = new JSONArray(result.getString("data"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            DataListFriends dataListFriends = new DataListFriends();
                            dataListFriends.setUser_id(jsonObject.getString("uid"));
                            dataListFriends.setFriend_id(jsonObject.getString("fid"));
                            dataListFriends.setNativeLng(jsonObject.getString("native_lng"));
                            dataListFriends.setLearningLng(jsonObject.getString("learning_lng"));
                            dataListFriends.setFriend_name(jsonObject.getString("name"));
                            dataListFriends.setCoverImg(jsonObject.getString("cover_img"));
                            dataListFriends.setTimezone(jsonObject.getString("timezone"));

                            arrayList.add(dataListFriends);

                        }
                        // The adapter is backed by arrayList itself, so one notification after the
                        // loop redraws every row.
                        dataAdapter.notifyDataSetChanged();
                        if (mPullToRefreshListView != null) {
                            upDatePull();
                        }
                    }

                    // An empty "data" array leaves arrayList empty, so the list is hidden and the
                    // no-friends message shown instead.
                    if (arrayList.size()==0){
                        no_friends_error.setVisibility(View.VISIBLE);
                        mPullToRefreshListView.setVisibility(View.GONE);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            upDatePull();
        }
    }

    @Override
    public void internetConnectionProblem(String conectFail) {
        // Only the dialog is shown here.
        SupportData.internetConnectionDialog(context);
    }

    private class DataAdapter extends ArrayAdapter<DataListFriends> {
        Context context;
        private LayoutInflater mInflater;

        public DataAdapter(Context context, ArrayList<DataListFriends> objects) {
            // Resource id 0 is passed because getView inflates friends_list_item itself.
            super(context, 0, objects);
            this.context = context;
        }

        /**
         * Caches each row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView name;
            TextView learning_lng_like;
            TextView native_lng_like;
            ImageView profile_image;
            RelativeLayout like_btn;
            LinearLayout back_list_item_his;
            CheckBox check_item;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder holder;
            // convertView is null only for a new row; a recycled row brings its holder in its tag.
            if (v == null) {
                holder = new ViewHolder();
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.friends_list_item, null);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.profile_image = (ImageView) v.findViewById(R.id.profile_image);
                holder.like_btn = (RelativeLayout) v.findViewById(R.id.like_btn);
                holder.back_list_item_his = (LinearLayout) v.findViewById(R.id.back_list_item_his);
                holder.check_item = (CheckBox) v.findViewById(R.id.checkBox1);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final DataListFriends data = getItem(position);
            if (data != null) {
                holder.name.setText(data.getFriend_name());
                ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + data.getCoverImg(), holder.profile_image, options, animateFirstListener);
                holder.profile_image.setTag(position);

                // The listener is replaced before setChecked below, so the state change it
                // triggers updates this row's friend; if set after, a recycled row's old listener
                // would add or remove the previous friend's id.
                holder.check_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selected_friends.put(data.getFriend_id(), "");
                        } else {
                            try {
                                selected_friends.remove(data.getFriend_id());
                            } catch (Exception e) {

                            }
                        }
                    }
                });

                holder.back_list_item_his.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens that friend's profile, passing the friend id as "user_id".
                        Intent intent = new Intent(context.getApplicationContext(), ProfilePageView.class);
                        intent.putExtra("user_id", data.getFriend_id());
                        startActivity(intent);
                        overridePendingTransition(R.anim.main_in, R.anim.main_out);
                    }

                });


                // Restores the tick from the map, because a recycled checkbox still shows the
                // state of the row it last held.
                if (selected_friends.get(data.getFriend_id()) != null) {
                    holder.check_item.setChecked(true);
                } else {
                    holder.check_item.setChecked(false);
                }

            }

            return v;
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_CANCELED, so any ticks made here are dropped.
        super.onBackPressed();
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
        overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static, so URIs already faded in are remembered across adapters and activities for the
         * life of the process; the synchronized wrapper guards access from the loader's threads.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the bitmap in over 500 ms, then records the URI so later loads show it
                    // at once.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
