/*
 * Shows a pull-to-refresh list of corrections built from a JSON array, which comes either from the
 * constructor or from the server. setData turns jsonArray into arrayList, shows the
 * correction_count badge if any row has read_status "0", and refreshes the adapter. A pull posts
 * mid, authkey and the saved corrections_id to GET_CORRECTIONS in an AsyncTask; its reply replaces
 * jsonArray and reruns setData. Tapping a row copies it into shared preferences, marks it read,
 * appends its cid to corrections_id and opens CorrectionDetail. A later
 * com.ralrelix.replyme.correct broadcast can then drop that row.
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
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.CorrectionDetail;
import com.ralrelix.replyme.R;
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
import java.text.ParseException;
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

public class CorrectionFragment extends Fragment {
    /**
     * One list is shared by the adapter, setData, the row click handler and the receiver, and all
     * of them use it on the main thread.
     */
    ArrayList<DataList> arrayList;
    DataAdapter dataAdapter;

    private PullToRefreshListView mPullToRefreshListView;
    LinearLayout.LayoutParams layoutParams;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * setData reads from this field. It is set by the two-argument constructor and replaced by a
     * refresh whose reply contains corrections.
     */
    JSONArray jsonArray;
    NoticeEventReceiver noticeEventReceiver;
    DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    Handler handler;
    Date curDate;
    String timer;
    long curMillis;
    int pos_ = 0;
    /**
     * The badge is visible while at least one row has read_status "0" and hidden otherwise.
     */
    ImageView correction_count;

    /**
     * On the empty-constructor path jsonArray stays null, so the list stays empty until a pull
     * refresh succeeds.
     */
    public CorrectionFragment(JSONArray jsonArray, ImageView correction_count) {
        this.jsonArray = jsonArray;
        this.correction_count = correction_count;
    }

    public CorrectionFragment() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closes any soft keyboard left open once the tab's view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_correction, container, false);
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        pref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Recreated through the empty constructor, the fragment takes its activity's badge.
        if (correction_count == null)
            correction_count = (ImageView) getActivity().findViewById(R.id.correction_count);
        noticeEventReceiver = new NoticeEventReceiver();
        // Paired with unregisterReceiver in onDestroyView. Each matching broadcast removes the row
        // at pos_.
        getActivity().registerReceiver(noticeEventReceiver, new IntentFilter("com.ralrelix.replyme.correct"));
        // Images show the default cover while loading, for an empty URI or on failure. They are
        // cached in memory and on disk and drawn with rounded corners of radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)
                .showImageForEmptyUri(R.drawable.default_cover)
                .showImageOnFail(R.drawable.default_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        arrayList = new ArrayList<DataList>();
        dataAdapter = new DataAdapter(getActivity(), arrayList);
        // The list is sized to the display width in pixels, for example 1080 on a 1080x1920
        // screen.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        scrollWidth = size.x;
        // curDate is fixed when the view is created. MyCountDownTimer.onFinish reads it again, so
        // curMillis always goes back to this moment.
        curDate = new Date();
        curMillis = curDate.getTime();
        layoutParams = new LinearLayout.LayoutParams(scrollWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        mPullToRefreshListView.setLayoutParams(layoutParams);
        mPullToRefreshListView.setAdapter(dataAdapter);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                isLoaded = false;
                isPull = true;
                // With no connection the dialog is shown and upDatePull closes the spinner, since
                // no task will start that could call setData.
                if (SupportData.isInternetAvailable())
                    sendDataHistory();
                else {
                    SupportData.internetConnectionDialog(getActivity());
                    upDatePull();
                }
            }
        });
        // Fills the list from the constructor's array at once, before any network call.
        setData();
        return rootView;
    }


    boolean isLoaded = false, isPull = false;

    private void upDatePull() {
        // Each call creates a new Handler on the calling thread's looper and posts runnable one
        // second later; handler keeps only the latest one.
        handler = new Handler();
        handler.postDelayed(runnable, 1000);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // onRefreshComplete hides the pull indicator. The runnable reposts itself every second
            // while the view still reports refreshing, so a pull that starts in the meantime is
            // also closed.
            mPullToRefreshListView.onRefreshComplete();
            if (mPullToRefreshListView.isRefreshing()) {
                handler.postDelayed(this, 1000);
            }
        }
    };


    int scrollWidth = 0;

    public void setData() {

        // Clearing first makes a refresh replace rows instead of appending them. arrayList is the
        // adapter's own backing list, so notifyDataSetChanged below is enough to redraw.
        if (arrayList != null) {
            arrayList.clear();
        }
        // Cancel the pending notification
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getActivity().getApplicationContext().getSystemService(ns);
        if(nMgr != null){
            nMgr.cancel(1);
        }

        // With a null array the list stays empty and the badge keeps its current visibility.
        if (jsonArray != null) {
            int his_count = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                // An object missing any of these keys throws JSONException and is skipped, neither
                // added nor counted. For example, five objects with one lacking cid give four
                // rows.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DataList dataList = new DataList();
                    dataList.set_id(jsonObject.getString("uid"));
                    dataList.setName(jsonObject.getString("name"));
                    dataList.setImage_url(jsonObject.getString("cover_img"));
                    dataList.setAnswer(new SpannableString(jsonObject.getString("answer")));
                    dataList.setAnswer_id(jsonObject.getString("answer_id"));
                    dataList.setQuestion(jsonObject.getString("question"));
                    dataList.setQuestion_image_url(jsonObject.getString("question_img"));
                    dataList.setRegdate(jsonObject.getString("regdate"));
                    dataList.setReadStatus(jsonObject.getString("read_status"));
                    dataList.setCorrection_id(jsonObject.getString("cid"));
                    // Counts unread rows. Only whether the count is above zero matters for the
                    // badge, not the number itself.
                    if (!jsonObject.isNull("read_status") && jsonObject.getString("read_status").equals("0"))
                        his_count++;

                    arrayList.add(dataList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (his_count > 0) {
                correction_count.setVisibility(View.VISIBLE);
            } else {
                correction_count.setVisibility(View.GONE);
            }

        }
        // Runs on the null-array path too, so a cleared list is redrawn.
        dataAdapter.notifyDataSetChanged();
        if (mPullToRefreshListView != null) {
            // Closes the pull spinner a second later, whether the data came from the constructor
            // or from a refresh.
            upDatePull();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (noticeEventReceiver != null)
            getActivity().unregisterReceiver(noticeEventReceiver);
    }


    public void sendDataHistory() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            // corrections_id holds "0" followed by the cids of rows opened since it was last
            // reset, for example "0,12,15".
            reqEntity.addPart("corrections_id", new StringBody(pref.getString("corrections_id", "0"), chars));
            // Offline, no request is sent and no task starts.
            if (SupportData.isInternetAvailable())
                new sendDataAsyncTask(SupportData.MAIN_URL + SupportData.GET_CORRECTIONS, reqEntity).execute();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the whole body is read, which is why it is called from
     * doInBackground. A body that is not a JSON object throws JSONException.
     */
    private JSONObject requestToServer(String path, MultipartEntity reqEntityReq) throws IOException, JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(path);
        httppost.setEntity(reqEntityReq);
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        String result = EntityUtils.toString(entity);
        JSONObject jsonObject = new JSONObject(result);

        return jsonObject;
    }


    /**
     * Carries the request built by sendDataHistory; an AsyncTask instance can be executed only
     * once.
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
        protected JSONObject doInBackground(Void... voids) {
            try {
                // Network and parse errors are swallowed and leave jsonObject null, which
                // onPostExecute treats as a failure.
                jsonObject = requestToServer(path, reqEntity);
            } catch (IOException e) {

            } catch (JSONException e) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The fragment may have been detached while the request ran; without an activity,
            // getString and the Toast below would fail.
            if (getActivity() == null)
                return;
            try {
                // A reply without a result key throws JSONException, which also skips setData.
                if (jsonObject != null && jsonObject.getString("result").equals("SUCCESS")) {

                    // Android's JSONObject.getString returns the text "null" for a JSON null,
                    // hence the string comparison; a missing key throws instead.
                    if (jsonObject.getString("corrections") != null && !jsonObject.getString("corrections").equals("null")) {
                        // jsonArray is replaced only when the reply has corrections; otherwise
                        // setData below redraws the old array.
                        jsonArray = jsonObject.getJSONArray("corrections");
                        if (!jsonObject.isNull("like_back_date")) {
                            editor.putString("like_back_date", jsonObject.getString("like_back_date"));
                        } else {
                            editor.putString("like_back_date", "0");

                        }
                        // Reset to "0" only on a SUCCESS reply with corrections, so in any other
                        // case the same cids go out again with the next pull.
                        editor.putString("corrections_id", "0");
                        editor.commit();
                    }


                } else {
                    Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();

                }

                // Runs after success and failure alike, and through upDatePull it also closes the
                // spinner.
                setData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    private class NoticeEventReceiver extends BroadcastReceiver {
        public NoticeEventReceiver() {
        }

        @Override

        public void onReceive(Context context, Intent intent) {

            // pos_ is the row most recently tapped; it is removed only when the broadcast is about
            // its answer, as a push's correction or a refreshed list may be about another.
            if (pos_ < arrayList.size() && arrayList.get(pos_).getAnswer_id().equals(intent.getStringExtra("answer_id")))
                arrayList.remove(pos_);
            // Redraws whether or not a row was removed.
            dataAdapter.notifyDataSetChanged();

        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Being static, the list remembers faded-in URIs across fragment instances for the life of
         * the process; the synchronized wrapper guards that shared state.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only the first successful display of a URI fades in over 500 ms; later displays,
                // such as in recycled rows, appear at once.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }


    public class MyCountDownTimer extends CountDownTimer {

        /**
         * startTime and interval are in milliseconds, as CountDownTimer expects.
         */
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }


        @Override
        public void onFinish() {
            curMillis = curDate.getTime();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Formats the remaining time as hours and minutes. For example, 5,400,000 ms gives 1
            // hour and 90 - 60 = 30 minutes, so "01:30".
            timer = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
        }

    }


    private class DataAdapter extends ArrayAdapter<DataList> {
        private LayoutInflater mInflater;
        Context context;

        public DataAdapter(Context context, ArrayList<DataList> object) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(context, 0, object);
            this.context = context;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            final ViewHolder holder;

            // New rows are inflated and their view lookups are cached in a ViewHolder; recycled
            // rows reuse the holder stored in their tag.
            if (rowView == null) {
                holder = new ViewHolder();
                mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = mInflater.inflate(R.layout.list_item, null);
                holder.question_text = (TextView) rowView.findViewById(R.id.question_text);
                holder.answer_text = (TextView) rowView.findViewById(R.id.answer_text);
                holder.regdate = (TextView) rowView.findViewById(R.id.regdate);
                holder.profile_image = (ImageView) rowView.findViewById(R.id.profile_image);
                holder.question_ll = (RelativeLayout) rowView.findViewById(R.id.question_ll);
                holder.back_list_item_his = (LinearLayout) rowView.findViewById(R.id.back_list_item_his);
                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }


            final DataList data = getItem(position);
            if (data != null) {
                try {
                    // The row's top line shows the name from the row data, not the question text.
                    holder.question_text.setText(data.getName());
                    holder.answer_text.setText(data.getAnswer());
                    holder.regdate.setText(SupportData.getconvertdate(data.getRegdate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Read rows get normal styles and unread rows bold ones. Both branches set all
                // three views because a recycled row still carries the previous row's style.
                if (data.getReadStatus().equals("1")) {
                    holder.question_text.setTextAppearance(context, R.style.normalTextBlack);
                    holder.answer_text.setTextAppearance(context, R.style.normalTextGray);
                    holder.regdate.setTextAppearance(context, R.style.normalTextGrayDate);
                } else {
                    holder.question_text.setTextAppearance(context, R.style.boldTextItalic);
                    holder.answer_text.setTextAppearance(context, R.style.boldTextBlue);
                    holder.regdate.setTextAppearance(context, R.style.boldTextBlue);

                }


                // The image URL is the profile base URL followed by the row's stored image path.
                ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + data.getImage_url(), holder.profile_image, options, animateFirstListener);
                holder.profile_image.setTag(position);

                // A new listener is set on every bind, so the captured position matches the row
                // now shown.
                holder.back_list_item_his.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Saved for NoticeEventReceiver, which removes this row when a
                        // com.ralrelix.replyme.correct broadcast arrives.
                        pos_ = position;
                        // Copies the row into shared preferences under fixed keys. commit below
                        // writes them synchronously, so they are stored before CorrectionDetail
                        // starts.
                        editor.putString("question_text", arrayList.get(position).getQuestion());
                        editor.putString("answer_user_name", arrayList.get(position).getName());
                        editor.putString("answer_id", arrayList.get(position).getAnswer_id());
                        editor.putString("u_id", arrayList.get(position).get_id());
                        editor.putString("answer_text", arrayList.get(position).getAnswer().toString());
                        editor.putString("answer_user_cover", arrayList.get(position).getImage_url());
                        editor.putString("question_img", arrayList.get(position).getQuestion_image_url());
                        editor.putString("regdate", arrayList.get(position).getRegdate());
                        editor.putString("push", "0");
                        // Only the first tap on an unread row appends its cid. For example,
                        // corrections_id "0" becomes "0,12" for cid 12, and a second tap sees
                        // read_status "1" and adds nothing.
                        if (arrayList.get(position).getReadStatus().equals("0")) {
                            editor.putString("corrections_id", pref.getString("corrections_id", "0") + "," + arrayList.get(position).getCorrection_id());
                            holder.question_text.setTextAppearance(context, R.style.normalTextBlack);
                            holder.answer_text.setTextAppearance(context, R.style.normalTextGray);
                            holder.regdate.setTextAppearance(context, R.style.normalTextGrayDate);
                            arrayList.get(position).setReadStatus("1");
                            // The badge is decided by scanning every row rather than by counting
                            // down, so it hides as soon as no row is unread.
                            boolean isAlert = false;
                            for (int i = 0; i < arrayList.size(); i++) {
                                if (arrayList.get(i).getReadStatus().equals("0")) {
                                    isAlert = true;
                                    break;
                                }
                            }
                            if (isAlert) {
                                correction_count.setVisibility(View.VISIBLE);
                            } else {
                                correction_count.setVisibility(View.GONE);
                            }

                        }
                        editor.commit();
                        final Intent i = new Intent(context, CorrectionDetail.class);
                        startActivity(i);
                        getActivity().overridePendingTransition(R.anim.main_in, R.anim.main_out);
                    }
                });

            }

            return rowView;
        }

        private class ViewHolder {

            TextView question_text, answer_text, regdate;
            ImageView profile_image;
            LinearLayout back_list_item_his;
            RelativeLayout question_ll;

        }
    }


}
