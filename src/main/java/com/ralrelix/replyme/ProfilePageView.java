/*
 * Shows another user's profile. On creation it posts the signed-in member's mid and authkey, plus
 * the requested user_id, to the profile endpoint. The JSON answer arrives in
 * onDataRequestComplete, which fills the text views, builds imgList of photo URLs and stores
 * contact handles in dataListProfile. It then calls setData to reveal the matching contact icons
 * and attach copy-to-clipboard clicks. The permission flag is shared by the photo viewer and every
 * copy click, and isImage together with fr tells onBackPressed whether the image pager is covering
 * the screen.
 */
package com.ralrelix.replyme;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataListProfile;
import com.ralrelix.replyme.supports.ImagePagerFragment;
import com.ralrelix.replyme.supports.SupportData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestCompleted so the profile response is handled in onDataRequestComplete and
 * connection failures in internetConnectionProblem.
 */
public class ProfilePageView extends FragmentActivity implements
		RequestCompleted {

	ImageView image_profile, male_img, female_img;
	TextView view_name, date, images_counter_fr, native_lng, learning_lng,
			description, total_images, local_time;
	/**
	 * setData only ever makes these icons visible; it never hides one, so their starting
	 * visibility comes from the layout.
	 */
	ImageView whatsapp_app, line_app, messenger_app, viber_app, skype_app,
			wechat_app, katok_app;
	LinearLayout btn_back, local_time_ll;
	/**
	 * Holds the ImagePagerFragment shown over the whole screen; onBackPressed removes this same
	 * instance.
	 */
	Fragment fr;
	Context context;
	/**
	 * Display options shared by the cover image load, built once in onCreate.
	 */
	DisplayImageOptions options;
	SharedPreferences pref;
	Editor editor;
	/**
	 * Filled from the response before setData runs; the click listeners read its handles at click
	 * time.
	 */
	DataListProfile dataListProfile;
	/**
	 * One PopupWindow reused for every menu tap; showPopupWindow replaces its content each time.
	 */
	PopupWindow pw;
	RelativeLayout button_menu;
	/**
	 * Cover URL first (when present), then the extra image URLs in server order; passed to
	 * ImagePagerFragment as the list it pages through.
	 */
	ArrayList<String> imgList;
	String tag;
	/**
	 * One listener instance per activity, but the set of already-animated URIs it checks is static
	 * and shared.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first after super.onCreate;
		// Android rejects feature requests after content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_view_layout);
		context = this;
		// The same "prefs" file supplies mid and authkey to sendData.
		pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		editor = pref.edit();
		pw = new PopupWindow(getApplicationContext());

		// Rounded corners of radius 20, default_cover shown while loading, for an empty URI and on
		// failure; results cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_cover)
				.showImageForEmptyUri(R.drawable.default_cover)
				.showImageOnFail(R.drawable.default_cover).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
		dataListProfile = new DataListProfile();
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		button_menu = (RelativeLayout) findViewById(R.id.button_menu);
		image_profile = (ImageView) findViewById(R.id.image_profile);
		view_name = (TextView) findViewById(R.id.view_name);
		date = (TextView) findViewById(R.id.date);
		native_lng = (TextView) findViewById(R.id.native_lng);
		learning_lng = (TextView) findViewById(R.id.learning_lng);
		description = (TextView) findViewById(R.id.description);
		total_images = (TextView) findViewById(R.id.total_images);
		images_counter_fr = (TextView) findViewById(R.id.images_counter_fr);
		local_time = (TextView) findViewById(R.id.local_time);

		whatsapp_app = (ImageView) findViewById(R.id.whatsapp_app);
		line_app = (ImageView) findViewById(R.id.line_app);
		messenger_app = (ImageView) findViewById(R.id.messenger_app);
		viber_app = (ImageView) findViewById(R.id.viber_app);
		skype_app = (ImageView) findViewById(R.id.skype_app);
		wechat_app = (ImageView) findViewById(R.id.wechat_app);
		katok_app = (ImageView) findViewById(R.id.katok_app);
		male_img = (ImageView) findViewById(R.id.male_img);
		female_img = (ImageView) findViewById(R.id.female_img);
		local_time_ll = (LinearLayout) findViewById(R.id.local_time_ll);
		// The request is sent only for a non-null, non-empty user_id; otherwise the views keep
		// their layout defaults and nothing else fills them.
		if (getIntent().getStringExtra("user_id") != null && !getIntent().getStringExtra("user_id").equals("")) {
			sendData(getIntent().getStringExtra("user_id"));
		}
		// Access is granted only when this extra equals the literal "like_back_page"; without it,
		// the photo viewer and all copy clicks show permission_error instead.
		if (getIntent().getStringExtra("like_back_page") != null && getIntent().getStringExtra("like_back_page").equals("like_back_page")) {
			permission = true;
		}
		imgList = new ArrayList<String>();
		// The menu button appears when "from_main" is present with any value, even an empty one.
		if (getIntent().getStringExtra("from_main") != null) {
			button_menu.setVisibility(View.VISIBLE);
		} else {
			button_menu.setVisibility(View.GONE);
		}
		btn_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		button_menu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showPopupWindow(v);
			}
		});
		image_profile.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					isImage = true;
					// Looking the fragment up by its class-name tag reuses an instance still held
					// by the manager, so repeated taps do not stack new pagers.
					tag = ImagePagerFragment.class.getSimpleName();
					fr = getSupportFragmentManager().findFragmentByTag(
							tag);
					if (fr == null) {
						fr = new ImagePagerFragment(imgList, ProfilePageView.this);
						// Passes the activity's intent extras on as the fragment's arguments.
						fr.setArguments(getIntent().getExtras());
					}
					// Replacing android.R.id.content covers the whole activity layout; nothing is
					// added to the back stack, so onBackPressed undoes this by hand using isImage.
					getSupportFragmentManager().beginTransaction()
							.replace(android.R.id.content, fr, tag).commit();
				}
			}
		});
	}

	/**
	 * Builds a browser-compatible multipart form of three UTF-8 text parts; missing preference
	 * values are sent as empty strings. Nothing is returned here; the reply reaches
	 * onDataRequestComplete or internetConnectionProblem.
	 */
	public void sendData(String user_id) {
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		Charset chars = Charset.forName("UTF-8");
		try {
			reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""),
					chars));
			reqEntity.addPart("authkey",
					new StringBody(pref.getString("authkey", ""), chars));
			reqEntity.addPart("user_id", new StringBody(user_id, chars));
			HttpDataRequest.httpPostRequest(SupportData.MAIN_URL
					+ SupportData.GET_PROFILE_INFO, reqEntity, context, false);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "data" field carries the profile object as a string and is parsed a second time, while
	 * "images" sits at the top level of result. Any missing key throws JSONException, which is
	 * printed and skips every later step; for example, a missing "whatsapp" leaves all contact
	 * icons hidden and the cover image unloaded.
	 */
	public void onDataRequestComplete(JSONObject result) {
		try {
			JSONObject jsonObject = new JSONObject(result.getString("data"));
			view_name.setText(jsonObject.getString("name"));

			description.setText(jsonObject.getString("description"));

			// Maps a language code to a localized label; a code outside ko, en, chn, ja, ru and
			// other leaves the view's existing text unchanged.
			if (jsonObject.getString("native_lng").equals("ko")) {
				native_lng.setText(getResources().getString(R.string.korean));
			} else if (jsonObject.getString("native_lng").equals("en")) {
				native_lng.setText(getResources().getString(R.string.english));
			} else if (jsonObject.getString("native_lng").equals("chn")) {
				native_lng.setText(getResources().getString(R.string.chenese));
			} else if (jsonObject.getString("native_lng").equals("ja")) {
				native_lng.setText(getResources().getString(R.string.japanese));
			} else if (jsonObject.getString("native_lng").equals("ru")) {
				native_lng.setText(getResources().getString(R.string.russian));
			} else if (jsonObject.getString("native_lng").equals("other")) {
				native_lng.setText(getResources()
						.getString(R.string.other_lng));
			}
			// Same mapping as above, applied to the learning language.
			if (jsonObject.getString("learning_lng").equals("ko")) {
				learning_lng
						.setText(getResources().getString(R.string.korean));
			} else if (jsonObject.getString("learning_lng").equals("en")) {
				learning_lng.setText(getResources().getString(
						R.string.english));
			} else if (jsonObject.getString("learning_lng").equals("chn")) {
				learning_lng.setText(getResources()
						.getString(R.string.chenese));
			} else if (jsonObject.getString("learning_lng").equals("ja")) {
				learning_lng.setText(getResources().getString(
						R.string.japanese));
			} else if (jsonObject.getString("learning_lng").equals("ru")) {
				learning_lng.setText(getResources().getString(
						R.string.russian));
			} else if (jsonObject.getString("learning_lng").equals("other")) {
				learning_lng.setText(getResources().getString(
						R.string.other_lng));
			}

			// Adding the cover first makes it page 0 in the image pager.
			if (!jsonObject.isNull("cover_img")) {
				imgList.add(SupportData.MAIN_PROFILE_URL + jsonObject.getString("cover_img"));
			}
			// The local-time row appears unless timezone is null, empty or exactly "GMT". The
			// clock is formatted once here and never updated; for "Asia/Seoul" it shows that
			// zone's current HH:mm, such as 14:05. An unknown ID makes TimeZone.getTimeZone fall
			// back to GMT.
			if (!jsonObject.isNull("timezone") && !jsonObject.getString("timezone").equals("") && !jsonObject.getString("timezone").equals("GMT")) {
				local_time_ll.setVisibility(View.VISIBLE);
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(TimeZone.getTimeZone(jsonObject.getString("timezone")));
				local_time.setText(sdf.format(date));
			}
			// Each entry's "name" is appended to the MORE_PROFILE_IMAGES base, after the cover
			// URL.
			if (!result.isNull("images")) {
				JSONArray jsonArray = new JSONArray(result.getString("images"));
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject image = jsonArray.getJSONObject(i);
					imgList.add(SupportData.MORE_PROFILE_IMAGES + image.getString("name"));
				}
			}
			// The counter is forced to "0" only for an empty list; otherwise its text is left to
			// other code.
			if (imgList.size() == 0) {
				images_counter_fr.setText("0");
			}
			// Counts the cover too: a cover plus three images shows "4".
			total_images.setText(String.valueOf(imgList.size()));
			dataListProfile.setWhatsapp(jsonObject.getString("whatsapp"));
			dataListProfile.setLine_chat(jsonObject.getString("line"));
			dataListProfile.setF_messenger(jsonObject.getString("messenger"));
			dataListProfile.setViber(jsonObject.getString("viber"));
			dataListProfile.setSkype(jsonObject.getString("skype"));
			dataListProfile.setWechat(jsonObject.getString("wechat"));
			dataListProfile.setKatok(jsonObject.getString("katok"));
			// Only the exact strings "Female" and "Male" reveal an icon; any other value, or null,
			// shows neither.
			if (!jsonObject.isNull("gender") && jsonObject.getString("gender").equals("Female")) {
				female_img.setVisibility(View.VISIBLE);
			} else if (!jsonObject.isNull("gender") && jsonObject.getString("gender").equals("Male")) {
				male_img.setVisibility(View.VISIBLE);
			}
			// Runs after all seven handles are stored, because setData decides visibility from
			// them.
			setData(dataListProfile);
			// Loads the cover through the shared options and listener, so the fade animation plays
			// only on this URI's first successful load.
			ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + jsonObject.getString("cover_img"), image_profile, options, animateFirstListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each handle that is a non-empty string reveals its icon. Every icon, shown or not, gets a
	 * listener that checks permission at click time and then puts that handle on the clipboard.
	 */
	public void setData(final DataListProfile dataListProfile) {
		if (!dataListProfile.getWhatsapp().equals("")) {
			whatsapp_app.setVisibility(View.VISIBLE);
		}
		if (!dataListProfile.getLine_chat().equals("")) {
			line_app.setVisibility(View.VISIBLE);
		}
		if (!dataListProfile.getF_messenger().equals("")) {
			messenger_app.setVisibility(View.VISIBLE);
		}
		if (!dataListProfile.getViber().equals("")) {
			viber_app.setVisibility(View.VISIBLE);
		}
		if (!dataListProfile.getSkype().equals("")) {
			skype_app.setVisibility(View.VISIBLE);
		}
		if (!dataListProfile.getWechat().equals("")) {
			wechat_app.setVisibility(View.VISIBLE);
		}
		if (!dataListProfile.getKatok().equals("")) {
			katok_app.setVisibility(View.VISIBLE);
		}

		whatsapp_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					// Setting the primary clip replaces whatever the clipboard held before; the
					// "copied" toast confirms it.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getWhatsapp());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
		line_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getLine_chat());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
		messenger_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getF_messenger());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
		viber_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getViber());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
		skype_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getSkype());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
		wechat_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getWechat());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
		katok_app.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (permission == false) {
					Toast.makeText(getBaseContext(), getString(R.string.permission_error), Toast.LENGTH_LONG).show();

				} else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("RempyMe",
							dataListProfile.getKatok());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * The static synchronized list persists for the whole process and is shared by every activity
	 * instance. A URI fades in over 500 ms on its first completed load only; later loads of the
	 * same URI, for example from the memory cache, appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
									  Bitmap loadedImage) {
			// A null bitmap means nothing was decoded, so the URI is not recorded and can still
			// animate on a later successful load.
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
	 * Connection failures are ignored; the screen keeps its layout defaults and no retry is made.
	 */
	public void internetConnectionProblem(String conectFail) {
	}

	/**
	 * Inflates a fresh menu_layout on every call and shows it directly below the tapped view with
	 * no offset.
	 */
	void showPopupWindow(View view) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.menu_layout, null, false);
		pw.setTouchable(true);
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		// Touches that are not ACTION_OUTSIDE return false and go on to the popup's own views.
		pw.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE reaches this interceptor because outside touches were enabled
				// above; returning true consumes the touch that dismisses the popup.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pw.dismiss();
					
					return true;
				}
				return false;
			}
		});
		pw.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		pw.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// A transparent background keeps the popup looking like its content only, with no default
		// frame.
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		pw.setContentView(popupView);
		pw.showAsDropDown(view, 0, 0);
	}

	/**
	 * While the image pager is showing, back removes it and keeps the profile open; otherwise the
	 * activity finishes. Both paths use the sub_in/sub_out transition.
	 */
	@Override
	public void onBackPressed() {
		if (isImage == true) {
			isImage = false;
			getSupportFragmentManager().beginTransaction()
					.remove(fr).commit();
			overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
		} else {
			finish();
			overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
		}
	}
	/**
	 * Set only when the profile image tap opens the pager, and cleared by the first back press.
	 */
	boolean isImage = false;
	/**
	 * Starts false and is set only in onCreate from the "like_back_page" extra; it gates the pager
	 * and every copy click.
	 */
	boolean permission = false;
}
