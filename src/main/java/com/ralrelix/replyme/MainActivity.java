/*
 * Builds the app's main screen: a four-page ViewPager with tab buttons, a left drawer showing the
 * user's profile, points and app version, and a feedback button. At the end of onCreate it posts
 * the stored member id, auth key and last correction and answer ids to the corrections endpoint.
 * The JSON reply arrives in onDataRequestComplete, which fills the friend, question, correction,
 * history and request data and only then creates the TabsPagerAdapter, so the pager has no pages
 * until a successful reply. Tab taps and page swipes both go through setTabsImages to keep the
 * highlighted icon in step with the page. Shared preferences are the common store: values are read
 * from them, and the reply handler resets the ids to "0".
 */
package com.ralrelix.replyme;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.left_menu.ProfileSettings;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.GoogleAnalyticsSupport;
import com.ralrelix.replyme.supports.SupportData;
import com.ralrelix.replyme.tabs_fragments.TabsPagerAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the HTTP reply through RequestCompleted and also implements ActionBar.TabListener,
 * where only onTabSelected does any work.
 */
public class MainActivity extends FragmentActivity implements RequestCompleted, ActionBar.TabListener {
    //This is our viewPager
    private ViewPager viewPager;
    /**
     * Holds the left menu, which is opened by the left_menu button and reported to the drawer
     * toggle.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The two badges, correction_count and history_count, are images that are only shown or
     * hidden; the number of unread items is not displayed.
     */
    ImageView feedback,main_tab,history_tab,correction_tab,left_menu,main_tab_line,history_tab_line,correction_tab_line,correction_count,friends_tab,friends_tab_line,history_count;
    ImageView profile_image;
    TextView profile_learning_lng, points,name_profile,version_text;
    LinearLayout ll_profile;
    //Adapter for the tab pages
    private TabsPagerAdapter mAdapter;
    /**
     * Last scroll state passed to onPageScrollStateChanged, using the ViewPager constants 0 idle,
     * 1 dragging and 2 settling.
     */
    int pos_change = 0;
    SharedPreferences pref;
    /**
     * Edits made through this shared editor are written only when commit is called in
     * onDataRequestComplete.
     */
    SharedPreferences.Editor editor;
    File profImg;
    /**
     * Used as a scratch holder by the question loop in onDataRequestComplete; the friends loop
     * declares a local of the same name that hides it.
     */
    DataList dataList;
    /**
     * Rebuilt on each successful reply: arrayListMain holds the questions from the launching
     * intent and arrayListFriends holds the friends from the reply.
     */
    ArrayList<DataList> arrayListMain,arrayListFriends;
    /**
     * Starts with the random_text string and then lists friend names in reply order, so the friend
     * at index i of arrayListFriends sits at index i + 1 here.
     */
    ArrayList<String> arrayNameFriends;
    DisplayImageOptions options;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    NoticeEventReceiver noticeEventReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws a runtime
        // exception.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        setTheme(R.style.CustomActionBarThemeWhite);
        //Initialization
        pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        noticeEventReceiver= new NoticeEventReceiver();
        // Each broadcast with this action makes the receiver reload the points text from
        // preferences, so the new points must be saved before the broadcast is sent.
        registerReceiver(noticeEventReceiver, new IntentFilter("com.ralrelix.replyme.main"));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ll_profile = (LinearLayout)findViewById(R.id.profile_settings);
        name_profile = (TextView)findViewById(R.id.profile_name);
        version_text = (TextView)findViewById(R.id.version_text);

        points = (TextView)findViewById(R.id.points);
        profile_learning_lng = (TextView)findViewById(R.id.profile_learning_lng);
        profile_image = (ImageView)findViewById(R.id.profile_image);

        main_tab = (ImageView)findViewById(R.id.main_tab);
        history_tab = (ImageView)findViewById(R.id.history_tab);
        correction_tab = (ImageView)findViewById(R.id.correction_tab);
        friends_tab = (ImageView)findViewById(R.id.friends_tab);
        feedback = (ImageView)findViewById(R.id.feedback);
        left_menu = (ImageView)findViewById(R.id.left_menu);

        main_tab_line = (ImageView)findViewById(R.id.main_tab_line);
        history_tab_line = (ImageView)findViewById(R.id.history_tab_line);
        correction_tab_line = (ImageView)findViewById(R.id.correction_tab_line);
        friends_tab_line = (ImageView)findViewById(R.id.friends_tab_line);

        correction_count = (ImageView)findViewById(R.id.correction_count);
        history_count = (ImageView)findViewById(R.id.history_count);
        viewPager = (ViewPager) findViewById(R.id.content_frame);
        version_text.setText(SupportData.getAppVersion(this));
        // Shows the stored points, or "0" if none are saved.
        points.setText(pref.getString("points", "0"));

