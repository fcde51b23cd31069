/*
 * Shows one answer with its list of corrections, each correction highlighted against the original
 * answer. onCreate inflates a header, reads the answer_id and user_id extras and calls sendData,
 * which posts them with the stored mid and authkey to the correction endpoint. The reply comes
 * back through the RequestCompleted methods: onDataRequestComplete fills the header from the first
 * history entry, keeps the answer text in arr_words_orig, then builds one DataList per correction
 * into arrayList. DataAdapter renders those rows below the header, and AnimateFirstDisplayListener
 * fades in profile images the first time each URL is shown.
 */
package com.ralrelix.replyme.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.GoogleAnalyticsSupport;
import com.ralrelix.replyme.supports.SupportData;
import com.ralrelix.replyme.supports.diff_match_patch;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailActivity extends Activity implements RequestCompleted {

    ListView listView;
    LinearLayout btn_back;

    String user_id = "";
    /**
     * Original answer text used as the base for every correction's diff; it stays "" if the reply
     * has no answer, so each correction is then compared against an empty string.
     */
    String arr_words_orig = "";

    DataList dataList_main;

    View header;
    TextView question_text;
    TextView name;
    TextView answer_text;
    TextView regdate;
    ImageView profile_image;
    ImageView question_image;
    /**
     * Screen width in pixels, set in onCreate and used as the target width when the question image
     * is rescaled.
     */
    int width_question;
    int pos_item = 0;

    DisplayImageOptions options;
    DisplayImageOptions options_user;

    diff_match_patch dmp;

    String answer_id;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    DataAdapter dataAdapter;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    ArrayList<DataList> arrayList;
    Context context;

    InputMethodManager imm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, which is why it comes first; Android
        // rejects window features requested after the content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.question_detail_layout);

        context = this;

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        dataList_main = new DataList();

        pref = getSharedPreferences("prefs", MODE_PRIVATE);
        editor = pref.edit();

        listView = (ListView) findViewById(R.id.push_messages);
        header = getLayoutInflater().inflate(R.layout.question_header, null);

        btn_back = (LinearLayout) findViewById(R.id.btn_back);

        question_text = (TextView) header.findViewById(R.id.question_text);
        name = (TextView) header.findViewById(R.id.name);
        answer_text = (TextView) header.findViewById(R.id.answer_text);
        regdate = (TextView) header.findViewById(R.id.reg_date);
        profile_image = (ImageView) header.findViewById(R.id.profile_image);
        question_image = (ImageView) header.findViewById(R.id.question_image);

        // The default display's size gives the full screen width. It is read once here, so a later
        // rotation does not update width_question.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_question = size.x;

        arrayList = new ArrayList<>();

        dmp = new diff_match_patch();

        // Options for the question image: the image_loading drawable stands in while loading, for
        // an empty URI and on failure, and results are cached in memory and on disk with 20 pixel
        // rounded corners.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_loading)
                .showImageOnFail(R.drawable.image_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // Same setup as options but with default_cover as the placeholder. It is used for every
        // profile picture, in the header and in each row.
        options_user = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)
                .showImageForEmptyUri(R.drawable.default_cover)
                .showImageOnFail(R.drawable.default_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // The header is added before setAdapter, so the question and answer block scrolls as the
        // first list entry above the corrections.
        listView.addHeaderView(header);

        arrayList = new ArrayList<>();
        // The adapter is bound to arrayList. onDataRequestComplete later appends to this same list
        // and calls notifyDataSetChanged, so it must not be replaced after this point.
        dataAdapter = new DataAdapter(context, arrayList);
        listView.setAdapter(dataAdapter);

        // Each extra is copied only when present. A missing user_id leaves "" in place, while
        // answer_id has no default and stays null.
        if(getIntent().getExtras().getString("answer_id") != null) {
            answer_id = getIntent().getExtras().getString("answer_id");
        }

        if(getIntent().getExtras().getString("user_id") != null) {
            user_id = getIntent().getExtras().getString("user_id");
        }

        // The request starts only after the header views, adapter and ids are ready, because the
        // reply handler writes into all of them.
        sendData();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Builds a browser-compatible multipart form with four UTF-8 text parts. mid and authkey come
     * from the "prefs" file and fall back to "" when not stored.
     */
    public void sendData() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("answer_id", new StringBody(answer_id, chars));
            reqEntity.addPart("user_id", new StringBody(user_id, chars));

            // The activity is passed as the context and implements RequestCompleted. Its two
            // methods below handle either the reply or a connection failure.
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_CORRECTION, reqEntity, context, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a reply whose "result" is "SUCCESS" is parsed. A null reply or any other result shows
     * the unknown_error toast. The list is refreshed in both cases, but not when "result" itself
     * is missing, because getString then throws before either branch runs.
     */
    @Override
    public void onDataRequestComplete(JSONObject result) {
        try {
            if(result != null && result.getString("result").equals("SUCCESS")) {
                try {

                    // "history" is read as a string and parsed again as an array. Only entry 0 is
                    // used. An empty array throws here, the inner catch skips the whole header and
                    // correction parsing, and the list is still refreshed with nothing added.
                    JSONArray jsonArray = new JSONArray(result.getString("history"));

                    JSONObject jsonObject = jsonArray.getJSONObject(0).getJSONObject("answer");

                    // u_img is read without an isNull check, so a missing key throws and the
                    // fields below are never filled.
                    ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + jsonObject.getString("u_img"), profile_image, options_user, animateFirstListener);

                    if(!jsonObject.isNull("u_name")) {
                        name.setText(jsonObject.getString("u_name"));
                    }

                    // The date is shown only if getconvertdate parses it. On a ParseException the
                    // header date stays blank and dataList_main does not get it either, because
                    // setRegdate runs after the conversion.
                    if(!jsonObject.isNull("regdate")) {
                        try {
                            regdate.setText(SupportData.getconvertdate(jsonObject.getString("regdate")));
                            dataList_main.setRegdate(jsonObject.getString("regdate"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Saving arr_words_orig here, before the corrections loop below, is what gives
                    // each correction a base to be diffed against.
                    if(!jsonObject.isNull("answer")) {
                        answer_text.setText(new SpannableString(jsonObject.getString("answer")));
                        arr_words_orig = jsonObject.getString("answer");
                        dataList_main.setAnswer(new SpannableString(jsonObject.getString("answer")));
                    }

                    if(!jsonObject.isNull("a_id")) {
                        dataList_main.setAnswer_id(jsonObject.getString("a_id"));
                    }

                    if(!jsonObject.isNull("question")) {
                        question_text.setText(jsonObject.getString("question"));
                        dataList_main.setQuestion(jsonObject.getString("question"));
                    }

                    if(!jsonObject.isNull("question_img")) {
                        // Both a null and an empty question_img skip loading, so no request is
                        // made for a bare directory URL.
                        if(!jsonObject.getString("question_img").equals("")) {
                            ImageLoader.getInstance().displayImage(SupportData.MAIN_QUESTION_URL + jsonObject.getString("question_img"), question_image, options, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // Scale the question image to the screen width, keeping its aspect ratio
                                    double ratio = (double) bitmap.getWidth() / bitmap.getHeight();
                                    // The height keeps the bitmap's aspect ratio at full screen
                                    // width. For example, an 800x600 bitmap has ratio 1.333, so on
                                    // a 1080 pixel screen the height is 1080 / 1.333 = 810.
                                    double height = width_question / ratio;

                                    // Passing false for the filter scales without bilinear
                                    // filtering. The scaled copy replaces what the loader showed
                                    // through the options.
                                    question_image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width_question, (int) Math.round(height), false));
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                }
                            });

                        }
                    }

                    // getJSONArray throws when "corrections" is missing or not an array. The outer
                    // catch then drops every correction, while the header fields set above stay
                    // filled.
                    JSONArray jsonArray1 = jsonArray.getJSONObject(0).getJSONArray("corrections");

                    if (jsonArray1 != null) {
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            // Each correction has its own try, so one malformed entry is skipped
                            // and the remaining ones are still added.
                            try {
                                JSONObject jsonObject2 = jsonArray1.getJSONObject(i);

                                DataList dataList = new DataList();

                                // The position is the correction's index in the reply, stored as a
                                // string, for example "0" for the first.
                                dataList.setPosition("" + i);

                                if(!jsonObject2.isNull("a_id")) {
                                    dataList.setAnswer_id(jsonObject2.getString("a_id"));
                                }

                                if(!jsonObject2.isNull("u_img")) {
                                    dataList.setImage_url(jsonObject2.getString("u_img"));
                                }

                                if(!jsonObject2.isNull("u_id")) {
                                    dataList.set_id(jsonObject2.getString("u_id"));
                                }

                                if(!jsonObject2.isNull("u_name")) {
                                    dataList.setName(jsonObject2.getString("u_name"));
                                }

                                if(!jsonObject2.isNull("regdate")) {
                                    dataList.setRegdate(jsonObject2.getString("regdate"));
                                }

                                if(!jsonObject2.isNull("room_status")) {
                                    dataList.setRoom_status(jsonObject2.getString("room_status"));
                                }

                                if(!jsonObject2.isNull("type")) {
                                    dataList.setType(jsonObject2.getString("type"));
                                }

                                if(!jsonObject2.isNull("c_id")) {
                                    dataList.setCorrection_id(jsonObject2.getString("c_id"));
                                }

                                if(!jsonObject2.isNull("answer")) {
                                    // Highlight the correction against the original answer
                                    LinkedList<diff_match_patch.Diff> diff_sentence = dmp.diff_main(arr_words_orig, jsonObject2.getString("answer"));
                                    dmp.diff_cleanupSemantic(diff_sentence);
                                    dataList.setAnswer(dmp.diff_spannable(diff_sentence));

                                    // The plain correction text is kept next to the diff so that
                                    // getView can compare the two when it decides whether to show
                                    // btn_perfect.
                                    SpannableString spannableString = new SpannableString(jsonObject2.getString("answer"));
                                    dataList.setOriginalAnswer(spannableString);
                                }

                                if(!jsonObject2.isNull("question")) {
                                    dataList.setQuestion(jsonObject2.getString("question"));
                                }

                                if(!jsonObject2.isNull("question_img")) {
                                    dataList.setQuestion_image_url(jsonObject2.getString("question_img"));
                                }

                                // Rows are only appended here. The adapter picks them up when
                                // notifyDataSetChanged runs after the loop.
                                arrayList.add(dataList);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getBaseContext(),getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }

            // The refresh runs after both the success path and the toast path, so the list always
            // redraws once the reply has been parsed.
            dataAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void internetConnectionProblem(String conectFail) {
        // Every connection failure from the request opens the shared internet connection dialog.
        // Nothing is retried here.
        SupportData.internetConnectionDialog(context);
    }

    /**
     * Renders each correction with the usual view holder setup. The views are looked up once per
     * inflated row and stored in its tag, and recycled rows reuse them.
     */
    public class DataAdapter extends ArrayAdapter<DataList> {

        Context context;
        private LayoutInflater mInflater;

        public DataAdapter(Context context, ArrayList<DataList> object) {
            super(context, 0, object);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            View rowView = convertView;
            if (rowView == null) {

                holder = new ViewHolder();

                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated with no parent, so the layout's root layout parameters are
                // not applied against the list.
                rowView = mInflater.inflate(R.layout.question_item, null);

                holder.question_text = (TextView) rowView.findViewById(R.id.question_title);
                holder.answer_text = (TextView) rowView.findViewById(R.id.answer_text);
                holder.name = (TextView) rowView.findViewById(R.id.name);
                holder.regdate = (TextView) rowView.findViewById(R.id.regdate);
                holder.btn_perfect = (ImageView) rowView.findViewById(R.id.btn_perfect);
                holder.profile_image = (ImageView) rowView.findViewById(R.id.profile_image);
                holder.question_ll = (RelativeLayout) rowView.findViewById(R.id.question_ll);
                holder.back_history_item = (LinearLayout) rowView.findViewById(R.id.back_list_item_his);

                rowView.setTag(holder);

            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            DataList data = getItem(position);

            if (data != null) {

                if(data.getQuestion() != null) {
                    holder.question_text.setText(data.getQuestion());
                }

                // BufferType.SPANNABLE keeps the diff styling from diff_spannable when the text is
                // set.
                holder.answer_text.setText(data.getAnswer(), TextView.BufferType.SPANNABLE);

                // The perfect marker is shown only when the stored diff text equals the stored
                // plain correction; otherwise it is hidden, so a recycled row never keeps the
                // previous row's state.
                if(data.getOriginalAnswer().equals(data.getAnswer())) {
                    holder.btn_perfect.setVisibility(View.VISIBLE);
                } else {
                    holder.btn_perfect.setVisibility(View.GONE);
                }

                holder.name.setText(data.getName());

                try {
                    if (data.getRegdate() != null) {
                        // getconvertdate reformats the stored raw date. If parsing fails, the
                        // exception is logged and the date field is left as it is.
                        holder.regdate.setText(SupportData.getconvertdate(data.getRegdate()));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The image URL is the profile base URL plus the row's stored image name. It loads
                // with the same options and fade-in listener as the header picture.
                ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + data.getImage_url(), holder.profile_image, options_user, animateFirstListener);

                holder.profile_image.setTag(position);

            }

            return rowView;
        }

        private class ViewHolder {
            TextView question_text;
            TextView name;
            TextView answer_text;
            TextView regdate;
            ImageView btn_perfect;
            ImageView profile_image;
            RelativeLayout question_ll;
            LinearLayout back_history_item;
        }

    }

    /**
     * super.finish runs first and the transition is set right after it, so every call to finish,
     * including btn_back's, uses the sub_in and sub_out animations.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
    }

    /**
     * Each time the activity becomes visible, one screen view is sent to the global Google
     * Analytics tracker under a fixed screen name. This requires the application object to be a
     * GoogleAnalyticsSupport.
     */
    @Override
    public void onStart() {
        super.onStart();
        Tracker t = ((GoogleAnalyticsSupport) getApplication()).getTracker(GoogleAnalyticsSupport.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("After correction push Activity");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Fades an image in over 500 ms only the first time its URI completes loading. Later loads of
     * the same URI, including cache hits, appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the set of seen URIs is shared by every listener and lasts for the process
         * lifetime. It is synchronized because the loader may call back from more than one thread.
         * Entries are only ever added.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // The contains check and the add that follows are two separate calls, so two loads
                // of the same URI finishing at the same time can both fade in.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
