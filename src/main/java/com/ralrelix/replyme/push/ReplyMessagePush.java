/*
 * Shows one answer in a list header and the corrections other users made to it as rows below, and
 * lets the user share, delete or report. onCreate builds the views and calls sendData to post the
 * stored credentials with the answer and user ids kept under answer_id_push and user_id_push.
 * onDataRequestComplete handles the reply to that load and also the replies to deleteHistoryItem
 * and reportHistoryItem, telling them apart by the reply's method field. Loading fills
 * dataList_main for the header and arrayList for the adapter, and each correction is diffed
 * against the header answer held in arr_words_orig. The report dialog records its row in pos_item
 * so the report reply can remove that row.
 */
package com.ralrelix.replyme.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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

public class ReplyMessagePush extends Activity implements
        RequestCompleted {
    /**
     * Header answer's data (raw regdate, answer spannable, answer id, question), filled while
     * parsing the load reply and read by the share, delete and report actions.
     */
    DataList dataList_main;
    /**
     * Private "prefs" store that supplies mid, authkey and the two pushed ids; a missing key is
     * read as an empty string.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    TextView regdate;
    TextView name;
    TextView question_text;
    ImageView share_btn;
    ImageView delete_btn;
    ImageView profile_image;
    ImageView question_image;
    TextView answer_text;
    LinearLayout btn_back;
    Context context;
    ListView listView;
    InputMethodManager imm;
    diff_match_patch dmp;
    /**
     * Correction rows backing the adapter; entries are added while parsing and removed after a
     * report, each change followed by notifyDataSetChanged.
     */
    ArrayList<DataList> arrayList;
    DataAdapter dataAdapter;
    View header;
    /**
     * Screen width in pixels, used as the target width when scaling the question image.
     */
    int width_question;
    /**
     * Index into arrayList of the row whose report was last sent; the report reply removes the
     * entry at this index.
     */
    int pos_item = 0;
    /**
     * Header answer text that every correction is diffed against; within one reply it is set
     * before the corrections loop runs.
     */
    String arr_words_orig = "";
    DisplayImageOptions options;
    DisplayImageOptions options_user;
    /**
     * One listener for every profile image, so the fade-in is decided per image URI, not per view.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting them after the
        // content is set is rejected by the platform.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.reply_push);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        context = this;
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        dataList_main = new DataList();
        pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        //Init main list view from xml
        listView = (ListView) findViewById(R.id.push_messages);
        // Inflated with no parent, so the header is a separate view and its children are looked up
        // through header.findViewById rather than the activity.
        header = getLayoutInflater().inflate(R.layout.header_detail_history, null);
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        //Init header view
        question_text = (TextView) header.findViewById(R.id.question_text);
        name = (TextView) header.findViewById(R.id.name);
        answer_text = (TextView) header.findViewById(R.id.answer_text);
        regdate = (TextView) header.findViewById(R.id.reg_date);
        profile_image = (ImageView) header.findViewById(R.id.profile_image);
        question_image = (ImageView) header.findViewById(R.id.question_image);
        share_btn = (ImageView) header.findViewById(R.id.share_btn);
        delete_btn = (ImageView) header.findViewById(R.id.delete_btn);

        // Only the x size is kept; it becomes the width question images are scaled to.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_question = size.x;
        arrayList = new ArrayList<DataList>();
        dmp = new diff_match_patch();
        // The question-image options and the profile options below differ only in their
        // placeholder drawable, shown while loading, for an empty URI and on failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)            // resource or drawable
                .showImageForEmptyUri(R.drawable.image_loading)        // resource or drawable
                .showImageOnFail(R.drawable.image_loading)            // resource or drawable
                .cacheInMemory(true)                        // default false
                .cacheOnDisk(true)                        // default false
                .considerExifParams(true)                    // default false
                .displayer(new RoundedBitmapDisplayer(20))    // @param roundPixels
                .build();

        options_user = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)            // resource or drawable
                .showImageForEmptyUri(R.drawable.default_cover)        // resource or drawable
                .showImageOnFail(R.drawable.default_cover)            // resource or drawable
                .cacheInMemory(true)                        // default false
                .cacheOnDisk(true)                        // default false
                .considerExifParams(true)                    // default false
                .displayer(new RoundedBitmapDisplayer(20))    // @param roundPixels
                .build();

        // The header is attached before setAdapter, which older platform versions require for list
        // headers.
        listView.addHeaderView(header);

        // This is the list instance the adapter wraps, so later changes to arrayList show up after
        // notifyDataSetChanged.
        arrayList = new ArrayList<DataList>();
        dataAdapter = new DataAdapter(context, arrayList);
        listView.setAdapter(dataAdapter);
        // Starts the load; the reply JSON is handled in onDataRequestComplete's final branch.
        sendData();
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passes the header question, answer and date plus all correction rows
                    // currently loaded; before the answer has loaded there is nothing to share.
                    if (dataList_main.getAnswer() != null)
                        SupportData.shareContent(dataList_main.getQuestion(), dataList_main.getAnswer().toString(), dataList_main.getRegdate(), arrayList, context);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be dismissed by tapping outside; only the positive button
                // sends the delete request for the header answer, and a successful reply closes
                // the screen.
                new AlertDialog.Builder(ReplyMessagePush.this)
                        .setTitle("ReplyMe")
                        .setMessage(getResources().getString(R.string.delete_text))
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteHistoryItem(dataList_main.getAnswer_id());
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        });

    }

    /**
     * Posts the user's mid and authkey with the stored answer and user ids to the correction
     * endpoint. Any value missing from prefs is sent as an empty string.
     */
    public void sendData() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("answer_id", new StringBody(pref.getString("answer_id_push", ""), chars));
            reqEntity.addPart("user_id", new StringBody(pref.getString("user_id_push", ""), chars));
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_CORRECTION, reqEntity, context, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Single handler for the load, delete and report replies, picked by the method field. A null
     * result or a result other than SUCCESS shows the unknown-error toast. A missing result or
     * method key throws and is caught at the end, which also skips the final notifyDataSetChanged.
     */
    @Override
    public void onDataRequestComplete(JSONObject result) {
        try {
            DataList datalist;
            if (result != null && result.getString("result").equals("SUCCESS")) {

                if (result.getString("method").equals("delete")) {
                    // A successful delete leaves nothing to show, so the screen closes.
                    Toast.makeText(this, "Deleted", Toast.LENGTH_LONG).show();
                    finish();
                } else if (result.getString("method").equals("report")) {
                    // "inserted" means the report was stored: the reported row is dropped and the
                    // screen closes once no corrections remain. Any other value shows the
                    // user_reported message and keeps the row.
                    if (result.getString("insert").equals("inserted")) {
                        Toast.makeText(this, "reported", Toast.LENGTH_LONG).show();
                        arrayList.remove(pos_item);
                        if (arrayList.size() > 0) {
                            dataAdapter.notifyDataSetChanged();
                        } else finish();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.user_reported), Toast.LENGTH_LONG).show();
                    }

                } else {
                    try {
                        // The history field is a JSON array sent as a string and only its first
                        // element is read. An empty array throws at getJSONObject(0), the catch
                        // below swallows it, and the header and rows stay as they were.
                        JSONArray jsonArray = new JSONArray(result.getString("history"));
                        JSONObject jsonObject = jsonArray.getJSONObject(0).getJSONObject("answer");
                        // u_img is read without a null check; if the key is missing this throws
                        // and the rest of the reply is skipped by the catch below.
                        ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + jsonObject.getString("u_img"), profile_image, options_user, animateFirstListener);
                        if (!jsonObject.isNull("u_name")) {
                            name.setText(jsonObject.getString("u_name"));
                        }
                        if (!jsonObject.isNull("regdate")) {

                            try {
                                // The date is shown converted but stored raw in dataList_main, so
                                // sharing receives the server's format.
                                regdate.setText(SupportData.getconvertdate(jsonObject.getString("regdate")));
                                dataList_main.setRegdate(jsonObject.getString("regdate"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }

                        // This sets arr_words_orig. If "answer" is null it keeps its earlier
                        // value, which on first load is empty.
                        if (!jsonObject.isNull("answer")) {
                            answer_text.setText(new SpannableString(jsonObject.getString("answer")));
                            arr_words_orig = jsonObject.getString("answer");
                            dataList_main.setAnswer(new SpannableString(jsonObject.getString("answer")));
                        }
                        if (!jsonObject.isNull("a_id")) {
                            // This id is the one the delete request and every report request send
                            // as answer_id.
                            dataList_main.setAnswer_id(jsonObject.getString("a_id"));
                        }
                        if (!jsonObject.isNull("question")) {
                            question_text.setText(jsonObject.getString("question"));
                            dataList_main.setQuestion(jsonObject.getString("question"));
                        }
                        // A question image is loaded only when the field is present and not an
                        // empty string; otherwise question_image keeps its layout content.
                        if (!jsonObject.isNull("question_img"))
                            if (!jsonObject.getString("question_img").equals("")) {
                                ImageLoader.getInstance().displayImage(SupportData.MAIN_QUESTION_URL + jsonObject.getString("question_img"), question_image, options, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // Scale the question image to the screen width, keeping its aspect ratio
                                        double ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
                                        // Example: a screen width of 1080 and an 800x600 bitmap
                                        // give ratio 1.333 and height 810, so the image is drawn
                                        // at 1080x810.
                                        double heigth = width_question / ratio;
                                        question_image.setImageBitmap(Bitmap.createScaledBitmap(loadedImage, width_question, (int) Math.round(heigth), false));
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                    }
                                });
                            }
                        // Each correction is parsed inside its own try, so one malformed element
                        // is skipped while the others are still added.
                        JSONArray jsonArray1 = jsonArray.getJSONObject(0).getJSONArray("corrections");
                        if (jsonArray1 != null) {
                            for (int i = 0; i < jsonArray1.length(); i++)
                                try {
                                    JSONObject jsobj = jsonArray1.getJSONObject(i);
                                    datalist = new DataList();
                                    // The row's index within the corrections array, stored as a
                                    // string.
                                    datalist.setPosition("" + i);
                                    if (!jsobj.isNull("a_id")) {
                                        datalist.setAnswer_id(jsobj.getString("a_id"));
                                    }
                                    if (!jsobj.isNull("u_img")) {
                                        datalist.setImage_url(jsobj.getString("u_img"));
                                    }
                                    if (!jsobj.isNull("u_id")) {
                                        datalist.set_id(jsobj.getString("u_id"));
                                    }
                                    if (!jsobj.isNull("u_name")) {
                                        datalist.setName(jsobj.getString("u_name"));
                                    }
                                    if (!jsobj.isNull("regdate")) {
                                        datalist.setRegdate(jsobj.getString("regdate"));
                                    }
                                    if (!jsobj.isNull("room_status")) {
                                        datalist.setRoom_status(jsobj.getString("room_status"));
                                    }
                                    if (!jsobj.isNull("type")) {
                                        datalist.setType(jsobj.getString("type"));
                                    }
                                    if (!jsobj.isNull("c_id")) {
                                        datalist.setCorrection_id(jsobj.getString("c_id"));
                                    }
                                    if (!jsobj.isNull("answer")) {
                                        LinkedList<diff_match_patch.Diff> diff_sentence = dmp.diff_main(arr_words_orig, jsobj.getString("answer"));
                                        dmp.diff_cleanupSemantic(diff_sentence);
                                        datalist.setAnswer(dmp.diff_spannable(diff_sentence));
                                        SpannableString spannableString = new SpannableString(jsobj.getString("answer"));
                                        // The plain correction text is kept separately so the
                                        // adapter can compare it with the diff spannable.
                                        datalist.setOriginalAnswer(spannableString);
                                    }
                                    if (!jsobj.isNull("question")) {
                                        datalist.setQuestion(jsobj.getString("question"));
                                    }
                                    if (!jsobj.isNull("question_img")) {
                                        datalist.setQuestion_image_url(jsobj.getString("question_img"));
                                    }
                                    arrayList.add(datalist);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else
                Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            // Runs after every branch, error toast included, so rows added or removed above are
            // drawn.
            dataAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void internetConnectionProblem(String conectFail) {
        // A failed connection shows the shared connection dialog; the screen stays open.
        SupportData.internetConnectionDialog(context);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker t = ((GoogleAnalyticsSupport) getApplication()).getTracker(GoogleAnalyticsSupport.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("After correction push Activity");

        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Fades images in only the first time they are displayed.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the set spans every listener and activity instance in the process; each URI
         * fades in once and later displays appear without animation.
         */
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
     * Row adapter over arrayList. ListView wraps it with the header, so the position passed to
     * getView already excludes the header and indexes arrayList directly.
     */
    public class DataAdapter extends ArrayAdapter<DataList> {
        private LayoutInflater mInflater;

        Context context;

        public DataAdapter(Context context, ArrayList<DataList> object) {
            super(context, 0, object);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            View rowView = convertView;
            ViewHolder viewHolder;
            if (rowView == null) {
                // get new view if it is not recycled
                viewHolder = new ViewHolder();
                mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                rowView = mInflater.inflate(R.layout.list_item_history_detail, null);
                viewHolder.question_text = (TextView) rowView.findViewById(R.id.question_title);
                viewHolder.answer_text = (TextView) rowView.findViewById(R.id.answer_text);
                viewHolder.name = (TextView) rowView.findViewById(R.id.name);
                viewHolder.regdate = (TextView) rowView.findViewById(R.id.regdate);
                viewHolder.btn_perfect = (ImageView) rowView.findViewById(R.id.btn_perfect);
                viewHolder.profile_image = (ImageView) rowView.findViewById(R.id.profile_image);
                viewHolder.question_ll = (RelativeLayout) rowView.findViewById(R.id.question_ll);
                viewHolder.back_history_item = (LinearLayout) rowView.findViewById(R.id.back_list_item_his);
                viewHolder.like_btn = (LinearLayout) rowView.findViewById(R.id.like_btn);
                viewHolder.report_btn = (LinearLayout) rowView.findViewById(R.id.report_btn);
                viewHolder.like_img = (ImageView) rowView.findViewById(R.id.like_img);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Hidden on every bind, recycled rows included.
            viewHolder.like_btn.setVisibility(View.GONE);
            final DataList data = getItem(position);

            if (data != null) {
                // room_status "1" and "0" choose the active and half icons; null or any other
                // value falls back to the plain icon.
                if (data.getRoom_status() != null && data.getRoom_status().equals("1")) {
                    viewHolder.like_img.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.msg_icon_active));
                } else if (data.getRoom_status() != null && data.getRoom_status().equals("0")) {
                    viewHolder.like_img.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.msg_icon_half));
                } else {
                    viewHolder.like_img.setBackgroundDrawable(getResources().getDrawable(R.drawable.msg_icon));
                }
                viewHolder.like_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // The listener is set again on every bind, so it captures this row's data and
                // position rather than those of the row the view last showed.
                viewHolder.report_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View custome_dialog = li.inflate(R.layout.report_alert_dialog, null);
                        // One-element arrays let the anonymous listeners below change these
                        // values, since captured locals must be effectively final. pos_ holds the
                        // chosen radio index, 0 to 2, and starts at 0.
                        int[] pos_ = new int[1];
                        String[] report_text = new String[]{""};
                        // setup a dialog window

                        RadioGroup radioGroup = (RadioGroup) custome_dialog.findViewById(R.id.report_radiogroup);
                        final EditText report_edittext = (EditText) custome_dialog.findViewById(R.id.report_other_edittext);
                        Button send = (Button) custome_dialog.findViewById(R.id.send);
                        final Button cancel = (Button) custome_dialog.findViewById(R.id.cancel);
                        final AlertDialog.Builder alert = new AlertDialog.Builder(ReplyMessagePush.this);
                        final AlertDialog alertDialog = alert.create();
                        RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
                        // The first option is checked before the change listener is attached, so
                        // no callback fires and pos_ stays 0 to match.
                        rb.setChecked(true);
                        alertDialog.setView(custome_dialog, 0, 0, 0, 0);
                        // Tapping the text box selects the third option and enables the box, the
                        // same state the change listener sets for index 2.
                        report_edittext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RadioButton rb = (RadioButton) radioGroup.getChildAt(2);
                                rb.setChecked(true);
                                pos_[0] = 2;
                                report_edittext.setBackgroundResource(R.drawable.edittext_style);
                                report_edittext.setFocusable(true);
                            }
                        });
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Index 2 sends the typed text; 0 or 1 send the chosen radio
                                // button's label. Example: picking the second option sends its
                                // label as the report text.
                                if (pos_[0] == 2) {
                                    report_text[0] = report_edittext.getText().toString();
                                } else {
                                    RadioButton rb = (RadioButton) radioGroup.getChildAt(pos_[0]);
                                    report_text[0] = (String) rb.getText();
                                }
                                // Blank or whitespace-only text is refused with a toast and the
                                // dialog stays open.
                                if (report_text[0].trim().length() > 0) {
                                    // Sends the header answer id, the corrector's u_id, the report
                                    // text and this correction's c_id.
                                    reportHistoryItem(dataList_main.getAnswer_id(), data.get_id(), report_text[0], data.getCorrection_id());
                                    alertDialog.dismiss();
                                } else
                                    Toast.makeText(ReplyMessagePush.this, "Can't be empty", Toast.LENGTH_LONG).show();
                                // Set whether or not the request was sent, so pos_item always
                                // names the last row whose send button was pressed.
                                pos_item = position;
                            }
                        });
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                alertDialog.dismiss();
                            }
                        });
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {

                                // The checked button's position 1, 2 or 3 is taken, since
                                // checkedId - 1 is later passed to getChildAt.
                                // Position 3, the free-text option, opens the keyboard and
                                // enables the box. 1 and 2 hide the keyboard and disable it.
                                checkedId = group.indexOfChild(group.findViewById(checkedId)) + 1;
                                if (checkedId == 3) {
                                    pos_[0] = checkedId - 1;
                                    imm.showSoftInput(report_edittext, InputMethodManager.SHOW_IMPLICIT);
                                    report_edittext.setBackgroundResource(R.drawable.edittext_style);
                                    report_edittext.setFocusable(true);
                                } else if (checkedId == 2) {
                                    pos_[0] = checkedId - 1;
                                    imm.hideSoftInputFromWindow(report_edittext.getWindowToken(), 0);
                                    report_edittext.setBackgroundResource(R.drawable.edittext_disabled_style);
                                    report_edittext.setFocusable(false);
                                } else if (checkedId == 1) {
                                    pos_[0] = checkedId - 1;
                                    imm.hideSoftInputFromWindow(report_edittext.getWindowToken(), 0);
                                    report_edittext.setBackgroundResource(R.drawable.edittext_disabled_style);
                                    report_edittext.setFocusable(false);
                                }
                            }
                        });
                        alertDialog.show();
                    }
                });

                // A recycled row would otherwise keep the previous row's question, so the text is
                // cleared when the question is null.
                if (data.getQuestion() != null)
                    viewHolder.question_text.setText(data.getQuestion());
                else
                    viewHolder.question_text.setText("");
                // Shows the diff spannable built while parsing, not the plain correction text.
                viewHolder.answer_text.setText(data.getAnswer(), TextView.BufferType.SPANNABLE);
                // The badge shows only when the correction text equals its diff spannable. A row
                // without an answer has no original answer and shows no badge.
                if (data.getOriginalAnswer() != null && data.getOriginalAnswer().equals(data.getAnswer())) {
                    viewHolder.btn_perfect.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btn_perfect.setVisibility(View.GONE);
                }

                viewHolder.name.setText(data.getName());
                try {
                    if (data.getRegdate() != null) {
                        // A date that fails conversion leaves this view unchanged, so a recycled
                        // row can keep the previous row's date.
                        viewHolder.regdate.setText(SupportData.getconvertdate(data.getRegdate()));
                    } else {
                        viewHolder.regdate.setText("");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The profile URL is the base URL plus the stored image name, loaded with the
                // default-cover placeholder and the shared fade-in listener.
                ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + data.getImage_url(), viewHolder.profile_image, options_user, animateFirstListener);
                viewHolder.profile_image.setTag(position);

            }

            return rowView;
        }

        /**
         * Caches the row's child views in the row's tag so rebinding skips the view lookups.
         */
        private class ViewHolder {
            TextView answer_text;
            TextView name;
            TextView regdate;
            TextView question_text;
            LinearLayout back_history_item;
            ImageView btn_perfect;
            ImageView profile_image;
            LinearLayout like_btn;
            LinearLayout report_btn;
            RelativeLayout question_ll;
            ImageView like_img;
        }
    }

    /**
     * Posts a report for one correction with the user's credentials. The reply comes back with
     * method "report" and is handled using pos_item.
     */
    public void reportHistoryItem(String answer_id, String reported_mid, String reported_text, String correction_id) {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("reported_mid", new StringBody(reported_mid, chars));
            reqEntity.addPart("answer_id", new StringBody(answer_id, chars));
            reqEntity.addPart("reported_text", new StringBody(reported_text, chars));
            reqEntity.addPart("correction_id", new StringBody(correction_id, chars));
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.REPORT_HISTORY, reqEntity, context, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a delete for the header answer; answer_id is left out of the request when it is null,
     * for example before the load reply has set it.
     */
    public void deleteHistoryItem(String answer_id) {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            if (answer_id != null) {
                reqEntity.addPart("answer_id", new StringBody(answer_id, chars));
            }
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.DELETE_HISTORY, reqEntity, context, true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