        // Display settings for the profile download: the loading drawable is used while loading,
        // for an empty URI and on failure, results are cached in memory and on disk, EXIF
        // orientation is applied, and corners are rounded by 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_loading)
                .showImageOnFail(R.drawable.image_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        // The loader is set up and the download started only when a cover image name is stored;
        // otherwise the picture comes from setProfileImage in onResume, using the saved file or
        // the default cover.
        if(pref.getString("cover_img", "")!=null && !pref.getString("cover_img", "").equals("")) {
            // Runs loader threads below normal priority, keeps one size of each image in memory,
            // names disk-cache files by MD5 and runs the newest queued task first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .writeDebugLogs()
                    .build();
            // Initialize ImageLoader with configuration.
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
            // The full URL is MAIN_PROFILE_URL with the stored cover_img file name appended.
            imageLoader.displayImage( SupportData.MAIN_PROFILE_URL + pref.getString("cover_img", ""), profile_image , options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Saves the download under the same path that setProfileImage reads, then
                    // calls it, so the picture is redrawn by getRoundedCornerBitmap instead of by
                    // the loader's displayer.
                    SupportData.saveToSdBitmap(loadedImage, "/sdcard/android/data/com.ralrelix.replyme/member/", "SelMemberImg");
                    setProfileImage();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI hands the feedback form to whatever app handles web
                // links.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://goo.gl/forms/4E6J6wYGuJ")));
            }
        });

