/*
 * Shows a pull-to-refresh list of history entries built from a JSON array handed in through the
 * constructor, and shows or hides an indicator image depending on whether any entry has
 * read_status "0". setData rebuilds arrayList, which backs the adapter, from jsonArray. A pull, or
 * a broadcast on the history action, calls sendDataHistory, which posts the stored credentials and
 * the "answers_id" preference from a background task. On success the returned "history" array
 * replaces jsonArray, answers_id goes back to "0", and setData runs again. Tapping an unread row
 * opens the detail screen, appends that row's answer id to answers_id and marks the row read, so
 * the next request carries every id read since the last successful fetch.
 */
package com.ralrelix.replyme.tabs_fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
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

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.chat.QuestionDetailActivity;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;
import com.ralrelix.replyme.supports.diff_match_patch;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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
import java.util.LinkedList;
import java.util.List;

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

/**
 * The lint suppression covers the two-argument constructor; a fragment the system recreates goes
 * through the no-argument one, leaving jsonArray and history_count null.
 */
@SuppressLint("ValidFragment")
public class HistoryFragment extends Fragment {
    /**
     * Cleared and refilled in place by setData, so the adapter built over it always sees the
     * current rows.
     */
    ArrayList<DataList> arrayList;
    DataAdapter dataAdapter;
    private PullToRefreshListView mPullToRefreshListView;
    String arr_words_orig;
    diff_match_patch dmp;
    View rootView;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Source of the rows; replaced by the server's "history" array after a successful request.
     */
    JSONArray jsonArray;
    /**
     * Owned by the host screen and shared with the adapter's click handler, which also toggles it.
     */
    ImageView history_count;
    NoticeEventReceiver noticeEventReceiver;
    Handler handler;
    boolean isLoaded = false;
    boolean isPull = false;

    DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Position of the last row that a tap changed from unread to read.
     */
    int pos = 0;

    /**
     * Used when the framework recreates the fragment; data fields stay null, which onRefresh
     * checks before requesting.
     */
    public HistoryFragment() {
    }
    public HistoryFragment(JSONArray jsonArray, ImageView history_count) {
        this.jsonArray = jsonArray;
        this.history_count = history_count;
    }
    /**
     * Hides any open soft keyboard using this fragment's window token once the hosting activity
     * exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    @SuppressLint("InflateParams") @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        pref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        noticeEventReceiver = new NoticeEventReceiver();
        // Each broadcast on this action triggers a new history request; it is unregistered in
        // onDestroyView.
        getActivity().registerReceiver(noticeEventReceiver,new IntentFilter("com.ralrelix.replyme.history"));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)
                .showImageForEmptyUri(R.drawable.default_cover)
                .showImageOnFail(R.drawable.default_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        dmp = new diff_match_patch();
        arrayList = new ArrayList<>();
        // The adapter is attached before setData so that its notifyDataSetChanged reaches the list
        // on the first load.
        dataAdapter = new DataAdapter(getActivity(), arrayList);
        mPullToRefreshListView.setAdapter(dataAdapter);
        setData();
        // Every branch that sends no request calls upDatePull, so the pull spinner is still
        // stopped.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                isLoaded = false;
                isPull = true;
                if (SupportData.isInternetAvailable()) {
                    // Both are null when the fragment came from the no-argument constructor, so
                    // there is nothing to refresh into.
                    if (jsonArray != null && history_count != null) {
                        sendDataHistory();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.unknown_error_app), Toast.LENGTH_LONG).show();
                        upDatePull();
                    }
                } else {
                    SupportData.internetConnectionDialog(getActivity());
                    upDatePull();
                }
            }
        });
        return rootView;
    }
    /**
     * Creates a Handler on the calling thread; every caller here runs on the main thread, so the
     * runnable touches the list from the UI thread one second later.
     */
    private void upDatePull() {
        handler = new Handler();
        handler.postDelayed(runnable, 1 * 1000);
    }
    /**
     * Ends the refresh animation and, if the list still reports refreshing, reposts itself every
     * second on the most recently created handler until it stops.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mPullToRefreshListView.onRefreshComplete();
            if (mPullToRefreshListView.isRefreshing())
                handler.postDelayed(this, 1 * 1000);
        }
    };
    /**
     * Balances the registerReceiver in onCreateView; each new view registers a fresh receiver, so
     * skipping this would leave one registered per view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (noticeEventReceiver != null) {
            getActivity().unregisterReceiver(noticeEventReceiver);
        }
    }

    /**
     * Reads the nested "answer" object of each element and copies only non-null fields, so a
     * missing key leaves that DataList field unset. An element without an "answer" object throws
     * JSONException and is skipped while the rest still load. When jsonArray is null the list is
     * only emptied and nothing else runs.
     */
    public void setData() {
        if(arrayList != null) {
            arrayList.clear();
        }
        // Counts unread entries; for read_status values "1", "0", "0" it ends at 2 and the
        // indicator becomes visible, while all "1" or an empty array hides it.
        int his_count=0;
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("answer");
                    DataList dataList = new DataList();
                    if (!jsonObject.isNull("a_id"))
                        dataList.setAnswer_id(jsonObject.getString("a_id"));
                    if (!jsonObject.isNull("u_id"))
                        dataList.set_id(jsonObject.getString("u_id"));
                    if (!jsonObject.isNull("regdate"))
                        dataList.setRegdate(jsonObject.getString("regdate"));
                    if (!jsonObject.isNull("read_status"))
                        dataList.setReadStatus(jsonObject.getString("read_status"));
                    if (!jsonObject.isNull("question"))
                        dataList.setQuestion(jsonObject.getString("question"));
                    if (!jsonObject.isNull("answer")) {
                        dataList.setAnswer(new SpannableString(jsonObject.getString("answer")));
                    }
                    if (!jsonObject.isNull("corrected_count"))
                        dataList.setCorrected_count(jsonObject.getString("corrected_count"));
                    if (!jsonObject.isNull("question_img"))
                        dataList.setQuestion_image_url(jsonObject.getString("question_img"));
                    // An entry with no read_status is not counted as unread.
                    if (!jsonObject.isNull("read_status") && jsonObject.getString("read_status").equals("0")) {
                        his_count++;
                    }


                    arrayList.add(dataList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (his_count > 0) {
                if(history_count != null)
                    history_count.setVisibility(View.VISIBLE);
            }
            else {
                if(history_count != null)
                    history_count.setVisibility(View.GONE);
            }
            // upDatePull runs on the first load as well as after a refresh, so a pull started by
            // the user always gets its spinner stopped.
            dataAdapter.notifyDataSetChanged();
            if (mPullToRefreshListView != null) {
                upDatePull();
            }
        }


    }

