/*
 * Runs a profile-editing screen that loads the member's extra images and the language list from
 * the server, lets the user change name, gender, languages, description, alert setting, profile
 * picture and extra images, and then posts the changes. Every server reply reaches
 * onDataRequestComplete, which tells replies apart by their "result" and "method" fields and
 * drives two chains: an images reply triggers the languages request, and an "UPLOADED" reply to
 * the image upload triggers the profile post. Shared prefs hold the stored profile and credentials
 * that each request reads. The image lists shared with the grid adapter track which server images
 * to delete and which local files to upload. A "setProfile" success writes the reply into prefs
 * and closes the screen.
 */
package com.ralrelix.replyme.left_menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.DataListImages;
import com.ralrelix.replyme.supports.GoogleAnalyticsSupport;
import com.ralrelix.replyme.supports.ImageFragment;
import com.ralrelix.replyme.supports.ImagePagerFragment;
import com.ralrelix.replyme.supports.SupportData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestCompleted, and each request below passes this activity as its context; replies
 * and connection failures are handled by the two callback methods.
 */
public class ProfileSettings extends FragmentActivity implements RequestCompleted {

	Context context;
	EditText description, name;
	Spinner gender, native_lng, learning_lng;
	ImageButton save_button;
	LinearLayout back_btn;
	ImageView profile_image,added_image;
	ImageView imageView;
	Uri imguri;
	Bitmap imgProf;
	/**
	 * Set only when a cropped picture arrives in onActivityResult, and read by sendData to decide
	 * whether to attach the profile picture.
	 */
	boolean isChangedImg = false;
	RadioGroup alarm_group;
	GridView gridView;
	RadioButton alarm_off,alarm_for_time,alarm_on;
	String[] gender_arr;
	/**
	 * Gallery pick request code; the crop step uses 2 and the multi-photo picker uses 3, both
	 * matched in onActivityResult.
	 */
	protected static final int REQ_CODE_PICK_PICTURE = 0;
	private DisplayImageOptions options;
	String alarm_setting = "3";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	ArrayAdapter adapter_learning, adapter_native, adapter_gender;
	ArrayList<String> languageArray;
	ArrayList<String> newImagesArray;
	/**
	 * Server ids of grid images the user removed; deleteImages sends them on save.
	 */
	ArrayList<String> deletedImagesArray;
	ArrayList<DataList> languageList;
	/**
	 * Everything the grid shows: server images, which have an id, followed by pending local picks,
	 * which have none.
	 */
	ArrayList<DataListImages> imgArray;
	/**
	 * Server images still kept; the multi-photo result rebuilds imgArray from this list so earlier
	 * server images survive a new pick.
	 */
	ArrayList<DataListImages> imgArray_old;
	private ImageLoader imageLoader;
	String tag;
	String time_locale;
	private ImageAdapter imageAdapter;
	Fragment fr;
	/**
	 * True while a full-size image fragment covers the screen, so Back removes that fragment
	 * instead of closing the activity.
	 */
	boolean isImage = false;
	/**
	 * Spinner positions kept in sync by the item listeners and read by sendData to choose the
	 * values it posts.
	 */
	int native_selected = 0, learning_selected = 0, pos_gender = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_settings);

		context = this;
		// The "prefs" store supplies mid, authkey and token for every request, along with the
		// saved profile values shown in this form.
		pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		editor = pref.edit();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// Both language spinner adapters share languageArray, which stays empty until the
		// languages reply fills it.
		languageArray = new ArrayList<String>();
		languageList = new ArrayList<DataList>();

		// The cover drawable stands in while loading, for an empty URI and on failure; images are
		// cached in memory and on disk and drawn with rounded corners of radius 20.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_cover)
				.showImageForEmptyUri(R.drawable.default_cover)
				.showImageOnFail(R.drawable.default_cover).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		gender_arr = getResources().getStringArray(R.array.gender_array);

		gender = (Spinner) findViewById(R.id.gender);
		native_lng = (Spinner) findViewById(R.id.native_lng);
		learning_lng = (Spinner) findViewById(R.id.learning_lng);
		save_button = (ImageButton) findViewById(R.id.button_save);
		back_btn = (LinearLayout) findViewById(R.id.btn_back);
		profile_image = (ImageView) findViewById(R.id.profile_image);
		added_image = (ImageView) findViewById(R.id.added_image);
		alarm_group = (RadioGroup) findViewById(R.id.alarm_group);
		gridView = (GridView) findViewById(R.id.gridview);
		name = (EditText) findViewById(R.id.edit_name);
		description =	(EditText) findViewById(R.id.edit_more_app);
		alarm_off = (RadioButton) findViewById(R.id.alarm_off);
		alarm_for_time = (RadioButton) findViewById(R.id.alarm_for_time);
		alarm_on = (RadioButton) findViewById(R.id.alarm_on);
		
		// Compares the stored gender with each entry; the last equal entry's index is used, and
		// with no match the first entry stays selected.
		for(int j = 0; j < gender_arr.length; j++){
			if(gender_arr[j].equals(pref.getString("gender", ""))){
				pos_gender = j;
			}
		}

		adapter_learning = new ArrayAdapter(context,
				R.layout.spinner_row, languageArray);
		adapter_native = new ArrayAdapter(context,
				R.layout.spinner_row, languageArray);
		adapter_gender = new ArrayAdapter(context,
				R.layout.spinner_row, gender_arr);

		native_lng.setAdapter(adapter_native);
		learning_lng.setAdapter(adapter_learning);
		gender.setAdapter(adapter_gender);

		gender.setSelection(pos_gender);
		name.setText(pref.getString("name", ""));
		description.setText(pref.getString("description", ""));

		// The three selection listeners keep only the indexes; the actual values are looked up
		// when sendData builds the request.
		gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int i,
					long l) {
				pos_gender = i;
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {

			}
		});

		native_lng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int i,
					long l) {
				native_selected = i;
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {
			}
		});

		learning_lng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int i,
					long l) {
				learning_selected = i;
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {

			}
		});

		save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clickable again on any reply but "UPLOADED", or on a connection failure.
				save_button.setClickable(false);
				
				// The delete request is posted without waiting for its reply, and the rest of the
				// save is started right away.
				if (deletedImagesArray.size() > 0) {
					deleteImages();
				}
				
				// With pending picks, the profile post waits for the "UPLOADED" reply to the
				// upload, which calls sendData; otherwise the profile is posted at once.
				if(newImagesArray.size() > 0){
                	sendImages();
                }else{
                	sendData();
                }
			}
		});

		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
			}
		});

		// The cached picture is the file sendData writes after a crop, so a picture saved earlier
		// reappears here; without the file the add-picture drawable is shown.
		File profImg = new File("/sdcard/android/data/com.ralrelix.replyme/member/"
				+ "SelMemberImg");

		if (profImg.exists()) {
			Bitmap myBitmap = BitmapFactory
					.decodeFile(profImg.getAbsolutePath());
			profile_image.setImageBitmap(SupportData.getRoundedCornerBitmap(
					myBitmap, 500));
		} else {
			profile_image.setImageResource(R.drawable.add_pic);
		}

		// The zone ID, such as "Asia/Seoul", is sent as time_locale with each profile post.
		time_locale = TimeZone.getDefault().getID();
               
		// Starts the chain pick (code 0), then crop (code 2), which ends with imgProf set.
		profile_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("vnd.android.cursor.dir/image");
				i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, REQ_CODE_PICK_PICTURE);
			}
		});

		// Registered before the initial setChecked calls below, so the stored alarm status also
		// sets alarm_setting on load. The value sent is the checked button's status code: off "2",
		// for-time "1", on "0".
		alarm_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				alarm_setting = checkedId == R.id.alarm_off ? "2" : checkedId == R.id.alarm_for_time ? "1" : "0";
			}
		});
		
		added_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With four or more grid images the picker is refused; with three or fewer it
				// opens, receives the current pending picks and the grid count, and answers under
				// request code 3.
				if(imgArray.size() > 3){
					Toast.makeText(getBaseContext(), getString(R.string.max_img_count), Toast.LENGTH_LONG).show();
				}else{
					Intent intent = new Intent(ProfileSettings.this,
							MultiPhotoSelectActivity.class);
					intent.putStringArrayListExtra("array", newImagesArray);
					intent.putExtra("count", imgArray.size());
					startActivityForResult(intent, 3);
				}
			}
		});
		
		// Stored status "2" checks off and "1" checks for-time; any other value checks on. A
		// missing value reads as "1".
		if(pref.getString("alarm_status", "1").equals("2")){
			alarm_off.setChecked(true);
		}else if(pref.getString("alarm_status", "1").equals("1")){
			alarm_for_time.setChecked(true);
		}else{
			alarm_on.setChecked(true);
		}
		
		// Created before getImages so the grid adapter and the reply handler have lists to fill;
		// the adapter reads imgArray directly.
		imgArray = new ArrayList<DataListImages>();
		imgArray_old = new ArrayList<DataListImages>();
		newImagesArray = new ArrayList<String>();
		deletedImagesArray = new ArrayList<String>();
		imageAdapter = new ImageAdapter(this, imgArray);
		gridView.setAdapter(imageAdapter);
		// Starts the load chain: images first, then the languages request, which is sent from the
		// images reply.
		getImages();
	}

	/**
	 * Posts the whole form with the stored mid and authkey. On a "setProfile" success the prefs
	 * are rewritten from the reply and the screen closes.
	 */
	public void sendData() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);        
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("name", new StringBody(name.getText().toString(), chars));
            // Sends the displayed gender text itself, which is the same text the stored gender is
            // matched against on load.
            reqEntity.addPart("gender", new StringBody(gender_arr[pos_gender], chars));
            // Indexes languageList by spinner position; until the language reply has filled the
            // list, the stored codes are sent.
            reqEntity.addPart("learning_lng", new StringBody(languageList.isEmpty() ? pref.getString("learning_lng", "") : languageList.get(learning_selected).getCode(), chars));
            reqEntity.addPart("native_lng", new StringBody(languageList.isEmpty() ? pref.getString("native_lng", "") : languageList.get(native_selected).getCode(), chars));
            reqEntity.addPart("alarm_status", new StringBody(alarm_setting, chars));
            reqEntity.addPart("time_locale", new StringBody(time_locale, chars));
            reqEntity.addPart("description", new StringBody(description.getText().toString(), chars));
            
            // The cropped bitmap is first saved to the cached picture path, so the file that is
            // uploaded is also the one shown on the next load. If the file is absent after saving,
            // no picture parts are added.
            if(isChangedImg){
            	SupportData.saveToSdBitmap(imgProf, "/sdcard/android/data/com.ralrelix.replyme/member/", "SelMemberImg");
            	File myFile = new File("/sdcard/android/data/com.ralrelix.replyme/member/" + "SelMemberImg");
                if(myFile.exists()){
	            	FileBody fileBody = new FileBody(myFile);
	            	reqEntity.addPart("isFile", new StringBody("file"));
	            	reqEntity.addPart("file", fileBody);
                }
            }
            
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.SET_PROFILE_DATA, reqEntity, context, false);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }
	
	/**
	 * Asks for the member's extra images; the reply, with method "images", fills the grid.
	 */
	public void getImages() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);        
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_IMAGES, reqEntity, context, false);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

	/**
	 * Builds one comma list of removed server ids that starts with "0"; for example, ids "12" and
	 * "15" give "0,12,15".
	 */
	public void deleteImages() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);        
        Charset chars = Charset.forName("UTF-8");
        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));

            String ids = "0";
            for(int i = 0; i < deletedImagesArray.size(); i++){
            	ids += "," + deletedImagesArray.get(i);
			}
            
            reqEntity.addPart("images", new StringBody(ids, chars));
            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.DELETE_IMAGES, reqEntity, context, false);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }
	
	/**
	 * Uploads each pending pick still on disk, re-encoded as JPEG at quality 50. Parts are named
	 * by list index, so a missing file leaves a gap, e.g. file_0 then file_2.
	 */
	public void sendImages() {
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		Charset chars = Charset.forName("UTF-8");
		try {
			reqEntity.addPart("mid",
					new StringBody(pref.getString("mid", ""), chars));

			for(int i = 0; i < newImagesArray.size(); i++){
				// entries carry a "file://" prefix for the image loader
				String path = newImagesArray.get(i).replaceFirst("^file://", "");
				File myFile = new File(path);
				if(myFile.exists()){
					Bitmap bm = BitmapFactory.decodeFile(path);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					byte[] data = bos.toByteArray();
					
					ByteArrayBody fileBody = new ByteArrayBody(data, "imageProf.png");
	                reqEntity.addPart("file_" + i, fileBody);
				}
			}

			HttpDataRequest.httpPostRequest(SupportData.MAIN_URL
					+ SupportData.ADD_MORE_IMAGES, reqEntity, context, true);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * A SUCCESS reply is dispatched on "method"; "UPLOADED" continues the save through sendData; a
	 * null result or any other status re-enables saving and shows an error. A JSONException is
	 * only printed, and the rest of the handling is skipped.
	 */
	@Override
	public void onDataRequestComplete(JSONObject result) {

		try {
			if (result != null && result.getString("result").equals("SUCCESS")) {
				save_button.setClickable(true);
				// Copies the reply into prefs; each field is read with getString, so a missing one
				// throws before the commit, while "images" is stored only when present and not
				// null.
				if(result.getString("method").equals("setProfile")){
					editor.putString("mid", result.getString("mid"));
					editor.putString("authkey", result.getString("authkey"));
					editor.putString("name", result.getString("name"));
					editor.putString("birthday", result.getString("birthday"));
					editor.putString("cover_img", result.getString("cover_img"));
					editor.putString("native_lng", result.getString("native_lng"));
					editor.putString("learning_lng", result.getString("learning_lng"));
					editor.putString("status", result.getString("status"));
					editor.putString("token", result.getString("token"));
					editor.putString("gender", result.getString("gender"));
					editor.putString("device_id", result.getString("device_id"));
					editor.putString("alarm_status", result.getString("alarm_status"));
					editor.putString("questions", result.getString("question"));
					editor.putString("description", result.getString("description"));
					editor.putString("alarm_status", result.getString("alarm_status"));
					editor.putString("learning_language", result.getString("language"));
					if(!result.isNull("images")){
						editor.putString("images", result.getString("images"));
					}
					editor.commit();
					
					// The profileChanged broadcast carrying the question is sent only when the
					// reply's question is non-empty.
					if(!result.getString("question").equals("")){
						Intent i = new Intent();
			            i.putExtra("question", result.getString("question"));
			            i.setAction("com.ralrelix.replyme.profileChanged");
			            sendBroadcast(i);
					}
					
					// Hides the keyboard opened by the name field before the activity finishes.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
					
					finish();
					overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
				}else if(result.getString("method").equals("images")){
					// Each server image gets its id and a name prefixed with the images base URL,
					// and goes into both lists: imgArray for the grid and imgArray_old for later
					// rebuilds.
					JSONArray jsonArray = new JSONArray(result.getString("images"));
					for(int i = 0; i < jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						DataListImages dataListImages = new DataListImages();
						dataListImages.setId(jsonObject.getString("id"));
						dataListImages.setName(SupportData.MORE_PROFILE_IMAGES + jsonObject.getString("name"));
						imgArray_old.add(dataListImages);
						imgArray.add(dataListImages);
					}

					imageAdapter.notifyDataSetChanged();
					// Languages are requested only after the images reply, so any images failure
					// also leaves the spinners empty.
					getLanguages();
		    	}else if(result.getString("method").equals("languages")){
					// languageList and languageArray grow in step, so a spinner position indexes
					// the matching code in languageList.
					JSONArray jsonArray = new JSONArray(result.getString("data"));

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						DataList dataList = new DataList();
						dataList.set_id(jsonObject.getString("id"));
						dataList.setName(jsonObject.getString("language"));
						dataList.setCode(jsonObject.getString("code"));
						languageList.add(dataList);
						languageArray.add(jsonObject.getString("language"));
					}

					// The last language whose code equals the stored code wins; with no match the
					// index keeps its previous value, which is 0 at first.
					for (int i = 0; i < languageList.size(); i++) {
						if (languageList.get(i).getCode().equals(pref.getString("native_lng"
								, ""))) {
							native_selected = i;
						}
					}

					for (int i = 0; i < languageList.size(); i++) {
						if (languageList.get(i).getCode().equals(pref.getString("learning_lng"
								, ""))) {
							learning_selected = i;
						}
					}
					
					// Selecting the stored languages means a save without changes sends the same
					// codes back.
					native_lng.setSelection(native_selected);
					learning_lng.setSelection(learning_selected);

					adapter_learning.notifyDataSetChanged();
					adapter_native.notifyDataSetChanged();
		    	}
			}else if (result != null && result.getString("result").equals("UPLOADED")) {
				sendData();
			}else{
				save_button.setClickable(true);
				Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other requests, this one sends the account value from getAccounEmail as mid and
	 * the stored token instead of authkey; the reply arrives with method "languages".
	 */
	public void getLanguages(){
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		Charset chars = Charset.forName("UTF-8");
		try {
			reqEntity.addPart("mid",
					new StringBody(SupportData
							.getAccounEmail(context), chars));
			reqEntity.addPart("token",
					new StringBody(pref.getString("token", ""), chars));

			HttpDataRequest.httpPostRequest(SupportData.MAIN_URL
					+ SupportData.GET_LANGUAGES, reqEntity, context, true);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Re-enables saving so the user can retry, and shows a dialog that cannot be cancelled; its
	 * only button just dismisses it.
	 */
	@Override
	public void internetConnectionProblem(String conectFail) {
		save_button.setClickable(true);
		new AlertDialog.Builder(this)
				.setTitle("Oops")
				.setMessage(conectFail)
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.close_app),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();

							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Acts only on RESULT_OK with a data intent; a cancelled pick, crop or selection changes
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (requestCode == REQ_CODE_PICK_PICTURE) {
					imguri = data.getData();
					// performCrop turns the picked URI into a crop intent; when it returns null,
					// the device is told that cropping is unavailable and no picture is set.
					Intent pic_ = SupportData.performCrop(imguri);
					if (pic_ != null) {
						startActivityForResult(pic_, 2);
					} else {
						String errorMessage = "This device doesn't support the crop action!";
						Toast toast = Toast.makeText(this, errorMessage,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (requestCode == 2) {
					// The crop result is a bitmap in the "data" extra. If it is null, the old
					// picture and isChangedImg stay as they were.
					imgProf = data.getExtras().getParcelable("data");
					if (imgProf != null) {
						profile_image.setImageBitmap(SupportData
								.getRoundedCornerBitmap(imgProf, 500));
						isChangedImg = true;
					}
				} else if (requestCode == 3) {
					// The picker was given the current pending picks and returns the full set, so
					// both lists are rebuilt from the kept server images plus the returned paths
					// rather than appended to. The disk cache is cleared before the grid reloads.
					newImagesArray.clear();
	        		imgArray.clear();
	        		
	        		imageLoader.clearDiscCache();
    				imageLoader.getDiscCache().clear();

	        		if(imgArray_old.size() > 0){
		    			for(int j = 0; j < imgArray_old.size(); j++){
		    				imgArray.add(imgArray_old.get(j));
		    			}
		    		}
	        		
					if (data.getStringArrayListExtra("array") != null && data.getStringArrayListExtra("array").size() > 0) {
						for (int i = 0; i < data.getStringArrayListExtra(
								"array").size(); i++) {
							DataListImages dataListImages = new DataListImages();
							dataListImages.setName("file://" + data.getStringArrayListExtra("array").get(i));
							imgArray.add(dataListImages);
							newImagesArray.add("file://" + data.getStringArrayListExtra("array").get(i));
						}
					}
					
					imageAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Sends one screen-view hit on the app's global tracker each time the activity starts.
		Tracker t = ((GoogleAnalyticsSupport) getApplication()).getTracker(GoogleAnalyticsSupport.TrackerName.GLOBAL_TRACKER);

	    t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onStop() {
		// Stops pending image loads when the activity is no longer visible.
		imageLoader.stop();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// With a full-size image showing, Back removes that fragment and keeps the form open.
		if(isImage){
			isImage = false;
			imageLoader.getInstance().stop();
			getSupportFragmentManager().beginTransaction().remove(fr).commit();
			overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
		}else{
			finish();
			overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
		}
	}
	
	/**
	 * Grid adapter over the shared imgArray; its delete buttons edit imgArray, imgArray_old,
	 * newImagesArray and deletedImagesArray together.
	 */
	public class ImageAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<DataListImages> mList;
		LayoutInflater mInflater;
		SparseBooleanArray mSparseBooleanArray;
		ImageView imageView_choosed;
		
		public ImageAdapter(Context context, ArrayList<DataListImages> imageList) {
			// Reference to context
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mSparseBooleanArray = new SparseBooleanArray();
			mList = new ArrayList<DataListImages>();
			this.mList = imageList;
		}

		@Override
		public int getCount() {
			// Counts the outer imgArray, which is the same list that was passed in as imageList.
			return imgArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.image_gallery_item_prof, null);
			}
			ImageView delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
			imageView_choosed = (ImageView) convertView.findViewById(R.id.imageView1);
			imageLoader.displayImage(imgArray.get(position).getName(), imageView_choosed, options, new ImageLoadingListener() {
                 public void onLoadingStarted(String imageUri, View view) {
                	 
                 }
                 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                	 
                 }
                 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                	 ((ImageView) view).setImageBitmap(loadedImage);
                 }
                 public void onLoadingCancelled(String imageUri, View view) {
                	 
                 }
             });
			
			imageView_choosed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Marks the fragment as shown so onBackPressed removes it. A fragment already
                	// registered under the tag is reused; otherwise a new one is built for this
                	// item's URI.
                	isImage = true;
                	
                	tag = ImagePagerFragment.class.getSimpleName();
    				fr = getSupportFragmentManager().findFragmentByTag(tag);
    				if(fr == null){
    					fr = new ImageFragment(imgArray.get(position).getName(), ProfileSettings.this, fr);
    					fr.setArguments(getIntent().getExtras());
    				}
    				ProfileSettings.this.getSupportFragmentManager()
    					.beginTransaction()
    					.replace(android.R.id.content, fr, tag)
    					.commit();
                }
            });
			
			delete_btn.setTag(position);
			// The position is captured when the cell is bound; notifyDataSetChanged rebinds every
			// cell, so the positions match the list again after each removal.
			delete_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Only server images carry an id, so only they are queued for server deletion;
                	// a pending pick is simply dropped.
                	if(imgArray.get(position).getId() != null){
    					deletedImagesArray.add(imgArray.get(position).getId());
    				}
                	
                	// Removes the first pending upload whose URI equals this item's name, so a
                	// deleted pick is not uploaded.
                	if(newImagesArray.size() > 0){
                		for(int i = 0; i < newImagesArray.size(); i++){
        					if(newImagesArray.get(i).equals(imgArray.get(position).getName())){
        						newImagesArray.remove(i);
        						break;
        					}
        				}
                	}
                		
    					// Dropping the image from imgArray_old stops a later picker result from
    					// bringing a deleted server image back into the grid.
    					for(int i = 0; i < imgArray_old.size(); i++){
        					if(imgArray_old.get(i).getName().equals(imgArray.get(position).getName())){
        						imgArray_old.remove(i);
        						break;
        					}
        				}

                	imgArray.remove(position);
                	imageAdapter.notifyDataSetChanged();
                }
            });
			
			return convertView;
		}
	}
}