        ll_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After ProfileSettings closes, onResume reloads the name, learning language and
                // picture, so edits made there show up here.
                Intent intent = new Intent(MainActivity.this,ProfileSettings.class);
                startActivity(intent);
                // Must come right after startActivity for the custom enter and exit animations to
                // apply.
                overridePendingTransition(R.anim.main_in, R.anim.main_out);
            }
        });
        left_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        //On clicking a tab show its page and mark it selected
        main_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages are indexed 0 main, 1 history, 2 correction and 3 friends. onPageSelected
                // also calls setTabsImages when the page changes, but this direct call still
                // updates the icons when no change is reported, for example before the adapter is
                // set.
                viewPager.setCurrentItem(0);
                setTabsImages(0);
            }
        });
        history_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                setTabsImages(1);
            }
        });
        correction_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
                setTabsImages(2);
            }
        });
        friends_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3);
                setTabsImages(3);
            }
        });
        //Initilization
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {

            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                // Hides the soft keyboard once the drawer is fully open so it does not cover the
                // menu.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }
        };
        // Without this registration the toggle would get no drawer callbacks and the keyboard
        // would not be hidden.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Handles swipes, which do not pass through the tab click listeners.
                setTabsImages(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (pos_change == 1) {

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Stores the new scroll state for onPageScrolled to check.
                pos_change = state;

            }
        });
        // Sent last so that every view the reply handler touches, such as the badges and
        // viewPager, is already bound.
        sendDataHistory();
    }
    /**
     * Sends a multipart form with four UTF-8 text parts: mid and authkey default to an empty
     * string, and the two ids default to "0". The activity is passed as the RequestCompleted
     * callback for the reply.
     */
    public void sendDataHistory(){

        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");
        try
        {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid",""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey",""), chars));
            reqEntity.addPart("corrections_id", new StringBody(pref.getString("corrections_id","0"), chars));
            reqEntity.addPart("answers_id", new StringBody(pref.getString("answers_id","0"), chars));
            HttpDataRequest.httpPostRequest( SupportData.MAIN_URL +  SupportData.GET_CORRECTIONS,  reqEntity, this, false);

        } catch (UnsupportedEncodingException e)
        {
            // StringBody declares this exception for the charset; if it occurs, the error is only
            // printed and no request is sent.
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; a receiver still registered when the activity is
        // destroyed is reported by Android as leaked.
        if(noticeEventReceiver != null)
            unregisterReceiver(noticeEventReceiver);
    }
    @Override
    public void onDataRequestComplete(JSONObject result){
        try {
            if(result!=null && result.getString("result").equals("SUCCESS")) {
                // Any of these arrays that is absent from the reply stays null and is passed to
                // the adapter as null.
                JSONArray jsonArrayCorrections = null, jsonArrayHistory= null, jsonArrayLikes= null;
                arrayListMain= new ArrayList<DataList>();
                arrayListFriends = new ArrayList<DataList>();
                arrayNameFriends=new ArrayList<String>();
                arrayNameFriends.add(getResources().getString(R.string.random_text));
                // Both a JSON null and the literal text "null" are skipped. The value is read as a
                // string and parsed again, so a real array and a string holding an array both
                // work.
                if(!result.isNull("friends") && !result.getString("friends").equals("null") ){
                    JSONArray jsonArrayFriends = new JSONArray(result.getString("friends"));
                    for (int i = 0; i < jsonArrayFriends.length(); i++) {
                        // Each friend needs uid, name, cover_img, last_message, date, status and
                        // rid; if any key is missing, getString throws and the whole handler stops
                        // before the adapter is built.
                        JSONObject jsonObject = jsonArrayFriends.getJSONObject(i);
                        DataList dataList = new DataList();
                        dataList.set_id(jsonObject.getString("uid"));
                        dataList.setName(jsonObject.getString("name"));
                        dataList.setImage_url(jsonObject.getString("cover_img"));
                        dataList.setLast_message(jsonObject.getString("last_message"));
                        dataList.setRegdate(jsonObject.getString("date"));
                        dataList.setRoom_status(jsonObject.getString("status"));
                        dataList.setRoom_id(jsonObject.getString("rid"));
                        arrayNameFriends.add(jsonObject.getString("name"));
                        arrayListFriends.add(dataList);
                    }
                }
                // Counts corrections whose read_status is "0". For example, statuses "0", "1", "0"
                // give 2 and the badge is shown; an empty array gives 0 and hides it. If the key
                // is absent, the badge keeps its current visibility.
                if(!result.isNull("corrections") && !result.getString("corrections").equals("null") ){
                    jsonArrayCorrections = result.getJSONArray("corrections");
                    int correction_count_value = 0;
                    if(jsonArrayCorrections!=null) {
                        for (int i = 0; i < jsonArrayCorrections.length(); i++) {
                            JSONObject jsonObject = jsonArrayCorrections.getJSONObject(i);
                            if(!jsonObject.isNull("read_status") && jsonObject.getString("read_status").equals("0")){
                                correction_count_value++;
                            }
                        }
                    }
                    if(correction_count_value>0){
                        correction_count.setVisibility(View.VISIBLE);
                    }else{
                        correction_count.setVisibility(View.GONE);
                    }
                }
                if(!result.isNull("requests") && !result.getString("requests").equals("null")){
                    // Kept as raw JSON and passed to the adapter as jsonArrayLikes.
                    jsonArrayLikes = result.getJSONArray("requests");
                }
                if(!result.isNull("history") && !result.getString("history").equals("null")){
                    // Read status here sits inside each entry's "answer" object, and getJSONObject
                    // throws if an entry lacks it.
                    jsonArrayHistory = result.getJSONArray("history");
                    int history_count_value = 0;
                    if(jsonArrayHistory!=null){
                        for (int i = 0; i < jsonArrayHistory.length(); i++) {
                            JSONObject jsonObject = jsonArrayHistory.getJSONObject(i);
                            JSONObject jsonObjectData2 = jsonObject.getJSONObject("answer");
                            if (!jsonObjectData2.isNull("read_status") && jsonObjectData2.getString("read_status").equals("0")) {
                                history_count_value++;
                            }
                        }

                    }
                    if(history_count_value>0){
                        history_count.setVisibility(View.VISIBLE);
                    }else{
                        history_count.setVisibility(View.GONE);
                    }
                }

                if(getIntent()!=null){
                    // Questions come from the launching intent's "question" extra, a JSON array in
                    // text form. Parse errors are caught locally, so questions parsed before the
                    // bad item stay in arrayListMain and the reply handling goes on.
                    if(getIntent().getStringExtra("question")!=null && !getIntent().getStringExtra("question").equals("")) {
                        try {
                            JSONArray jsonData = new JSONArray(getIntent().getStringExtra("question"));
                            for (int i = 0; i < jsonData.length(); i++) {
                                JSONObject jsonObject = jsonData.getJSONObject(i);
                                // Assigns the dataList field rather than a local; each question
                                // gets a fresh object, marked as not translated.
                                dataList = new DataList();
                                dataList.set_id(jsonObject.getString("id"));
                                dataList.setLevel(jsonObject.getString("level"));
                                dataList.setQuestion(jsonObject.getString("learning"));
                                dataList.setQuestion_translate(jsonObject.getString("native"));
                                dataList.setImage_url(jsonObject.getString("question_img"));
                                dataList.setTranslated(false);
                                arrayListMain.add(dataList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Saves the server's request_time, or "0" when it is missing or empty.
                if(!result.isNull("request_time") && !result.getString("request_time").equals("")){
                    editor.putString("request_time", result.getString("request_time"));
                }else{
                    editor.putString("request_time", "0");
                }

                // Resets both ids so the next sendDataHistory posts "0" for them; commit writes
                // these and request_time before the adapter is built.
                editor.putString("corrections_id", "0");
                editor.putString("answers_id", "0");
                editor.commit();

                // A new adapter is made on every successful reply and receives the badge views
                // along with the parsed data.
                mAdapter = new TabsPagerAdapter(getSupportFragmentManager(),jsonArrayCorrections, jsonArrayHistory, arrayListMain, correction_count, history_count, jsonArrayLikes, arrayListFriends, arrayNameFriends);
                viewPager.setAdapter(mAdapter);

            }else{
                Toast.makeText(getBaseContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void internetConnectionProblem(String conectFail) {
        // Any connection failure reported by the request opens the shared connection dialog.
        SupportData.internetConnectionDialog(this);
    }
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }
    /**
     * Uses the tab's position as the pager page index.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        //on changing the tab make respective tab selected
        viewPager.setCurrentItem(tab.getPosition());
    }
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to be given configuration changes to resize its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so profile changes saved to preferences
        // elsewhere appear here.
        name_profile.setText(pref.getString("name", ""));
        profile_learning_lng.setText(pref.getString("learning_language",""));
        setProfileImage();

    }
    /**
     * Uses the saved member picture if the file exists, otherwise the default_cover drawable. Both
     * pass through SupportData.getRoundedCornerBitmap with the same value of 500, so they are
     * shaped the same way.
     */
    public void setProfileImage(){
        profImg = new File("/sdcard/android/data/com.ralrelix.replyme/member/SelMemberImg");
        if(profImg.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(profImg.getAbsolutePath());
            profile_image.setImageBitmap(SupportData.getRoundedCornerBitmap(myBitmap, 500));
        }else{
            Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
            profile_image.setImageBitmap(SupportData.getRoundedCornerBitmap(myBitmap, 500));
        }

    }
    /**
     * Gives exactly one tab its active icon and visible underline and resets the other three. For
     * example, 2 sets correction_tab_active and shows only correction_tab_line; a position outside
     * 0 to 3 changes nothing.
     */
    public void setTabsImages(int position){
        switch (position) {
            case 0:
                main_tab.setBackgroundResource(R.drawable.main_tab_active);
                history_tab.setBackgroundResource(R.drawable.history_tab);
                correction_tab.setBackgroundResource(R.drawable.correction_tab);
                friends_tab.setBackgroundResource(R.drawable.friends_icon_off);
                main_tab_line.setVisibility(View.VISIBLE);
                history_tab_line.setVisibility(View.INVISIBLE);
                correction_tab_line.setVisibility(View.INVISIBLE);
                friends_tab_line.setVisibility(View.INVISIBLE);
                break;
            case 1:
                main_tab.setBackgroundResource(R.drawable.main_tab);
                history_tab.setBackgroundResource(R.drawable.history_tab_active);
                correction_tab.setBackgroundResource(R.drawable.correction_tab);
                friends_tab.setBackgroundResource(R.drawable.friends_icon_off);
                main_tab_line.setVisibility(View.INVISIBLE);
                history_tab_line.setVisibility(View.VISIBLE);
                correction_tab_line.setVisibility(View.INVISIBLE);
                friends_tab_line.setVisibility(View.INVISIBLE);
                break;
            case 2:
                main_tab.setBackgroundResource(R.drawable.main_tab);
                history_tab.setBackgroundResource(R.drawable.history_tab);
                correction_tab.setBackgroundResource(R.drawable.correction_tab_active);
                friends_tab.setBackgroundResource(R.drawable.friends_icon_off);
                main_tab_line.setVisibility(View.INVISIBLE);
                history_tab_line.setVisibility(View.INVISIBLE);
                correction_tab_line.setVisibility(View.VISIBLE);
                friends_tab_line.setVisibility(View.INVISIBLE);
                break;
            case 3:
                main_tab.setBackgroundResource(R.drawable.main_tab);
                history_tab.setBackgroundResource(R.drawable.history_tab);
                correction_tab.setBackgroundResource(R.drawable.correction_tab);
                friends_tab.setBackgroundResource(R.drawable.friends_icon_on);
                main_tab_line.setVisibility(View.INVISIBLE);
                history_tab_line.setVisibility(View.INVISIBLE);
                correction_tab_line.setVisibility(View.INVISIBLE);
                friends_tab_line.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * A receiver registered without a handler runs on the main thread, so it may update the points
     * TextView directly.
     */
    private class NoticeEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            points.setText(pref.getString("points", "0"));
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // Get an analytics tracker to report the app view
        Tracker t = ((GoogleAnalyticsSupport) getApplication()).getTracker(
                GoogleAnalyticsSupport.TrackerName.GLOBAL_TRACKER);
        // Sends one app-view hit each time the activity starts, including each return from another
        // screen.
        t.send(new HitBuilders.AppViewBuilder().build());

    }

}