    /**
     * Sends the user's mid and authkey (empty strings if never stored) plus the read-ids list. The
     * request starts only when SupportData reports a connection; otherwise nothing is sent.
     */
    public void sendDataHistory() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            // Holds "0" followed by comma-separated ids of rows tapped while unread, for example
            // "0,15,22" after opening answers 15 and 22.
            reqEntity.addPart("answers_id", new StringBody(pref.getString("answers_id", "0"), chars));
            if (SupportData.isInternetAvailable()) {
                new sendDataAsyncTask(SupportData.MAIN_URL + SupportData.GET_CORRECTIONS, reqEntity).execute();

            }
        } catch (UnsupportedEncodingException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask's background thread with a new DefaultHttpClient per call. The whole
     * body is read as a string and parsed without checking the HTTP status, so a non-JSON body
     * ends in JSONException.
     */
    @SuppressWarnings("deprecation")
    private JSONObject requestToServer(String path, MultipartEntity reqEntityReq) throws IOException,
            JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(path);

        httppost.setEntity(reqEntityReq);

        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        String result = EntityUtils.toString(entity);
        return new JSONObject(result);
    }
    /**
     * Runs on the main thread for each broadcast on the history action and starts a new request.
     */
    private class NoticeEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendDataHistory();
        }
    }
    /**
     * doInBackground swallows network and parse errors and returns null, which onPostExecute
     * handles as a failure.
     */
    private class sendDataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        MultipartEntity reqEntity;
        String path = "";
        JSONObject jsonObject = null;

        public sendDataAsyncTask(String path, MultipartEntity reqEntity) {
            this.path = path;
            this.reqEntity = reqEntity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            try {
                jsonObject = requestToServer(path, reqEntity);
            } catch (IOException | JSONException ignored) {
            }
            return jsonObject;
        }


        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the request ran; getString and the toast
            // need an attached activity.
            if (getActivity() == null)
                return;
            try {
                // A response without a "result" key throws JSONException, caught below, and
                // setData is then skipped.
                if (result != null && result.getString("result").equals("SUCCESS")) {
                    // org.json returns the text "null" for a JSON null, so that literal counts as
                    // no history.
                    if (result.getString("history") != null && !result.getString("history").equals("null")) {
                        jsonArray = result.getJSONArray("history");
                        // Reset only after a new history array is taken, so the ids sent in this
                        // request are not sent again.
                        editor.putString("answers_id", "0");
                        editor.commit();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                }
                // Also runs after a failure, redrawing from the current jsonArray and scheduling
                // the spinner stop.
                setData();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


        }

    }
    /**
     * Binds each DataList row to a history list item and handles taps that open the entry and mark
     * it read.
     */
    private class DataAdapter extends ArrayAdapter<DataList> {
        Context context;
        private LayoutInflater mInflater;
        DisplayImageOptions options;

        public DataAdapter(Context context, ArrayList<DataList> objects) {
            super(context, 0, objects);
            this.context = context;
            options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_cover)
                    .showStubImage(R.drawable.default_cover).showImageForEmptyUri(R.drawable.default_cover).cacheInMemory()
                    .cacheOnDisc().build();
        }

        @SuppressLint("ViewHolder") @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            final View rowView;

            // reuse views
            if (convertView == null) {
                holder = new ViewHolder();
                mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated with no parent, so the root layout parameters of the row layout are not
                // applied.
                rowView = mInflater.inflate(R.layout.list_item_history, null);
                holder.question_text = (TextView) rowView
                        .findViewById(R.id.question_title);
                holder.regdate = (TextView) rowView
                        .findViewById(R.id.regdate);
                holder.corrected_count = (TextView) rowView
                        .findViewById(R.id.corrected_count);
                holder.corrected_count_text = (TextView) rowView
                        .findViewById(R.id.corrected_count_text);
                holder.question_ll = (RelativeLayout) rowView
                        .findViewById(R.id.question_ll);
                holder.ll_history_item = (LinearLayout) rowView
                        .findViewById(R.id.ll_history_item);
                rowView.setTag(holder);

            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }
            final DataList data = getItem(position);
            if (data != null) {
                // Styles are set on every bind because a recycled row may still carry the other
                // state's styling. "1" means read; any other value gets the bold unread styling.
                if (data.getReadStatus().equals("1")) {
                    holder.question_text.setTextAppearance(context, R.style.normalTextBlack);
                    holder.corrected_count.setTextAppearance(context, R.style.normalTextGray);
                    holder.regdate.setTextAppearance(context, R.style.normalTextGrayDate);
                    holder.corrected_count_text.setTextAppearance(context, R.style.normalTextGray);
                }
                else {
                    holder.question_text.setTextAppearance(context, R.style.boldTextItalic);
                    holder.corrected_count.setTextAppearance(context, R.style.boldTextBlue);
                    holder.regdate.setTextAppearance(context, R.style.boldTextBlue);
                    holder.corrected_count_text.setTextAppearance(context, R.style.boldTextBlue);
                }

                if (data.getAnswer() != null) {
                    holder.question_text.setText(data.getAnswer());
                }
                if (data.getCorrected_count() != null) {
                    holder.corrected_count.setText(data.getCorrected_count());
                }
                if (data.getRegdate() != null) {
                    try {
                        holder.regdate.setText(SupportData.getconvertdate(data.getRegdate()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Final copy for the click listener, pointing at the holder of the row view being
                // bound.
                final ViewHolder holder1 = holder;

                // The listener is replaced on each bind so it refers to the current item and
                // position, not to whatever row the view showed before.
                holder.ll_history_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent obj_intent = new Intent(context,
                                    QuestionDetailActivity.class);
                            Bundle b = new Bundle();
                            b.putString("answer_id", data.getAnswer_id());
                            obj_intent.putExtras(b);
                            startActivity(obj_intent);
                            getActivity().overridePendingTransition(R.anim.fade_in,
                                    R.anim.fade_out);
                            // ArrayAdapter.getItemId returns the position itself, so this looks up
                            // the same row as data.
                            if (arrayList.get((int)getItemId(position)).getReadStatus().equals("0")) {
                                // Appends this row's id, so "0" becomes "0,15" after opening
                                // answer 15.
                                editor.putString("answers_id", pref.getString("answers_id", "0") + "," + arrayList.get((int)getItemId(position)).getAnswer_id());
                                editor.commit();

                                holder1.question_text.setTextAppearance(context, R.style.normalTextBlack);
                                holder1.corrected_count.setTextAppearance(context, R.style.normalTextGray);
                                holder1.regdate.setTextAppearance(context, R.style.normalTextGrayDate);
                                holder1.corrected_count_text.setTextAppearance(context, R.style.normalTextGray);
                                arrayList.get((int)getItemId(position)).setReadStatus("1");
                                // Scans every row for one still marked "0" to decide whether the
                                // indicator stays visible.
                                int status = 0;
                                for (int i = 0; i < arrayList.size(); i++) {
                                    if (arrayList.get(i).getReadStatus().equals("0")) {
                                        status = 1;
                                        break;
                                    }
                                }
                                if (status == 1)
                                    history_count.setVisibility(View.VISIBLE);
                                else
                                    history_count.setVisibility(View.GONE);

                                pos = position;
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                });


            }
            return rowView;
        }

        private class ViewHolder {
            TextView question_text, regdate, corrected_count, corrected_count_text;
            RelativeLayout question_ll;
            LinearLayout ll_history_item;
        }
    }

    /**
     * Fades an image in only the first time its URI is shown in this process. The static
     * synchronized list is shared by all instances and gains one entry for each distinct URI
     * displayed.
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
}
