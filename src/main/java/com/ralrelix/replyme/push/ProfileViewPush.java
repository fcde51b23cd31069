/*
 * Shows another user's profile, fetched from the server and filled into this screen's views.
 * onCreate reads the stored user_id and passes it to sendData, which posts it with the stored
 * credentials. The reply comes back through the RequestCompleted callback onDataRequestComplete,
 * which fills the name, description, language labels, local time and a list of image URLs. It then
 * hands the contact handles to setData, which shows an icon for each non-empty handle and makes a
 * tap copy that handle to the clipboard. The permission flag, set in onCreate from a preference,
 * blocks both the image viewer and the copy actions with a toast. isImage records when the image
 * pager fragment is on screen, so onBackPressed can remove it instead of closing the activity.
 */
package com.ralrelix.replyme.push;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.httpRequests.HttpDataRequest;
import com.ralrelix.replyme.httpRequests.RequestCompleted;
import com.ralrelix.replyme.supports.DataListProfile;
import com.ralrelix.replyme.supports.ImagePagerFragment;
import com.ralrelix.replyme.supports.SupportData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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

public class ProfileViewPush extends FragmentActivity implements RequestCompleted {
    Context context;
    LinearLayout btn_back;
    RelativeLayout button_menu;
    ImageView image_profile, whatsapp_app, line_app, messenger_app, viber_app, skype_app,
            wechat_app, katok_app;
    TextView view_name, date, native_lng, learning_lng, description, total_images, images_counter_fr,
            local_time;
    LinearLayout local_time_ll;
    /**
     * Image URLs: the cover first when present, then each extra image from the response. Its size
     * drives total_images, and the same list object is handed to ImagePagerFragment.
     */
    ArrayList<String> imgList;
    DataListProfile dataListProfile;
    /**
     * Shared with every profile image load here, so the fade-in plays only on a URI's first
     * successful display.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * True from the moment the image pager is shown until onBackPressed removes it; it picks which
     * branch onBackPressed takes.
     */
    boolean isImage = false;
    /**
     * Kept as fields so onBackPressed removes the same fragment instance that the image tap put on
     * screen.
     */
    Fragment fr;
    String tag;
    /**
     * True when the "like_back_page" preference holds exactly that string; it then blocks opening
     * the image viewer and copying contact handles.
     */
    boolean permission = false;
    DisplayImageOptions options;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * A single popup reused by every showPopupWindow call; each call swaps in a freshly inflated
     * content view.
     */
    PopupWindow pw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or Android throws once the content has
        // been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_view_layout);
        context = ProfileViewPush.this;
        // The same "prefs" file supplies the credentials used in sendData, the id of the profile
        // to show and the permission flag.
        pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();
        pw = new PopupWindow(getApplicationContext());
        // The loader is initialised before any displayImage call. The options built below are
        // passed with each such call.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));
        // Loading, an empty URI and a failure all show default_cover. RoundedBitmapDisplayer(20)
        // rounds the corners with a 20 px radius.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)
                .showImageForEmptyUri(R.drawable.default_cover)
                .showImageOnFail(R.drawable.default_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // Filled with the seven contact handles in onDataRequestComplete and then passed to
        // setData.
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
        whatsapp_app = (ImageView) findViewById(R.id.whatsapp_app);
        line_app = (ImageView) findViewById(R.id.line_app);
        messenger_app = (ImageView) findViewById(R.id.messenger_app);
        viber_app = (ImageView) findViewById(R.id.viber_app);
        skype_app = (ImageView) findViewById(R.id.skype_app);
        wechat_app = (ImageView) findViewById(R.id.wechat_app);
        katok_app = (ImageView) findViewById(R.id.katok_app);
        local_time_ll = (LinearLayout) findViewById(R.id.local_time_ll);
        local_time = (TextView) findViewById(R.id.local_time);

        // A request goes out only when a non-empty user_id is stored; otherwise nothing is
        // requested and the views keep their layout defaults.
        if (pref.getString("user_id", "") != null && !pref.getString("user_id", "").equals("")) {
            sendData(pref.getString("user_id", ""));
        }

        if (pref.getString("like_back_page", "") != null &&
                pref.getString("like_back_page", "").equals("like_back_page")) {
            permission = true;
        }

        // onDataRequestComplete appends to this list, so it must exist before that callback runs.
        imgList = new ArrayList<>();

        // Any non-null "from_main" extra shows the menu button; without it the button is removed
        // from the layout.
        if (getIntent().getStringExtra("from_main") != null) {
            button_menu.setVisibility(View.VISIBLE);
        } else {
            button_menu.setVisibility(View.GONE);
        }


        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });

        // The tap reuses a fragment already registered under the tag, or else creates one over
        // imgList with the intent extras as arguments. Replacing android.R.id.content lays it over
        // the whole screen. The transaction is not added to the back stack, which is why
        // onBackPressed removes it by hand.
        image_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    isImage = true;
                    tag = ImagePagerFragment.class.getSimpleName();
                    fr = getSupportFragmentManager().findFragmentByTag(tag);
                    if (fr == null) {
                        fr = new ImagePagerFragment(imgList, ProfileViewPush.this);
                        fr.setArguments(getIntent().getExtras());
                    }
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fr, tag).commit();
                }
            }
        });
    }

    /**
     * Builds a browser-compatible multipart form with three UTF-8 text parts: mid and authkey from
     * preferences, plus the given user id. It posts the form to MAIN_URL + GET_PROFILE_INFO and
     * passes this activity as the context argument.
     */
    public void sendData(String user_id) {

        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        Charset chars = Charset.forName("UTF-8");

        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            reqEntity.addPart("user_id", new StringBody(user_id, chars));

            HttpDataRequest.httpPostRequest(SupportData.MAIN_URL + SupportData.GET_PROFILE_INFO,
                    reqEntity, context, false);
        } catch (UnsupportedEncodingException e) {
            // The encoding exception is only logged, and the request is not sent.
            e.printStackTrace();
        }
    }


    /**
     * The "data" member is itself a JSON string and is parsed a second time, while "images" is
     * read from the top level of result. Any JSONException, such as from a missing key, skips
     * every step after it. For example, a missing "whatsapp" key means setData never runs and the
     * profile image is never requested.
     */
    @Override
    public void onDataRequestComplete(JSONObject result) {
        try {
            JSONObject jsonObject = new JSONObject(result.getString("data"));

            view_name.setText(jsonObject.getString("name"));
            description.setText(jsonObject.getString("description"));

            // Maps the codes ko, en, chn, ja, ru and other to string resources. Any other code
            // leaves the view's text as laid out. The learning language below follows the same
            // table.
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
                native_lng.setText(getResources().getString(R.string.other_lng));
            }

            if (jsonObject.getString("learning_lng").equals("ko")) {
                learning_lng.setText(getResources().getString(R.string.korean));
            } else if (jsonObject.getString("learning_lng").equals("en")) {
                learning_lng.setText(getResources().getString(R.string.english));
            } else if (jsonObject.getString("learning_lng").equals("chn")) {
                learning_lng.setText(getResources().getString(R.string.chenese));
            } else if (jsonObject.getString("learning_lng").equals("ja")) {
                learning_lng.setText(getResources().getString(R.string.japanese));
            } else if (jsonObject.getString("learning_lng").equals("ru")) {
                learning_lng.setText(getResources().getString(R.string.russian));
            } else if (jsonObject.getString("learning_lng").equals("other")) {
                learning_lng.setText(getResources().getString(R.string.other_lng));
            }

            // Added before the extra images so the cover sits at index 0 of the pager list.
            if (!jsonObject.isNull("cover_img")) {
                imgList.add(SupportData.MAIN_PROFILE_URL + jsonObject.getString("cover_img"));
            }

            // The local time row stays hidden when timezone is null, empty or "GMT". An
            // unrecognised ID makes TimeZone.getTimeZone fall back to GMT. The pattern uses HH, a
            // 24-hour clock, so 14:05 in that zone prints as 14:05 followed by the zone name.
            if (!jsonObject.isNull("timezone") && !jsonObject.getString("timezone").equals("") &&
                    !jsonObject.getString("timezone").equals("GMT")) {
                local_time_ll.setVisibility(View.VISIBLE);
                Date currentTime = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
                sdf.setTimeZone(TimeZone.getTimeZone(jsonObject.getString("timezone")));
                local_time.setText(sdf.format(currentTime));
            }

            // Each element's "name" is appended after MORE_PROFILE_IMAGES. For example, a cover
            // plus two images gives a size of 3, which total_images shows.
            if (!result.isNull("images")) {
                JSONArray jsonArray = new JSONArray(result.getString("images"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject image = jsonArray.getJSONObject(i);
                    imgList.add(SupportData.MORE_PROFILE_IMAGES + image.getString("name"));
                }
            }

            // The counter is set only when the list is empty; otherwise it keeps whatever value it
            // already has.
            if (imgList.size() == 0) {
                images_counter_fr.setText("0");
            }

            total_images.setText(String.valueOf(imgList.size()));

            // getString throws for any missing key, so all seven handles must be present before
            // setData is reached.
            dataListProfile.setWhatsapp(jsonObject.getString("whatsapp"));
            dataListProfile.setLine_chat(jsonObject.getString("line"));
            dataListProfile.setF_messenger(jsonObject.getString("messenger"));
            dataListProfile.setViber(jsonObject.getString("viber"));
            dataListProfile.setSkype(jsonObject.getString("skype"));
            dataListProfile.setWechat(jsonObject.getString("wechat"));
            dataListProfile.setKatok(jsonObject.getString("katok"));
            setData(dataListProfile);
            // The cover URL is built again from cover_img and loaded with the rounded options; the
            // listener adds the fade on its first display.
            ImageLoader.getInstance().displayImage(SupportData.MAIN_PROFILE_URL + jsonObject.getString("cover_img"),
                    image_profile, options, animateFirstListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connection failures are ignored, so the screen stays in its initial state.
     */
    @Override
    public void internetConnectionProblem(String conectFail) {

    }

    /**
     * Makes an icon visible only for a non-empty handle and never hides one, so icons for empty
     * handles keep their layout visibility. Each listener captures the final parameter and reads
     * the handle when the tap happens. getWhatsapp and the other getters must not return null, or
     * equals throws here.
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


        // When permission is set, only an error toast shows. Otherwise the handle goes to the
        // primary clipboard as a plain-text clip and a "copied" toast confirms it. The six
        // listeners below repeat this with their own handle.
        whatsapp_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getWhatsapp());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

        line_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getLine_chat());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

        messenger_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getF_messenger());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

        viber_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getViber());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

        skype_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getSkype());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

        wechat_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getWechat());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same copy-or-refuse pattern as the icons above, for the last handle.
        katok_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permission) {
                    Toast.makeText(getBaseContext(), getString(R.string.permission_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RempyMe", dataListProfile.getKatok());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getBaseContext(), getString(R.string.copied), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Static and synchronized, so the record of displayed URIs is shared by every instance and
     * across loader threads. A URI that has faded in once appears without animation on later
     * visits in the same process.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is skipped without recording the URI, so a later successful load of it
            // still fades in over 500 ms.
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
     * Touchable, focusable and outside-touchable let the popup take input and see touches beyond
     * its bounds. The interceptor dismisses it on ACTION_OUTSIDE and consumes that event. Width
     * and height wrap menu_layout, and the transparent background leaves only the menu's own
     * drawing visible.
     */
    void showPopupWindow(View view) {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.menu_layout, null, false);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });
        pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setContentView(popupView);
        // Anchored directly below the menu button with no offset.
        pw.showAsDropDown(view, 0, 0);
    }

    /**
     * While the image pager is showing, back removes that fragment and keeps the profile open.
     * Otherwise it closes the activity. Both paths apply the sub_in/sub_out transition.
     */
    @Override
    public void onBackPressed() {
        if (isImage) {
            isImage = false;
            getSupportFragmentManager().beginTransaction().remove(fr).commit();
            overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
        } else {
            finish();
            overridePendingTransition(R.anim.sub_in, R.anim.sub_out);
        }
    }
}
