/*
 * Starts the app by obtaining a GCM registration id, then posting a version check and routing on
 * the reply. The id comes from a preferences file tied to the app's version code; if none is found
 * there it is fetched on a background thread. The check posts the account email, the id, the
 * device id and the time zone, and the reply is handled in onDataRequestComplete. An outdated
 * install opens the store page. An "update" reply saves the profile to "prefs" and opens
 * MainActivity, and any other reply clears "prefs" and opens language choice. Failures show a
 * dialog offering retry or close.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.SupportData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.TimeZone;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScreen extends Activity implements RequestCompleted {

	/**
	 * Key in the GCM preferences for the version code that the stored registration id belongs to;
	 * getRegistrationId ignores the id when this differs from the installed version code.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	Context context;
	/**
	 * The "prefs" file holding the user profile; editor is its single editor, reused for every
	 * write in this class.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	/**
	 * Created in setRegistrationID, or lazily inside the background task if still null there.
	 */
	private GoogleCloudMessaging _gcm;

	public static final String EXTRA_MESSAGE = "message";
	// GCM sender id, also used as the preferences key for the registration id
	public static final String PROPERTY_REG_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Request code given to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Request code for the system add-account screen, matched in onActivityResult.
	 */
	private static final int ADD_ACCOUNT_REQUEST = 9001;
	/**
	 * Written on the background thread by register and read afterwards on the UI thread; stays
	 * null if Play services were unavailable, and is "" when no valid cached id exists.
	 */
	private String _regId;
	String[] array_lngs;

	/**
	 * Time zone id of the device, sent as the time_locale field.
	 */
	String time_locale;
	/**
	 * Raw "questions" string from the reply, handed to MainActivity as the "question" extra.
	 */
	String questions;

	int learning_lng_pos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main_screen);

		context = this;

		pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		editor = pref.edit();

		array_lngs = getResources().getStringArray(R.array.array_lng_abr);
		time_locale = TimeZone.getDefault().getID();
		// Starts a network registration only when no valid cached id is found.
		setRegistrationID();

	}

	/**
	 * Builds a multipart form of five UTF-8 text fields and posts it to the version-check
	 * endpoint.
	 */
	public void sendData() {

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		Charset chars = Charset.forName("UTF-8");
		try {
			reqEntity.addPart("version", new StringBody(SupportData
					.getAppVersion(context), chars));
			reqEntity.addPart("mid", new StringBody(SupportData
					.getAccounEmail(context), chars));
			reqEntity.addPart("token", new StringBody(_regId, chars));
			reqEntity.addPart("device_id", new StringBody(SupportData
					.getDeviceID(context), chars));
			reqEntity.addPart("time_locale", new StringBody(time_locale, chars));
			HttpDataRequest.httpPostRequest(SupportData.MAIN_URL
					+ SupportData.VERSION_CHECK, reqEntity, context, false);

		} catch (UnsupportedEncodingException e) {

			// On this exception nothing is posted and no dialog is shown.
			e.printStackTrace();
		}

	}

	/**
	 * Posts the account email, the stored authkey ("" if none saved) and the fixed product id
	 * "100points" to the add-points endpoint.
	 */
	public void sendData2() {

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		Charset chars = Charset.forName("UTF-8");
		try {

			reqEntity.addPart("mid", new StringBody(SupportData
					.getAccounEmail(context), chars));
			reqEntity.addPart("authkey", new StringBody(pref.getString(
					"authkey", ""), chars));
			reqEntity.addPart("product_id", new StringBody("100points", chars));
			HttpDataRequest.httpPostRequest(SupportData.MAIN_URL
					+ SupportData.ADD_POINTS, reqEntity, context, false);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	public void onDataRequestComplete(JSONObject response) {
		Intent intent;
		// A failed request or a malformed reply arrives as null: shown as a connection problem,
		// with its retry.
		if (response == null) {
			internetConnectionProblem(getString(R.string.internet_problems));
			return;
		}
		try {
			// A result other than SUCCESS, or an api other than checkVersion, just closes the
			// screen.
			if (response.getString("result").equals("SUCCESS")) {

				if (response.getString("api").equals("checkVersion")) {

					// Compared number by number, a missing one counting as 0: "1.2.3" is older than
					// "1.3", and "1.2" is the same as "1.2.0".
					String[] app_version = SupportData.getAppVersion(context).split("\\.");
					String[] last_ver = response.getString("version").split("\\.");
					int newer = 0;
					// Example: installed "1.2.3", server "1.3". At i=0 both parts are 1, so newer
					// stays 0; at i=1, 2 against 3 gives -1 and the loop stops, sending the user
					// to the store.
					for (int i = 0; newer == 0 && i < Math.max(app_version.length, last_ver.length); i++) {
						newer = Integer.compare(i < app_version.length ? Integer.valueOf(app_version[i]) : 0,
								i < last_ver.length ? Integer.valueOf(last_ver[i]) : 0);
					}

					// Zero or positive means the installed version equals or is ahead of the
					// server's.
					if (newer >= 0) {

						if (response.getString("method").equals("update")) {
							// Each getString throws JSONException when its key is missing, which
							// skips the commit below and closes the screen, so no partial profile
							// is saved.
							editor.putString("mid", response.getString("mid"));
							editor.putString("authkey", response
									.getString("authkey"));
							editor.putString("name", response.getString("name"));

							editor.putString("birthday", response
									.getString("birthday"));
							editor.putString("cover_img", response
									.getString("cover_img"));

							editor.putString("native_lng", response
									.getString("native_lng"));
							editor.putString("learning_lng", response
									.getString("learning_lng"));
							editor.putString("status", response
									.getString("status"));
							editor.putString("gender", response
									.getString("gender"));
							editor.putString("token", response
									.getString("token"));
							editor.putString("device_id", response
									.getString("device_id"));
							editor.putString("alarm_status", response
									.getString("alarm_status"));
							editor.putString("points", response
									.getString("points"));
							editor.putString("description", response
									.getString("description"));
							editor.putString("alarm_status", response
									.getString("alarm_status"));
							// The reply's "language" value is stored under a different key,
							// learning_language.
							editor.putString("learning_language", response
									.getString("language"));
							// isNull is true for an absent key or a JSON null, so these two
							// optional fields keep their previous stored values unless the reply
							// supplies them.
							if(!response.isNull("question_date")){
								editor.putString("question_date",response
									.getString("question_date"));
							}
							if(!response.isNull("images")){
								editor.putString("images",response
									.getString("images"));
							}
							// commit writes synchronously, so MainActivity reads the new profile.
							editor.commit();

							SupportData.deleteProfileImage();
							questions = response.getString("questions");
							intent = new Intent(this, MainActivity.class);
							intent.putExtra("question", questions);
							startActivity(intent);
							finish();
						} else {
							// SharedPreferences applies clear before the puts on commit, so only
							// the token survives in "prefs"; the GCM preferences file is separate
							// and untouched.
							editor.clear();
							editor.putString("token", _regId);
							editor.commit();
							intent = new Intent(this,
									LanguageChooseActivity.class);
							startActivity(intent);
							finish();
						}

					} else {
						// Installed version is outdated: open the store page
						final String appPackageName = getPackageName();

						// The market scheme needs a store app; without one
						// ActivityNotFoundException is thrown and the web page is opened instead.
						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri
											.parse("market://details?id="
													+ appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri
											.parse("http://play.google.com/store/apps/details?id="
													+ appPackageName)));
						}
						finish();
					}

				} else {
					finish();
				}
			} else {

				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}

	}

	public void internetConnectionProblem(String conectFail) {

		// Not cancelable, so the dialog stays until the user picks close or retry.
		new AlertDialog.Builder(this).setTitle("Oops").setMessage(conectFail)
				.setCancelable(false).setNegativeButton(
						getResources().getString(R.string.close_app),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								finish();
							}
						}).setPositiveButton(
						getResources().getString(R.string.retry_connect),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Retries a failed registration, else the whole version check with
								// the current _regId.
								if (_regId == null || _regId.equals("")) {
									registerInBackground();
								} else {
									sendData();
								}
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	private void setRegistrationID() {
		// When Play services are missing, _regId and _gcm stay null, and a retry later goes
		// through registerInBackground.
		if (checkPlayServices()) {
			_gcm = GoogleCloudMessaging.getInstance(this);
			_regId = getRegistrationId(context);

			if (_regId.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i("GCM_TAG", "No valid Google Play Services APK found.");
		}
	}

	private boolean checkPlayServices() {
		// Returns true only on SUCCESS; a recoverable error shows Google's fix-up dialog and
		// returns false, and any other error closes the screen.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		boolean available = false;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {

				finish();
			}

		} else {
			available = true;
		}
		return available;
	}

	/**
	 * Returns "" when no id is stored or when it was stored under another version code.
	 */
	private String getRegistrationId(Context context) {

		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GCM_TAG", "Registration not found.");
			return "";
		}

		// MIN_VALUE stands for "no version stored".
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GCM_TAG", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Uses the integer versionCode, unlike the dotted version string used in the server check.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * A file named after this class, kept apart from "prefs".
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(
				MainScreen.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * register blocks on the network, so it runs in doInBackground; onPostExecute then runs on the
	 * UI thread.
	 */
	private void registerInBackground() {

		System.out.println("registerInBackground");
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String msg;
				try {
					System.out.println("doInBackground ");
					if (_gcm == null) {
						_gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					// Registers with the sender id and returns the registration id.
					_regId = _gcm.register(PROPERTY_REG_ID);
					msg = "Device registered, registration ID=" + _regId;

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// After an IOException _regId still holds the empty value set earlier, so nothing
				// is sent and the error is shown with a retry; nor is anything sent on a device with
				// no account, which onResume sends to add one and onActivityResult sends on return.
				if (_regId != null && !_regId.equals("") && SupportData.getAccounEmail(context) != null) {
					sendData();
				} else if (_regId == null || _regId.equals("")) {
					internetConnectionProblem(msg);
				}
			}
		}.execute(null, null, null);
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on every return to the screen, so the add-account screen reopens
		// each time while no account exists.
		super.onResume();
		
		 if(SupportData.getAccounEmail(context)==null){
			 startActivityForResult( new Intent(Settings.ACTION_ADD_ACCOUNT), ADD_ACCOUNT_REQUEST );
		 }
	    	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from adding an account: a registration that ended without one sent no version
		// check, so it is sent now.
		if (requestCode == ADD_ACCOUNT_REQUEST && _regId != null && !_regId.equals("")
				&& SupportData.getAccounEmail(context) != null) {
			sendData();
		}
	}

	@Override
	public void onBackPressed() {
		// Closes this screen when the user presses back.
		finish();
	}
}
