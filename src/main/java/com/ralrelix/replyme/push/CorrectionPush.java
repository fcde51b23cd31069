/*
 * Shows an answer received by push and lets the user send a correction of it or report it.
 * onCreate reads the answer, question, author and image names from "_push" keys in
 * SharedPreferences and fills the views, loading the author's picture and the question image
 * through the shared ImageLoader. Edit, Perfect and Skip share the draft in edit_text, the
 * read-only state of correct_edit (its KeyListener) and edit_status, which sendData posts with the
 * field text. The report dialog posts through reportHistoryItem instead. Both posts go through
 * HttpDataRequest with this activity as context, and onDataRequestComplete tells the replies
 * apart. send_message is made unclickable while a correction is in flight and clickable again on a
 * reply, a connection failure or blank input.
 */
package com.ralrelix.replyme.push;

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

import com.ralrelix.replyme.R;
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

public class CorrectionPush extends Activity implements RequestCompleted{
	
	LinearLayout btn_close;
	LinearLayout report_btn;
	LinearLayout back_btn;
	TextView profile_name;
	ImageView profile_image;
	TextView regdate;
	ImageView image_question;
	/**
	 * Screen width in pixels, set in onCreate; the question image is scaled to exactly this width.
	 */
	int width_question;
	TextView answer_text;
	TextView text_question;
	Context context;
	DataList dataList;
	/**
	 * Draft that Edit puts back into correct_edit; it starts as the original answer and is
	 * overwritten when Perfect or Skip is pressed while the field is still editable.
	 */
	SpannableString edit_text;
	/**
	 * The field's own KeyListener, kept so Edit can make the field editable again after Perfect or
	 * Skip set it to null.
	 */
	private KeyListener listener;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	Button send_message;
	TextView text_counter;
	EditText correct_edit;
	/**
	 * Characters left out of 280, shown in text_counter; it goes negative once the text is longer
	 * than 280.
	 */
	int counter = 0;
	double ratio = 0;
	TextView edit_btn;
	TextView perfect_btn;
	TextView skip_btn;
	ImageView perfect_img;
	ImageView skip_img;
	InputMethodManager imm;
	Button send;
	ScrollView scrollView;

