/*
 * Shows one answer to a question, read from the "prefs" SharedPreferences, and lets the user send
 * a correction, mark the answer as perfect, skip it, or report it. onCreate copies the stored
 * answer into a DataList, binds the views, loads the question and profile images and wires every
 * handler. The edit, perfect and skip buttons share edit_status, edit_text and the EditText's
 * saved KeyListener to switch the field between editable and read-only. sendData and
 * reportHistoryItem both post multipart forms through HttpDataRequest, and the reply comes back
 * through the RequestCompleted callbacks onDataRequestComplete or internetConnectionProblem. A
 * successful reply broadcasts the answer id and finishes the activity.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.GoogleAnalyticsSupport;
import com.ralrelix.replyme.supports.SupportData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionDetail extends Activity implements RequestCompleted {

    /**
     * The EditText's own key listener, saved in onCreate. Perfect and skip set the field's
     * listener to null to make it read-only, and the edit button puts this one back to make it
     * editable again.
     */
    private KeyListener listener;
    TextView text_question, answer_text, profile_name, regdate, text_counter, edit_btn, perfect_btn, skip_btn;
    EditText correct_edit;
    Button send_message;
    LinearLayout btn_close, report_btn, back_btn;
    RelativeLayout.LayoutParams layoutParams;
    ImageView image_question, profile_image, perfect_img, skip_img;
    InputMethodManager imm;
    /**
     * The user's last draft in edit mode. Perfect and skip save the draft here before they show
     * the original answer, and edit restores it. It starts as the original answer.
     */
    SpannableString edit_text;

    Context context;

    ScrollView scrollView;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Shared singleton loader. init is called on it in onCreate before any displayImage or
     * loadImage call below.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    /**
     * Answer fields copied from SharedPreferences. Its answer id goes with corrections and
     * reports, and its user id is sent as the reported member in a report.
     */
    DataList dataList;

    /**
     * Characters left out of a 280-character limit. For example, 275 typed characters give 5.
     */
    int counter = 0;
    /**
     * Screen width in pixels. The loaded question image is scaled to this width.
     */
    int width_question;
    double ratio = 0;
    /**
     * Sent by sendData as the edit_status form part. Only the skip button sets it to 1.
     */
    int edit_status = 0; //0 edit or perfect - 1 skipped

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects requestFeature once content
        // has been set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.correction_push);

        context = this;

        // Every key read from these preferences below defaults to an empty string, so a missing
        // key gives "" rather than null.
        pref = getSharedPreferences("prefs", MODE_PRIVATE);
        editor = pref.edit();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        profile_name = (TextView) findViewById(R.id.profile_name);
        text_counter = (TextView) findViewById(R.id.text_counter);
        profile_image = (ImageView) findViewById(R.id.profile_image);
        perfect_img = (ImageView) findViewById(R.id.perfect_img);
        skip_img = (ImageView) findViewById(R.id.skip_img);
        text_question = (TextView) findViewById(R.id.question_text);
        answer_text = (TextView) findViewById(R.id.answer_text);
        regdate = (TextView) findViewById(R.id.regdate);
        edit_btn = (TextView) findViewById(R.id.edit_btn);
        perfect_btn = (TextView) findViewById(R.id.perfect_btn);
        skip_btn = (TextView) findViewById(R.id.skip_btn);
        correct_edit = (EditText) findViewById(R.id.correct_text);
        send_message = (Button) findViewById(R.id.send_message);
        image_question = (ImageView) findViewById(R.id.image_question);
        back_btn = (LinearLayout) findViewById(R.id.btn_back);
        report_btn = (LinearLayout) findViewById(R.id.report_btn);

        btn_close = (LinearLayout) findViewById(R.id.btn_close);

        layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();

        // This runs before the field is filled with the answer, so the value is replaced below
        // once the answer length is known.
        counter = 280 - correct_edit.getText().length();
        text_counter.setText(String.valueOf(counter));

        back_btn.setVisibility(View.VISIBLE);
        btn_close.setVisibility(View.INVISIBLE);

        // The answer is rebuilt from stored preference keys, not from the launching Intent.
        dataList = new DataList();
        dataList.setQuestion(pref.getString("question_text", ""));
        dataList.setName(pref.getString("answer_user_name", ""));
        dataList.setAnswer_id(pref.getString("answer_id", ""));
        dataList.set_id(pref.getString("u_id", ""));
        dataList.setAnswer(new SpannableString(pref.getString("answer_text", "")));
        dataList.setImage_url(pref.getString("answer_user_cover", ""));
        dataList.setQuestion_image_url(pref.getString("question_img", ""));
        dataList.setRegdate(pref.getString("regdate", ""));

        profile_name.setText(dataList.getName());
        text_question.setText(dataList.getQuestion());
        answer_text.setText(dataList.getAnswer());
        // The field starts with the original answer, so the screen opens in edit mode with send
        // already active.
        correct_edit.setText(dataList.getAnswer());

        edit_text = dataList.getAnswer();
        // Only the label changes here, and the counter field keeps its earlier value until the
        // watcher runs. For example, a 30-character answer shows 250.
        text_counter.setText(String.valueOf(280 - dataList.getAnswer().length()));
        send_message.setBackgroundResource(R.drawable.send_tbn_active);

        // A date that fails to parse is only logged, and the label keeps its layout text.
        if (dataList.getRegdate() != null)
            try {
                regdate.setText(SupportData.getconvertdate(dataList.getRegdate()));
            } catch (ParseException
                    e) {
                e.printStackTrace();
            }

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // For example, on a screen 1080 px wide, the question image is scaled to 1080 px wide.
        width_question = size.x;

        // These options are used only for the question image. The placeholder shows while loading,
        // for an empty URI and on failure; images are cached in memory and on disk and drawn with
        // corners of radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_loading)
                .showImageOnFail(R.drawable.image_loading).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // This must be captured before any handler sets the listener to null, or the edit button
        // could not make the field editable again.
        listener = correct_edit.getKeyListener();

        edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field gets back the user's saved draft and the saved key listener, so text
                // typed before choosing perfect or skip is not lost.
                edit_status = 0;
                correct_edit.setText(edit_text);

                edit_btn.setTextColor(getResources().getColor(R.color.purple));
                perfect_btn.setTextColor(getResources().getColor(R.color.gray));
                skip_btn.setTextColor(getResources().getColor(R.color.gray));

                correct_edit.setKeyListener(listener);
                correct_edit.setTextColor(getResources().getColor(R.color.black));

                perfect_img.setVisibility(View.GONE);
                skip_img.setVisibility(View.GONE);
            }
        });

        perfect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                edit_status = 0;

                // Save what the user typed before the field is reset to the original answer. A
                // read-only field already shows the original, so the saved text is kept.
                if (correct_edit.getKeyListener() != null)
                    edit_text = SpannableString.valueOf(correct_edit.getText().toString());
                // setText fires the TextWatcher, which updates the counter and re-enables send for
                // the original answer.
                correct_edit.setText(dataList.getAnswer());

                edit_btn.setTextColor(getResources().getColor(R.color.gray));
                perfect_btn.setTextColor(getResources().getColor(R.color.purple));
                skip_btn.setTextColor(getResources().getColor(R.color.gray));

                // A null key listener stops keyboard input while the text stays visible and
                // selectable.
                correct_edit.setKeyListener(null);
                correct_edit.setTextColor(getResources().getColor(R.color.gray));

                perfect_img.setVisibility(View.VISIBLE);
                skip_img.setVisibility(View.GONE);

                imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);

            }
        });

        skip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the submission as skipped. The text sent is then the original answer,
                // because the field is reset to it below.
                edit_status = 1;

                // The draft is saved only while the field is editable, so going from perfect to
                // skip does not overwrite the draft with the original answer.
                if (correct_edit.getKeyListener() != null)
                    edit_text = SpannableString.valueOf(correct_edit.getText().toString());
                correct_edit.setText(dataList.getAnswer());

                edit_btn.setTextColor(getResources().getColor(R.color.gray));
                perfect_btn.setTextColor(getResources().getColor(R.color.gray));
                skip_btn.setTextColor(getResources().getColor(R.color.purple));

                correct_edit.setKeyListener(null);
                correct_edit.setTextColor(getResources().getColor(R.color.gray));

                perfect_img.setVisibility(View.GONE);
                skip_img.setVisibility(View.VISIBLE);

                imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);

            }
        });

        // The question image counts as absent when its URL is null, empty or the literal string
        // "null", and the view is then hidden.
        if (dataList.getQuestion_image_url() != null && !dataList.getQuestion_image_url().equals("") && !dataList.getQuestion_image_url().equals("null"))
            imageLoader.displayImage(SupportData.MAIN_QUESTION_URL + dataList.getQuestion_image_url(), image_question, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The view becomes visible only after a successful load, so a failed load
                    // leaves it in its layout state.
                    image_question.setVisibility(View.VISIBLE);

                    // For example, an 800x400 image gives a ratio of 2.0, so on a 1080 px wide
                    // screen the scaled height is 540.
                    ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
                    double height = width_question / ratio;

                    image_question.setImageBitmap(Bitmap.createScaledBitmap(loadedImage, width_question, (int) Math.round(height), false));
                }

            });

        else
            image_question.setVisibility(View.GONE);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn_close is set INVISIBLE at start, so this handler runs only if something
                // makes the button visible again.
                finish();
            }
        });

        report_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is inflated on every tap of report, so no choice or typed text
                // carries over from an earlier report.
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = li.inflate(R.layout.report_alert_dialog, null);

                // One-element arrays let the anonymous listeners change these values while the
                // variables stay effectively final. pos_ starts at 0 to match the first radio
                // button, which is checked below.
                final int[] pos_ = new int[1];
                final String[] report_text = {""};

                final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.report_radiogroup);
                final EditText report_edittext = (EditText) dialogView.findViewById(R.id.report_other_edittext);

                Button send = (Button) dialogView.findViewById(R.id.send);
                Button cancel = (Button) dialogView.findViewById(R.id.cancel);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CorrectionDetail.this);
                final AlertDialog alertDialog = dialogBuilder.create();

                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);

                // With zero spacing on all sides, the inflated layout fills the dialog.
                alertDialog.setView(dialogView, 0, 0, 0, 0);

                // Tapping the free-text field selects the third option. Checking that button also
                // fires the group's change listener, which sets pos_ to 2 as well.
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

                        // Index 2 reports the typed text. Any other index reports the label of the
                        // chosen radio button.
                        if (pos_[0] == 2) {
                            report_text[0] = report_edittext.getText().toString();
                        } else {

                            RadioButton rb = (RadioButton) radioGroup.getChildAt(pos_[0]);
                            report_text[0] = (String) rb.getText();
                        }

                        // A reason made only of whitespace is rejected. For example, "  " trims to
                        // empty, so the toast shows and the dialog stays open.
                        if (report_text[0].trim().length() > 0) {

                            // The correction id is sent as an empty string.
                            reportHistoryItem(dataList.getAnswer_id(), dataList.get_id(), report_text[0], "");
                            alertDialog.dismiss();

                        } else {
                            Toast.makeText(CorrectionDetail.this, "Can't be empty", Toast.LENGTH_LONG).show();
                        }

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

                        // The checked button's position 1, 2 or 3 stands for the first, second
                        // and third buttons. pos_ holds the child index, so it gets checkedId - 1.
                        // Only index 2, the third button, enables the free-text field.
                        checkedId = group.indexOfChild(group.findViewById(checkedId)) + 1;
                        // When the group is cleared, checkedId is -1, findViewById returns null,
                        // indexOfChild gives -1 and the value becomes 0, so no branch runs and
                        // pos_ keeps its last value.
                        if (checkedId == 3) {
                            {
                                pos_[0] = checkedId - 1;

                                imm.showSoftInput(report_edittext, InputMethodManager.SHOW_IMPLICIT);
                                report_edittext.setBackgroundResource(R.drawable.edittext_style);
                                report_edittext.setFocusable(true);
                            }
                        } else if (checkedId == 2) {

                            // The first two options hide the keyboard, grey the free-text field
                            // and stop it taking focus, so any typed text is ignored by send.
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

                // show it
                alertDialog.show();

            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local shadows the imm field; both hold the same input method service.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);

                finish();
                // Called after finish to swap the default exit animation for the slide pair.
                overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
            }
        });

        // The profile image is fetched with loadImage and set by hand, without the rounded options
        // used for the question image. A null or empty URL uses the bundled default cover.
        if (dataList.getImage_url() != null && !dataList.getImage_url().equals(""))

            imageLoader.loadImage(SupportData.MAIN_PROFILE_URL + dataList.getImage_url(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              final Bitmap loadedImage) {
                    profile_image.setImageBitmap(loadedImage);

                }
            });

        else
            profile_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover));

        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled to block repeat submissions. sendData re-enables it when the text is
                // blank, and a reply or a connection failure re-enables it. After a successful
                // reply the activity finishes.
                send_message.setClickable(false);
                sendData();
            }
        });

        // This watcher keeps the counter label and the send button's look and clickability in step
        // with the field.
        correct_edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (correct_edit.getText().length() > 0) {
                    send_message.setBackgroundResource(R.drawable.send_tbn_active);
                } else
                    send_message.setBackgroundResource(R.drawable.send_tbn);

                // A new touch listener is set on each text change, so none exists until the text
                // first changes after this watcher is attached. It stops the scroll view from
                // taking touches while a finger is on the field, so the field itself can scroll.
                correct_edit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v.getId() == R.id.correct_text) {
                            // Tell parents not to steal touch events
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    // Tell the parents it can steal touch events again.
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        // Returning false lets the EditText still handle the touch itself, such as
                        // cursor placement and scrolling.
                        return false;
                    }
                });

                // A text over the limit gives a negative count. For example, 300 characters show
                // -20.
                counter = 280 - correct_edit.getText().length();

                // Any non-empty text makes send active and clickable, and an empty field disables
                // it.
                if (correct_edit.getText().length() > 0 && counter <= 280) {
                    send_message.setBackgroundResource(R.drawable.send_tbn_active);
                    send_message.setClickable(true);
                } else {
                    send_message.setBackgroundResource(R.drawable.send_tbn);
                    send_message.setClickable(false);
                }

                text_counter.setText(String.valueOf(counter));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Hides any keyboard the field may have raised when the screen opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);

    }

    /**
     * Posts the correction only when the trimmed text is non-empty, but the text is sent
     * untrimmed. The form carries the stored mid and authkey, the answer id, the text and
     * edit_status. The context passed is this activity, which implements RequestCompleted.
     */
    public void sendData() {

        if (!correct_edit.getText().toString().trim().equals("")) {

            // Browser-compatible multipart mode with UTF-8 on every part keeps non-ASCII text
            // intact.
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            Charset chars = Charset.forName("UTF-8");

            try {
                reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
                reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
                reqEntity.addPart("answer_id", new StringBody(dataList.getAnswer_id(), chars));
                reqEntity.addPart("correct", new StringBody(correct_edit.getText().toString(), chars));
                // String concatenation turns 0 or 1 into "0" or "1".
                reqEntity.addPart("edit_status", new StringBody("" + edit_status, chars));

                // The posted URL is the base URL joined with the correction path from SupportData.
                HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.ADD_CORRECT, reqEntity, context, false);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            send_message.setClickable(true);
            Toast.makeText(getBaseContext(), getString(R.string.message_empty), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Handles the server response
     */
    @Override
    public void onDataRequestComplete(JSONObject result) {

        try {

            if (result != null) {
                // Reports and corrections share this callback and are told apart by the "method"
                // field. A missing key throws JSONException, which is caught below. A null result
                // only lets send be tapped again.
                if (result.getString("result").equals("SUCCESS")) {

                    // A reply whose method is "report" belongs to reportHistoryItem. An insert
                    // value of "inserted" means the report was stored; any other value shows a
                    // toast and keeps the screen open.
                    if (result.getString("method").equals("report")) {
                        if (result.getString("insert").equals("inserted")) {
                            Toast.makeText(CorrectionDetail.this, "reported", Toast.LENGTH_LONG).show();

                            // Broadcasts the reported answer's id under the correct action before
                            // the activity finishes.
                            Intent i = new Intent();
                            i.setAction("com.ralrelix.replyme.correct");
                            i.putExtra("answer_id", dataList.getAnswer_id());
                            sendBroadcast(i);

                            finish();
                        } else {
                            Toast.makeText(CorrectionDetail.this, "Sorry, this user reported", Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // Any method other than "report" is treated as a successful correction.
                        Intent i = new Intent();
                        i.setAction("com.ralrelix.replyme.correct");
                        i.putExtra("answer_id", dataList.getAnswer_id());
                        sendBroadcast(i);

                        imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);
                        finish();
                        overridePendingTransition(R.anim.sub_in, R.anim.sub_out);

                        // The toast uses the base context, so it still shows after finish.
                        Toast.makeText(getBaseContext(), getString(R.string.message_sent), Toast.LENGTH_LONG).show();
                    }

                } else
                    Toast.makeText(getBaseContext(), result.getString("result"), Toast.LENGTH_LONG).show();


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs for every outcome, including a null result, a non-SUCCESS result and a JSON
        // error, so send never stays locked after a reply.
        send_message.setClickable(true);

    }

    @Override
    public void internetConnectionProblem(String conectFail) {
        // A connection failure shows a dialog and lets send be tapped again.
        SupportData.internetConnectionDialog(context);
        send_message.setClickable(true);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and overridePendingTransition then
        // swaps in the slide exit animation.
        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.sub_in, R.anim.sub_out);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast assumes the application object is a GoogleAnalyticsSupport; any other
        // application class throws ClassCastException. An app-view hit is sent every time the
        // activity starts.
        Tracker t = ((GoogleAnalyticsSupport) getApplication())
                .getTracker(GoogleAnalyticsSupport.TrackerName.GLOBAL_TRACKER);

        t.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Posts a report to the report-history endpoint with the session credentials.
     * onDataRequestComplete handles a reply whose method field is "report".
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
            // An empty correction id is still sent as a part with empty content, not left out.
            reqEntity.addPart("correction_id", new StringBody(correction_id, chars));

            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.REPORT_HISTORY, reqEntity, context, false);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


}
