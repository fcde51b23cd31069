/*
 * Shows a pull-to-refresh list whose rows come from a JSON "requests" array, followed by one
 * separator row and then the friends list. On each resume or pull, `sendDataHistory` posts the
 * stored mid, authkey and corrections_id to the server on an AsyncTask. `onPostExecute` saves
 * request_time to preferences, broadcasts the friends JSON and calls `setData`. `setData` rebuilds
 * `arrayListLikes`, the list backing the adapter, and then stops the refresh indicator through
 * `runnable_like`. Rows open a chat or a profile screen, and row 0 can show a countdown built from
 * request_time.
 */
package com.ralrelix.replyme.tabs_fragments;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.ProfilePageView;
import com.ralrelix.replyme.R;
import com.ralrelix.replyme.chat.ChattingActivity;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment {

    /**
     * Gives the list the full screen width in pixels and a height that matches its parent; it is
     * built in onCreateView once the display size is known.
     */
    LinearLayout.LayoutParams layoutParams;
    private PullToRefreshListView pull_to_refresh_likes;

    DataAdapterLike dataAdapterLikes;

    /**
     * Backs the adapter, which holds this same list object, so `setData` must clear and refill it
     * in place and then notify the adapter.
     */
    ArrayList<DataList> arrayListLikes;

    Date curDate;
    long curMillis;
    Handler handler;
    // Keeps completing the pull-to-refresh until it is no longer refreshing
    Runnable runnable_like = new Runnable() {
        @Override
        public void run () {
            // The refresh is completed before the check, and the runnable posts itself again every
            // second while the view still reports refreshing, so the indicator is dismissed even
            // if the first call comes too early.
            pull_to_refresh_likes.onRefreshComplete();
            if (pull_to_refresh_likes.isRefreshing()) {
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Holds the request rows from the constructor or from the last successful response; it becomes
     * null when a success carries no usable "requests" value, which empties the request section.
     */
    JSONArray jsonArrayLikes;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * With this constructor both data fields stay null, so onCreateView skips `setData` and the
     * list stays empty until the first server response arrives.
     */
    public FriendsFragment() {
    }
    ArrayList<DataList> arrayListFriends;
    ImageView correction_count;

    /**
     * Stores the initial data that onCreateView passes to `setData` when both the JSON array and
     * the friends list are non-null.
     */
    public FriendsFragment(JSONArray jsonArrayLikes, ImageView corr_count, ArrayList<DataList> arrayListFriends) {
        this.jsonArrayLikes = jsonArrayLikes;
        this.arrayListFriends = arrayListFriends;
        this.correction_count = corr_count;
    }

    boolean isLoaded = false;
    boolean isPull = false;
    NoticeEventReceiver noticeEventReceiver;

    DisplayImageOptions options;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides any open soft keyboard, using this fragment's view window token, once the host
        // activity has been created.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);


        pull_to_refresh_likes = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_likes);

        // The private "prefs" file supplies mid, authkey and corrections_id for requests and
        // stores request_time between responses.
        pref = getActivity().getSharedPreferences("prefs", getActivity().MODE_PRIVATE);
        editor = pref.edit();

        noticeEventReceiver = new NoticeEventReceiver();
        // Registered here for the "correct" action and unregistered in onDestroyView, so the two
        // calls pair up over the view lifecycle.
        getActivity().registerReceiver(noticeEventReceiver, new IntentFilter("com.ralrelix.replyme.correct"));

        // Uses the same placeholder while loading, for an empty URI and on failure, caches in
        // memory and on disk, and rounds the corners with radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover) // resource or drawable
                .showImageForEmptyUri(R.drawable.default_cover) // resource or drawable
                .showImageOnFail(R.drawable.default_cover) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        arrayListLikes = new ArrayList<DataList>();
        dataAdapterLikes = new DataAdapterLike(getActivity(), arrayListLikes);

        // The screen width read here in pixels is kept in `scrollWidth` and used as the list
        // width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        scrollWidth = size.x;

        layoutParams = new LinearLayout.LayoutParams(scrollWidth, ViewGroup.LayoutParams.MATCH_PARENT);

        pull_to_refresh_likes.setLayoutParams(layoutParams);

        pull_to_refresh_likes.setAdapter(dataAdapterLikes);


        // A pull starts a server request when online; when offline it shows the connection dialog
        // and schedules the runnable, so the spinner still stops without a response.
        pull_to_refresh_likes.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                isLoaded = false;
                isPull = true;

                if (SupportData.isInternetAvailable()) {
                    sendDataHistory();
                } else {
                    SupportData.internetConnectionDialog(getActivity());
                    upDatePullLikes();
                }
            }
        });

        // The fragment fills the list right away only when the constructor supplied both the
        // requests array and the friends list.
        if (arrayListFriends != null && jsonArrayLikes != null) {

            setData(arrayListFriends, jsonArrayLikes);

        }
        return rootView;
    }

    /**
     * A new Handler is created on each call, on the calling thread's looper, and `runnable_like`
     * reposts itself to whichever handler is current.
     */
    private void upDatePullLikes() {
        handler = new Handler();
        handler.postDelayed(runnable_like, 1000);
    }


    String timer;
    int pos_like = 0;
    int scrollWidth = 0;


    /**
     * Builds a browser-compatible multipart form with UTF-8 fields; missing prefs send "" for mid
     * and authkey and "0" for corrections_id. The request goes to MAIN_URL plus GET_CORRECTIONS on
     * a background task.
     */
    public void sendDataHistory() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");

        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("corrections_id", new StringBody(pref.getString("corrections_id", "0"), chars));

            if (SupportData.isInternetAvailable()) {
                new sendDataAsyncTask(SupportData.MAIN_URL + SupportData.GET_CORRECTIONS, reqEntity).execute();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    long like_time;

    /**
     * A stored request_time of "null", "0", or a missing key (which reads as "0") sets `like_time`
     * to 0. Any other value is parsed as a long, so only a stored epoch-millisecond value enables
     * the timer.
     */
    public void setData(ArrayList<DataList> friendsList, JSONArray jsonArrayLikes) {

        if (pref.getString("request_time", "").equals("null") || pref.getString("request_time", "0").equals("0") || pref.getString("request_time", "0").equals("null")) {
            like_time = 0;
        } else {
            like_time = Long.parseLong(pref.getString("request_time", "0"));
        }

        // The countdown text is computed only when a request time is set, and it is computed once
        // per `setData` call.
        if (like_time > 0) {
            getTimer();
        }

        arrayListLikes.clear();

        // Clears any status-bar notification with id 1 each time the list is rebuilt.
        NotificationManager nMgr = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(nMgr != null){
            nMgr.cancel(1);
        }

        // Each request object must have uid, name, cover_img, last_message, date, status and rid.
        // An object missing any of them throws, is logged and skipped, and the remaining objects
        // are still added.
        if (jsonArrayLikes != null) {
            for (int i = 0; i < jsonArrayLikes.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArrayLikes.getJSONObject(i);

                    DataList dataList = new DataList();

                    dataList.set_id(jsonObject.getString("uid"));
                    dataList.setName(jsonObject.getString("name"));
                    dataList.setImage_url(jsonObject.getString("cover_img"));
                    dataList.setLast_message(jsonObject.getString("last_message"));
                    dataList.setRegdate(jsonObject.getString("date"));
                    dataList.setRoom_status(jsonObject.getString("status"));
                    dataList.setRoom_id(jsonObject.getString("rid"));

                    arrayListLikes.add(dataList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The separator row is a DataList with only its separator field set, and the adapter keys
        // on that field being non-null. It is added only when at least one friend follows.
        if (friendsList != null && friendsList.size() > 0) {
            DataList dataList = new DataList();

            dataList.setSeparator("separator");

            arrayListLikes.add(dataList);

            // Each friend's seven fields are copied into a fresh DataList rather than reusing the
            // caller's objects.
            for (int i = 0; i < friendsList.size(); i++) {
                DataList dataList1 = new DataList();
                dataList1.set_id(friendsList.get(i).get_id());
                dataList1.setName(friendsList.get(i).getName());
                dataList1.setImage_url(friendsList.get(i).getImage_url());
                dataList1.setLast_message(friendsList.get(i).getLast_message());
                dataList1.setRegdate(friendsList.get(i).getRegdate());
                dataList1.setRoom_status(friendsList.get(i).getRoom_status());
                dataList1.setRoom_id(friendsList.get(i).getRoom_id());

                arrayListLikes.add(dataList1);
            }
        }

        // The adapter is notified before the refresh indicator is scheduled to stop, so the
        // rebuilt rows are in place first.
        dataAdapterLikes.notifyDataSetChanged();

        // `setData` can run from onCreateView or from a response; the indicator is only scheduled
        // to stop when the list view exists.
        if (pull_to_refresh_likes != null) {
            upDatePullLikes();
        }
    }

    private class NoticeEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (noticeEventReceiver != null) {
            getActivity().unregisterReceiver(noticeEventReceiver);
        }
    }

    /**
     * Performs a blocking POST with a new DefaultHttpClient, reads the whole response body as a
     * string and parses it as a JSON object. A non-JSON body throws JSONException. It is called
     * only from doInBackground, away from the main thread.
     */
    private JSONObject requestToServer(String path, MultipartEntity reqEntityReq) throws IOException, JSONException {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(path);

        httppost.setEntity(reqEntityReq);

        // Making server call
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        String result = EntityUtils.toString(entity);
        JSONObject jsonObject = new JSONObject(result);

        return jsonObject;
    }

    /**
     * The resource id passed to the superclass is 0 because getView inflates its own row layout.
     */
    private class DataAdapterLike extends ArrayAdapter<DataList> {

        private LayoutInflater mInflater;

        Context context;

        public DataAdapterLike(Context context, ArrayList<DataList> object) {
            super(context, 0, object);

            this.context = context;
        }

        /**
         * Caches the row's view lookups; the holder is stored as the row's tag so recycled rows
         * skip findViewById.
         */
        private class ViewHolder {
            TextView name, last_message, timer_text;
            ImageView profile_image, message_icon;
            LinearLayout like_btn, back_list_item_his, timer, separator_friends;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View rowView;

            rowView = convertView;

            // reuse views
            if (rowView == null) {
                holder = new ViewHolder();
                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The row is inflated without a parent, so layout params from the list are not
                // applied at inflation time.
                rowView = mInflater.inflate(R.layout.like_back_item, null);

                holder.name = (TextView) rowView.findViewById(R.id.name);
                holder.last_message = (TextView) rowView.findViewById(R.id.last_message);
                holder.timer_text = (TextView) rowView.findViewById(R.id.timer_text);

                holder.profile_image = (ImageView) rowView.findViewById(R.id.profile_image);
                holder.message_icon = (ImageView) rowView.findViewById(R.id.message_icon);

                holder.like_btn = (LinearLayout) rowView.findViewById(R.id.like_btn);
                holder.separator_friends = (LinearLayout) rowView.findViewById(R.id.separator_friends);
                holder.back_list_item_his = (LinearLayout) rowView.findViewById(R.id.back_list_item_his);
                holder.timer = (LinearLayout) rowView.findViewById(R.id.timer);

                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final DataList data = getItem(position);

            if (data != null) {

                // Only position 0 can show the countdown, using the text `getTimer` last produced.
                // For example, a request time 2 h 5 min ahead shows "02:05". The visibility is set
                // on every bind because rows are recycled.
                if (position == 0) {
                    if (like_time > 0) {
                        holder.timer.setVisibility(View.VISIBLE);

                        holder.timer_text.setText(timer);

                    } else {
                        holder.timer.setVisibility(View.GONE);
                    }
                } else {
                    holder.timer.setVisibility(View.GONE);
                }


                // Both sections are shown or hidden on every bind, because a recycled row may last
                // have been a separator or a normal row.
                if (data.getSeparator() != null) {
                    holder.back_list_item_his.setVisibility(View.GONE);
                    holder.separator_friends.setVisibility(View.VISIBLE);
                } else {
                    holder.back_list_item_his.setVisibility(View.VISIBLE);
                    holder.separator_friends.setVisibility(View.GONE);

                    holder.name.setText(data.getName());
                    holder.last_message.setText(data.getLast_message());

                    // The full image URL is MAIN_PROFILE_URL followed by the row's stored image
                    // path; the listener fades the image in on its first load.
                    ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + data.getImage_url(), holder.profile_image, options, animateFirstListener);

                    // Status "1" picks the active icon, "0" the half icon, and null or any other
                    // value the plain icon.
                    if (data.getRoom_status() != null && data.getRoom_status().equals("1")) {
                        holder.message_icon.setBackgroundDrawable(getResources().getDrawable((R.drawable.msg_icon_active)));
                    } else if (data.getRoom_status() != null && data.getRoom_status().equals("0")) {
                        holder.message_icon.setBackgroundDrawable(getResources().getDrawable((R.drawable.msg_icon_half)));
                    } else {
                        holder.message_icon.setBackgroundDrawable(getResources().getDrawable((R.drawable.msg_icon)));
                    }

                    // Opens the chat with the row's room id. The long `like_time` is added only
                    // for status "0", and the status is added whenever it is non-null. Any
                    // exception from building or starting the intent is logged.
                    holder.like_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {


                                Intent intent = new Intent(getActivity(), ChattingActivity.class);
                                intent.putExtra("room_id", data.getRoom_id());

                                if (data.getRoom_status() != null && data.getRoom_status().equals("0")) {
                                    intent.putExtra("request_time", like_time);
                                }
                                if (data.getRoom_status() != null) {
                                    intent.putExtra("room_status", data.getRoom_status());
                                }

                                startActivity(intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });


                    // Opens the profile for the row's user id. The "like_back_page" extra is added
                    // only when a room id exists and the status is "1", and the custom enter and
                    // exit animations are applied.
                    holder.back_list_item_his.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context.getApplicationContext(), ProfilePageView.class);

                            intent.putExtra("user_id", data.get_id());

                            if (data.getRoom_id() != null && data.getRoom_status() != null && data.getRoom_status().equals("1")) {
                                intent.putExtra("like_back_page", "like_back_page");
                            }

                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.main_in, R.anim.main_out);
                        }
                    });


                    // The image view is tagged with its position only on non-separator rows.
                    holder.profile_image.setTag(position);
                }
            }
            return rowView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SupportData.isInternetAvailable()) {
            sendDataHistory();
        } else {
            SupportData.internetConnectionDialog(getActivity());
            upDatePullLikes();
        }
    }

    /**
     * Subtracts the current time from `like_time` and formats whole hours and the leftover
     * minutes, dropping the seconds. For example, 9,000,000 ms gives 2 h and 150 − 120 = 30 min,
     * so "02:30". Hours above 99 widen the field.
     */
    public String getTimer() {
        curDate = new Date();
        curMillis = curDate.getTime();

        long timer_ = like_time - curMillis;

                timer = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(timer_),
                        TimeUnit.MILLISECONDS.toMinutes(timer_) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timer_)));

        return timer;
    }

    /**
     * Updates `timer` on each tick with the same hours:minutes format as `getTimer`, and sets
     * `like_time` to 0 on finish, which hides the row-0 countdown on the next bind.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            like_time = 0;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timer = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
        }
    }

    /**
     * Runs `requestToServer` off the main thread and hands the parsed JSON, or null, back to the
     * main thread.
     */
    private class sendDataAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        String path = "";
        JSONObject jsonObject = null;
        MultipartEntity reqEntity;

        public sendDataAsyncTask(String path, MultipartEntity reqEntityReq) {
            this.path = path;
            this.reqEntity = reqEntityReq;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            try {
                // A network or parse failure is swallowed, leaving `jsonObject` null, and
                // `onPostExecute` then treats the response as failed.
                jsonObject = requestToServer(path, reqEntity);
            } catch (IOException e) {
            } catch (JSONException ignored) {
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // If the fragment has detached, nothing is touched, including the refresh indicator
            // and preferences.
            if (getActivity() == null)
                return;

            try {
                ArrayList<DataList> friends_list = null;

                // A missing "result" key throws JSONException and goes to the catch below. A null
                // result or any other value shows the error toast.
                if (result != null && result.getString("result").equals("SUCCESS")) {

                    // Reset first so that a successful response with a null or absent "requests"
                    // clears the request rows.
                    jsonArrayLikes = null;
                    if (!result.isNull("requests") && !result.getString("requests").equals("null")) {
                        jsonArrayLikes = result.getJSONArray("requests");
                    }

                    // A missing or empty request_time is stored as "0", which `setData` reads as
                    // no timer. The value is committed before the friends are parsed.
                    if (!result.isNull("request_time") && !result.getString("request_time").equals("")) {
                        editor.putString("request_time", result.getString("request_time"));
                    } else {
                        editor.putString("request_time", "0");
                    }

                    editor.commit();

                    friends_list = new ArrayList<DataList>();
                    // The friends value is read as a string and parsed again, so it is accepted
                    // either as a JSON array or as a string holding one.
                    if (!result.isNull("friends") && !result.getString("friends").equals("null")) {
                        JSONArray jsonArrayFriends = new JSONArray(result.getString("friends"));

                        // The raw friends JSON text is broadcast under
                        // com.ralrelix.replyme.profileChanged before being parsed into rows.
                        Intent intent = new Intent();
                        intent.putExtra("jsonArrayFriends", result.getString("friends"));
                        intent.setAction("com.ralrelix.replyme.profileChanged");
                        getActivity().sendBroadcast(intent);

                        for (int i = 0; i < jsonArrayFriends.length(); i++) {

                            JSONObject friend = jsonArrayFriends.getJSONObject(i);

                            DataList dataList = new DataList();
                            dataList.set_id(friend.getString("uid"));
                            dataList.setName(friend.getString("name"));
                            dataList.setImage_url(friend.getString("cover_img"));
                            dataList.setLast_message(friend.getString("last_message"));
                            dataList.setRegdate(friend.getString("date"));
                            dataList.setRoom_status(friend.getString("status"));
                            dataList.setRoom_id(friend.getString("rid"));

                            friends_list.add(dataList);
                        }
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                }

                // Runs after every response that comes while attached, including a failed one, so
                // the list is rebuilt and the refresh indicator is stopped. On failure friends_list
                // is null, so the separator and friends are dropped, while jsonArrayLikes keeps the
                // array from the last success.
                setData(friends_list, jsonArrayLikes);

            } catch (JSONException e) {
                // A parse error after the commit leaves the new request_time saved but skips
                // `setData`, so the old rows stay and only the indicator is stopped.
                e.printStackTrace();
                upDatePullLikes();
            }
        }

    }


    /**
     * Fades an image in for 500 ms only on the first successful load of each URI. The static
     * synchronized list is shared by all instances and grows by one entry per distinct URI.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * One listener instance serves every row, so the first-display check spans the whole list.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
}