	RelativeLayout.LayoutParams layoutParams;
	/**
	 * Sent as "edit_status": Edit and Perfect set 0 and Skip sets 1; it stays 0 if none is
	 * pressed.
	 */
	int edit_status = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.correction_push);
	
		context = this;
		pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		editor = pref.edit();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The loader must be initialised before the displayImage and loadImage calls further down.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
        profile_name = (TextView) findViewById(R.id.profile_name);
        text_counter = (TextView) findViewById(R.id.text_counter);
		profile_image = (ImageView) findViewById(R.id.profile_image);
        text_question = (TextView) findViewById(R.id.question_text);
		answer_text = (TextView) findViewById(R.id.answer_text);
		regdate = (TextView) findViewById(R.id.regdate);
		correct_edit = (EditText) findViewById(R.id.correct_text);
		send_message = (Button) findViewById(R.id.send_message);
		image_question = (ImageView) findViewById(R.id.image_question);
		back_btn = (LinearLayout) findViewById(R.id.btn_back);
        report_btn = (LinearLayout) findViewById(R.id.report_btn);
		btn_close = (LinearLayout) findViewById(R.id.btn_close);
		perfect_img = (ImageView) findViewById(R.id.perfect_img);
		skip_img  = (ImageView) findViewById(R.id.skip_img);
        edit_btn = (TextView) findViewById(R.id.edit_btn);
        perfect_btn = (TextView) findViewById(R.id.perfect_btn);
        skip_btn = (TextView) findViewById(R.id.skip_btn);

        layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		// Computed from the layout's initial text; it is replaced once the push answer is put in
		// below.
		counter = 280 - correct_edit.getText().length();
        text_counter.setText(String.valueOf(counter));

		back_btn.setVisibility(View.INVISIBLE);
		btn_close.setVisibility(View.VISIBLE);

        //******PUSH DATA*******

		dataList = new DataList();
        // Every key defaults to "", so push data that was never stored shows as empty text rather
        // than null.
        dataList.setQuestion(pref.getString("question_text_push",""));
        dataList.setName(pref.getString("answer_user_name_push",""));
        dataList.setAnswer_id(pref.getString("answer_id_push", ""));
        dataList.set_id(pref.getString("u_id_push",""));
        dataList.setAnswer(new SpannableString(pref.getString("answer_text_push","")));
        dataList.setImage_url(pref.getString("answer_user_cover_push", ""));
        dataList.setQuestion_image_url(pref.getString("question_img_push", ""));
        dataList.setRegdate(pref.getString("regdate_push",""));

        profile_name.setText(dataList.getName());
        text_question.setText(dataList.getQuestion());
		answer_text.setText(dataList.getAnswer());
        // The TextWatcher is only added near the end of onCreate, so this setText does not update
        // the counter or button; the next two lines do that by hand. Example: a 30-character
        // answer shows 250.
        correct_edit.setText(dataList.getAnswer());
        edit_text = dataList.getAnswer();
        text_counter.setText(String.valueOf(280 - dataList.getAnswer().length()));
		send_message.setBackgroundResource(R.drawable.send_tbn_active);
		// With the "" default this check does not stop an empty date from reaching getconvertdate;
		// a ParseException only leaves regdate as the layout set it.
		if(dataList.getRegdate()!=null) {
			try {
				regdate.setText(SupportData.getconvertdate(dataList.getRegdate()));
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width_question = size.x;

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_loading)
				.showImageOnFail(R.drawable.image_loading)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();

		// The question image is loaded only for a real name: null, "" and the literal text "null"
		// all hide the view instead.
		if (dataList.getQuestion_image_url()!=null&& !dataList.getQuestion_image_url().equals("") &&
		!dataList.getQuestion_image_url().equals("null")) {
			imageLoader.displayImage(SupportData.MAIN_QUESTION_URL + dataList.getQuestion_image_url(),
					image_question, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							image_question.setVisibility(View.VISIBLE);
							// Keeps the aspect ratio: an 800×400 image gives ratio 2.0, so on a
							// 1080-pixel-wide screen it is scaled to 1080×540.
							ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
							double image_height = width_question / ratio;
							image_question.setImageBitmap(Bitmap.createScaledBitmap(loadedImage, width_question, (int) Math.round(image_height), false));
						}
					});
		} else {
			image_question.setVisibility(View.GONE);
		}

		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Captured here, before any click can set the listener to null.
		listener = correct_edit.getKeyListener();
		edit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edit_status = 0;
				// Brings back the last saved draft, or the original answer if Perfect or Skip was
				// never pressed while editing.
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
			public void onClick(View view) {
				edit_status = 0;
				// The user's draft is saved before the original answer is restored, unless Perfect
				// or Skip already made the field read-only. The Edit button puts it back.
				if (correct_edit.getKeyListener() != null)
					edit_text = SpannableString.valueOf(correct_edit.getText().toString());
				correct_edit.setText(dataList.getAnswer());
				edit_btn.setTextColor(getResources().getColor(R.color.gray));
				perfect_btn.setTextColor(getResources().getColor(R.color.purple));
				skip_btn.setTextColor(getResources().getColor(R.color.gray));
				correct_edit.setKeyListener(null);
				correct_edit.setTextColor(getResources().getColor(R.color.gray));
				perfect_img.setVisibility(View.VISIBLE);
				skip_img.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);

			}
		});

		skip_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same as Perfect except for edit_status 1 and the skip marker; the field again
				// ends up holding the original answer.
				edit_status = 1;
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

		report_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogView = inflater.inflate(R.layout.report_alert_dialog, null);
				// One-element arrays let the inner listeners change these values; pos_ starts at
				// 0, matching child 0 being checked just below.
				final int[] pos_ = new int[1];
				final String[] report_text = {""};
				final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.report_radiogroup);
				final EditText report_edittext = (EditText) dialogView.findViewById(R.id.report_other_edittext);
				send = (Button) dialogView.findViewById(R.id.send);
				Button cancel = (Button) dialogView.findViewById(R.id.cancel);
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CorrectionPush.this);
				final AlertDialog alertDialog = dialogBuilder.create();

				// The change listener is set only later, so checking child 0 here leaves pos_ at
				// its initial 0.
				RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
				rb.setChecked(true);

				alertDialog.setView(dialogView, 0, 0, 0, 0);
				// Tapping the free-text box checks child 2; that fires the change listener as
				// well, so it too sets pos_ to 2 and shows the keyboard.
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
					public void onClick(View view) {
						// Blocks a second tap while this one is handled; it is re-enabled only
						// when the chosen text is blank.
						send.setClickable(false);
						// For children 0 and 1 the report text is the radio button's label; only
						// child 2 uses what the user typed.
						if (pos_[0] == 2) {
							report_text[0] = report_edittext.getText().toString();
						} else {
							RadioButton rb = (RadioButton) radioGroup.getChildAt(pos_[0]);
							report_text[0] = (String) rb.getText();
						}
						if (report_text[0].trim().length() > 0) {
							// The report concerns the answer and its author, so correction_id is
							// sent empty.
							reportHistoryItem(dataList.getAnswer_id(), dataList.get_id(),
									report_text[0], "");
							alertDialog.dismiss();
						} else {
							send.setClickable(true);
							Toast.makeText(CorrectionPush.this, "Can't be empty", Toast.LENGTH_LONG).show();
						}
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
					}
				});

				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The checked button's position 1, 2 or 3 matches children 0, 1 and 2.
						// pos_ always holds the child index, and index 2 is the free-text option
						// that enables report_edittext.
						checkedId = group.indexOfChild(group.findViewById(checkedId)) + 1;
						// The free-text option makes the box focusable and asks for the keyboard;
						// the other two close the keyboard and switch the box to its disabled
						// style.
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
				// Each tap on report builds and shows a new dialog with pos_ reset to 0.
				alertDialog.show();

			}
		});

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);
				finish();
				overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
			}
		});

		// Unlike the question image, a literal "null" here is still treated as a name and
		// requested.
		if (dataList.getImage_url()!=null&& !dataList.getImage_url().equals("")) {
			imageLoader.loadImage(SupportData.MAIN_PROFILE_URL + dataList.getImage_url(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					profile_image.setImageBitmap(loadedImage);
				}
			});
		} else {
			profile_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_cover));
		}


		send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send_message.setClickable(false);
				sendData();
			}
		});

		correct_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The send button looks active whenever the field has any text, including text
				// over the 280 limit.
				if(correct_edit.getText().length()>0){
					send_message.setBackgroundResource(R.drawable.send_tbn_active);
				} else {
					send_message.setBackgroundResource(R.drawable.send_tbn);
				}

				// A fresh touch listener is set on each text change; only the last one set is in
				// use.
				correct_edit.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId() == R.id.correct_text) {
							// Stops the parent from taking the gesture while the finger is down,
							// so the field can scroll its own text; ACTION_UP gives scrolling
							// back.
							v.getParent().requestDisallowInterceptTouchEvent(true);
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
								case MotionEvent.ACTION_UP:
									v.getParent().requestDisallowInterceptTouchEvent(false);
									break;
							}
						}
						// Returning false lets the EditText still handle the touch, for cursor
						// placement and selection.
						return false;
					}
				});

				// Example: 300 characters give -20, which is shown, and the button stays clickable
				// because the text is not empty.
				counter=280-correct_edit.getText().length();
				if ((correct_edit.getText().length()>0) && (counter<=280)) {
					send_message.setBackgroundResource(R.drawable.send_tbn_active);
					send_message.setClickable(true);
				} else {
					send_message.setBackgroundResource(R.drawable.send_tbn);
					send_message.setClickable(false);
				}
				text_counter.setText(String.valueOf(counter));
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// Hides any keyboard opened when the activity starts.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);

	}

	/**
	 * Posts the field text as the correction; after Perfect or Skip the field holds the original
	 * answer, so that text is what gets sent, marked by edit_status.
	 */
	public void sendData() {
		// Whitespace-only text is refused, and the button disabled by the click handler is made
		// clickable again.
		if (!correct_edit.getText().toString().trim().equals("")) {
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			Charset chars = Charset.forName("UTF-8");
			try {
				reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
				reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
				reqEntity.addPart("answer_id", new StringBody(dataList.getAnswer_id(), chars));
				reqEntity.addPart("correct", new StringBody(correct_edit.getText().toString(), chars));
				// Sent as the text "0" or "1".
				reqEntity.addPart("edit_status", new StringBody(edit_status + "", chars));
				HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.ADD_CORRECT, reqEntity, context,false);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}  else {
			send_message.setClickable(true);
			Toast.makeText(getBaseContext(), getString(R.string.message_empty), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDataRequestComplete(JSONObject result) {
		try {
			// This handles replies to both the report request and the correction request, told
			// apart by "method". Both success paths send the "com.ralrelix.replyme.correct" broadcast
			// before closing.
			if (result != null && result.getString("result").equals("SUCCESS")) {
				// A report that the server did not mark "inserted" only shows a toast and keeps
				// the screen open.
				if(result.getString("method").equals("report")) {
					if(result.getString("insert").equals("inserted")) {
						Toast.makeText(CorrectionPush.this, "reported", Toast.LENGTH_LONG).show();
						Intent i = new Intent();
						i.setAction("com.ralrelix.replyme.correct");
						i.putExtra("answer_id", dataList.getAnswer_id());
						sendBroadcast(i);
						finish();
					} else {
						Toast.makeText(CorrectionPush.this, "Sorry, this user reporteed", Toast.LENGTH_LONG).show();
					}
				} else {

					Intent i = new Intent();
					i.setAction("com.ralrelix.replyme.correct");
					i.putExtra("answer_id", dataList.getAnswer_id());
					sendBroadcast(i);

					// The keyboard is hidden before finishing so it does not stay open over the
					// next screen.
					imm.hideSoftInputFromWindow(correct_edit.getWindowToken(), 0);
                    finish();
                    overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
                    Toast.makeText(getBaseContext(), getString(R.string.message_sent), Toast.LENGTH_LONG).show();
				}
			} else if (result != null) {
                Toast.makeText(getBaseContext(), result.getString("result"), Toast.LENGTH_LONG).show();
			}
			send_message.setClickable(true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void internetConnectionProblem(String contectFail) {
		// Also makes send_message clickable again so the user can retry after the dialog.
		SupportData.internetConnectionDialog(context);
		send_message.setClickable(true);
	}


	@Override
	public void onBackPressed(){
		// Plays the same closing animation as the back button and a successful send.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.sub_in, R.anim.sub_out);

	}

	@Override
	public void onStart() {
		// Runs on every start, including a return from the background, so each one counts as a
		// screen view.
		super.onStart();
		// Get tracker.
		Tracker t = ((GoogleAnalyticsSupport) getApplication()).getTracker(GoogleAnalyticsSupport.TrackerName.GLOBAL_TRACKER);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	}

    /**
     * Posts a report of the answer under the signed-in user's mid and authkey; the reply comes
     * back through onDataRequestComplete with method "report".
     */
    public void reportHistoryItem(String answer_id, String reported_mid, String reported_text, String correction_id) {
        // Same multipart form as sendData, with each field as a UTF-8 text part.
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("reported_mid", new StringBody(reported_mid, chars));
            reqEntity.addPart("answer_id", new StringBody(answer_id, chars));
            reqEntity.addPart("reported_text", new StringBody(reported_text, chars));
            reqEntity.addPart("correction_id", new StringBody(correction_id, chars));
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.REPORT_HISTORY, reqEntity, context, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


}
