/*
 * Shows the user's daily questions as horizontal pages, collects a typed answer of up to 140
 * characters for the visible one, and posts it to the server, optionally tagged with a friend
 * picked from a spinner. arrayList and list_item_position are the shared state: ll holds one
 * TextView page per question, ll_points one dot per question, and correct_text shows the draft
 * answer of the page at list_item_position, saved back into that question's message whenever the
 * page changes. Every server call goes through sendDataAsyncTask and requestToServer, and
 * onPostExecute picks its follow-up by the reply's "method" field. When no questions remain, a
 * countdown to the stored question_date runs and then asks for new questions, while
 * NoticeEventReceiver replaces the friends or the questions when another screen broadcasts them.
 */
package com.ralrelix.replyme.tabs_fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.supports.DataList;
import com.ralrelix.replyme.supports.SupportData;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

@SuppressLint("DefaultLocale")
public class MainFragment extends Fragment {
    View rootView;
    ScrollView scrollView;
    LinearLayout ll;
    RelativeLayout exception_ll;
    LinearLayout ll_points;
    TextView question_hours;
    RelativeLayout.LayoutParams layoutParams;
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    /**
     * arrayList holds the questions shown as pages; arrayListFriends is paired with
     * arrayNameFriends shifted by one, because name index 0 is the random choice and name index n
     * belongs to friend n-1.
     */
    ArrayList<DataList> arrayList, arrayListFriends;
    MyAdapter myAdapter;
    NoticeEventReceiver noticeEventReceiver;
    RelativeLayout language_error;
    EditText correct_text;
    TextView text_counter;
    HorizontalScrollView hsl;
    Button next_question_button, send_message;
    InputMethodManager imm;
    /**
     * firstPos is the raw X of the last ACTION_DOWN on the pager, used to tell swipe direction on
     * ACTION_UP; list_item_position is the index of the visible question, and every page, dot,
     * image and send action reads it, so it must stay below arrayList.size() whenever the list is
     * not empty.
     */
    int firstPos = 0, list_item_position = 0;
    ImageView question_hours_img, image_question;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    /**
     * scrollWidth is the pixel width of one question page and also the scroll step between pages;
     * counter is the number of characters left of 140; width_question is the full screen width
     * that question images are scaled to.
     */
    int scrollWidth = 0, lineCounter, counter = 140, width_question;
    Spinner my_list;
    double ratio = 0;
    /**
     * Spinner position of the chosen recipient; 0 means the random entry and sends no friend id,
     * while n greater than 0 maps to arrayListFriends.get(n - 1).
     */
    int friend_selected = 0;
    MyCountDownTimer myCountDownTimer;
    /**
     * finallyTimer is the milliseconds left until the stored question_date, computed from
     * curMillis when the question list is empty.
     */
    long curMillis, finallyTimer;
    ArrayList<String> arrayNameFriends;

    /**
     * Shared listener that fades friend avatars in only the first time each URL is shown.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Starts with empty friend lists and a null question list, so onCreateView skips setList and
     * the send button only shows an error toast.
     */
    public MainFragment() {
        this.arrayListFriends = new ArrayList<>();
        this.arrayNameFriends = new ArrayList<>();
    }

    @SuppressLint("ValidFragment")
	public MainFragment(ArrayList<DataList> arrayList, ArrayList<DataList> arrayListFriends, ArrayList<String> arrayNameFriends) {
        this.arrayList = arrayList;
        this.arrayListFriends = arrayListFriends;
        this.arrayNameFriends = arrayNameFriends;
    }

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view, registers the broadcast receiver, sets up image loading, derives the
        // page width from the screen, builds the pages if questions exist, and wires the spinner,
        // the text watcher, the swipe handler and both buttons.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        next_question_button = (Button) rootView.findViewById(R.id.next_question);
        send_message = (Button) rootView.findViewById(R.id.send_message);
        correct_text = (EditText) rootView.findViewById(R.id.correct_text);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        my_list = (Spinner) rootView.findViewById(R.id.my_list);
        ll = (LinearLayout) rootView.findViewById(R.id.horizontalbar);
        exception_ll = (RelativeLayout) rootView.findViewById(R.id.exception_ll);
        language_error = (RelativeLayout) rootView.findViewById(R.id.language_error);
        ll_points = (LinearLayout) rootView.findViewById(R.id.ll_points);
        text_counter = (TextView) rootView.findViewById(R.id.text_counter);
        hsl = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollView);
        image_question = (ImageView) rootView.findViewById(R.id.image_question);
        question_hours_img = (ImageView) rootView.findViewById(R.id.question_hours_img);
        question_hours = (TextView) rootView.findViewById(R.id.question_hours);

        // Scroll view layout parameters are kept in a field.
        layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();

        pref = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = pref.edit();

        // Registered once per fragment, not per view: the friends tab and the profile settings
        // send this while the view may be gone. Unregistered in onDestroy.
        if (noticeEventReceiver == null) {
            noticeEventReceiver = new NoticeEventReceiver();
            IntentFilter intentFilterMain = new IntentFilter("com.ralrelix.replyme.profileChanged");
            getActivity().registerReceiver(noticeEventReceiver, intentFilterMain);
        }

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // LIFO processing makes the most recently requested image load first, which suits paging
        // where only the current question's image matters.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // The same drawable stands for loading, an empty URI and a failed load; corners are
        // rounded with a radius of 20.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading)
                .showImageForEmptyUri(R.drawable.image_loading).showImageOnFail(R.drawable.image_loading)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20)).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        lineCounter = 1;

        // 110 dp converted to pixels is taken off the screen width to get one page width; for
        // example a 1080 px screen at density 3 gives 330 px and pages of 750 px, so page 2 starts
        // at scroll X 1500.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());

        width_question = size.x;
        scrollWidth = (int) (width - px);

        // Without questions the pager stays as laid out in XML until a broadcast or a server reply
        // fills arrayList and calls setList.
        if (arrayList != null) {
            setList();
        }

        // The spinner is backed directly by arrayNameFriends, whose first entry is expected to be
        // the random choice.
        if (arrayNameFriends != null) {
            myAdapter = new MyAdapter(getActivity(), R.layout.friends_list_item, arrayNameFriends);
            my_list.setAdapter(myAdapter);
        }

        my_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the index is kept; sendData turns it into a friend id at send time.
                friend_selected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        correct_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is clickable and shown active only while the answer field holds
                // text.
                if (correct_text.getText().length() > 0) {
                    send_message.setClickable(true);
                    send_message.setBackgroundResource(R.drawable.send_tbn_active);
                } else {
                    send_message.setClickable(false);
                    send_message.setBackgroundResource(R.drawable.send_tbn);
                }
                // While a finger is on the answer field, the parent is told not to intercept
                // touches, so dragging inside a multi-line answer scrolls the field instead of the
                // surrounding views; lifting the finger hands control back. Returning false keeps
                // the field's own touch handling.
                correct_text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v.getId() == R.id.correct_text) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        return false;
                    }
                });

                // Characters left of the 140 limit, shown next to the field; for example 25 typed
                // characters display 115.
                counter = 140 - correct_text.getText().length();

                // Since counter is 140 minus the length, this condition turns on the length alone
                // and ends in the same button state as the check above.
                if (correct_text.getText().length() > 0 && counter <= 140) {
                    send_message.setBackgroundResource(R.drawable.send_tbn_active);
                    send_message.setClickable(true);
                } else {
                    send_message.setBackgroundResource(R.drawable.send_tbn);
                    send_message.setClickable(false);
                }

                text_counter.setText(String.valueOf(counter));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A swipe is judged only from the raw X at press and release: finishing left of the start
        // moves to the next question, otherwise to the previous one, so a tap with no movement
        // also goes back one page when possible. Returning false lets the HorizontalScrollView
        // scroll the finger's drag itself before the posted scroll snaps it to a page.
        hsl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        firstPos = (int) event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (firstPos > event.getRawX()) {
                            // Right to left<-
                            if (arrayList != null && list_item_position < arrayList.size() - 1) {
                                // The dot of the page being left is fetched before the index
                                // changes, so it can be switched back to the plain dot.
                                final ImageView image_prev = (ImageView) ll_points.getChildAt(list_item_position);

                                // The draft typed for the page being left is stored in its
                                // question, so it comes back when the user returns.
                                arrayList.get(list_item_position).setMessage(correct_text.getText().toString());

                                list_item_position = list_item_position + 1;

                                // The image stays hidden for a question without an image URL and
                                // until a loaded image has been scaled.
                                image_question.setVisibility(View.GONE);

                                // An image is requested only when the URL is not null, not empty
                                // and not the literal text null.
                                if (arrayList.get(list_item_position).getImage_url() != null
                                        && !arrayList.get(list_item_position).getImage_url().equals("")
                                        && !arrayList.get(list_item_position).getImage_url().equals("null")) {
                                    imageLoader.displayImage(SupportData.MAIN_QUESTION_URL
                                            + arrayList.get(list_item_position).getImage_url(), image_question,
                                            options, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view,
                                                                              Bitmap loadedImage) {
                                                    // The image is scaled to screen width keeping its
                                                    // aspect ratio; an 800 by 400 image gives ratio 2,
                                                    // so on a 1080 px screen it becomes 1080 by 540.
                                                    ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
                                                    double height = width_question / ratio;
                                                    image_question.setImageBitmap(Bitmap.createScaledBitmap(loadedImage,
                                                            width_question, (int) Math.round(height), false));
                                                    image_question.setVisibility(View.VISIBLE);
                                                }
                                            });
                                }

                                // After the index moves, this is the dot of the page being
                                // entered.
                                final ImageView image = (ImageView) ll_points.getChildAt(list_item_position);

                                image_prev.setImageResource(R.drawable.dot);

                                image.setImageResource(R.drawable.dot_active);

                                // Posting to the view's queue runs the draft restore and the snap
                                // scroll after the current touch event has been handled.
                                hsl.post(new Runnable() {
                                    public void run() {
                                        if (arrayList.get(list_item_position).getMessage() != null) {
                                            correct_text.setText(arrayList.get(list_item_position).getMessage());
                                        } else {
                                            correct_text.setText("");
                                        }
                                        // Page n starts at n times the page width, matching the
                                        // fixed width given to each page in setList.
                                        hsl.smoothScrollTo(scrollWidth * (list_item_position), 0);
                                    }
                                });
                            }
                        } else {
                            // <-Left to right
                            if (list_item_position >= 1) {
                                final ImageView image_prev = (ImageView) ll_points.getChildAt(list_item_position);

                                arrayList.get(list_item_position).setMessage(correct_text.getText().toString());

                                list_item_position = list_item_position - 1;

                                image_question.setVisibility(View.GONE);

                                // Same image rule as the forward branch: skipped for a null, empty
                                // or literal null URL.
                                if (arrayList.get(list_item_position).getImage_url() != null
                                        && !arrayList.get(list_item_position).getImage_url().equals("")
                                        && !arrayList.get(list_item_position).getImage_url().equals("null")) {
                                    imageLoader.displayImage(SupportData.MAIN_QUESTION_URL
                                            + arrayList.get(list_item_position).getImage_url(), image_question,
                                            options, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view,
                                                                              Bitmap loadedImage) {
                                                    // Same scaling as the forward branch: screen width,
                                                    // height from the image's aspect ratio.
                                                    ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
                                                    double height = width_question / ratio;
                                                    image_question.setImageBitmap(Bitmap.createScaledBitmap(loadedImage,
                                                            width_question, (int) Math.round(height), false));
                                                    image_question.setVisibility(View.VISIBLE);
                                                }
                                            });
                                }

                                final ImageView image = (ImageView) ll_points.getChildAt(list_item_position);

                                image_prev.setImageResource(R.drawable.dot);

                                image.setImageResource(R.drawable.dot_active);

                                // Same deferred restore of the draft and snap to page start as the
                                // forward branch.
                                hsl.post(new Runnable() {
                                    public void run() {
                                        if (arrayList.get(list_item_position).getMessage() != null) {
                                            correct_text.setText(arrayList.get(list_item_position).getMessage());
                                        } else {
                                            correct_text.setText("");
                                        }
                                        hsl.smoothScrollTo(scrollWidth * (list_item_position), 0);
                                    }
                                });
                            }
                        }

                        break;
                }
                return false;
            }
        });

        // Despite the button's name, this toggles the current page between the question and its
        // translation, tracked by the question's translated flag.
        next_question_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayList != null && arrayList.size() > 0) {
                    // Page TextViews are added in list order, so the child at the current index is
                    // the visible question.
                    final TextView text_ = (TextView) ll.getChildAt(list_item_position);

                    if (arrayList.get(list_item_position).isTranslated()) {
                        arrayList.get(list_item_position).setTranslated(false);
                        text_.setText(arrayList.get(list_item_position).getQuestion());
                    } else {
                        arrayList.get(list_item_position).setTranslated(true);
                        // For a native language stored as other, an error string is shown instead
                        // of the translation, though the flag still flips so the next press
                        // restores the question.
                        if (pref.getString("native_lng", "").equals("other")) {
                            text_.setText(getResources().getString(R.string.translate_error));
                        } else {
                            text_.setText(arrayList.get(list_item_position).getQuestion_translate());
                        }
                    }
                }
            }
        });

        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled straight away to stop repeated sends; it is enabled again when the
                // server replies or when no connection is found.
                send_message.setClickable(false);
                imm.hideSoftInputFromWindow(correct_text.getWindowToken(), 0);
                // With no questions loaded there is nothing to answer, so only an error toast is
                // shown.
                if (arrayList != null && arrayList.size() > 0) {
                    sendData();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unknown_error_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
        }
    }

    /**
     * Rebuilds the pager and dots from arrayList, opening on list_item_position, or shows the
     * waiting state when the list is empty. It needs a non-null arrayList and, when that is not
     * empty, an index within it. The answer field is cleared, but drafts saved in the questions
     * stay there.
     */
    public void setList() {
        correct_text.setText("");
        ll.removeAllViews();
        ll_points.removeAllViews();

        // With questions present the pager is shown and both empty-state panels are hidden.
        if (arrayList.size() > 0) {
            scrollView.setVisibility(View.VISIBLE);
            exception_ll.setVisibility(View.GONE);
            language_error.setVisibility(View.GONE);
            image_question.setVisibility(View.GONE);

            // Only the opening page's image is loaded here; the others load when the user pages to
            // them.
            if (arrayList.get(list_item_position).getImage_url() != null
                    && !arrayList.get(list_item_position).getImage_url().equals("")
                    && !arrayList.get(list_item_position).getImage_url().equals("null")) {
                imageLoader.displayImage(
                        SupportData.MAIN_QUESTION_URL + arrayList.get(list_item_position).getImage_url(),
                        image_question, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Same width-fitted scaling as in the swipe handler.
                                ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
                                double height = width_question / ratio;
                                image_question.setImageBitmap(Bitmap.createScaledBitmap(loadedImage, width_question,
                                        (int) Math.round(height), false));
                                image_question.setVisibility(View.VISIBLE);
                            }
                        });
            }

            // One page per question, each exactly scrollWidth wide, so page i starts at
            // scrollWidth times i.
            for (int i = 0; i < arrayList.size(); i++) {
                TextView textView = new TextView(getActivity());
                textView.setTextSize(16);
                textView.setTextColor(Color.GRAY);
                textView.setTag(i);
                textView.setGravity(Gravity.CENTER);
                TableRow.LayoutParams paramsTextView = new TableRow.LayoutParams(scrollWidth,
                        TableRow.LayoutParams.MATCH_PARENT);
                textView.setLayoutParams(paramsTextView);
                textView.setText(arrayList.get(i).getQuestion());

                ll.addView(textView);

                final ImageView image_ = new ImageView(getActivity());
                // The dot's view id is its question index; the click listener below reads it back
                // to know which page to open.
                image_.setId(i);
                // The first two branches end the same way: the dot of the current index is drawn
                // active.
                if (i == 0 && list_item_position == 0) {
                    image_.setImageResource(R.drawable.dot_active);
                } else if (list_item_position == i) {
                    image_.setImageResource(R.drawable.dot_active);
                } else {
                    image_.setImageResource(R.drawable.dot);
                }

                // Each dot is 30 by 30 pixels with 10 pixels of space to its right.
                TableRow.LayoutParams paramsImage = new TableRow.LayoutParams(30, 30);
                paramsImage.rightMargin = 10;
                image_.setLayoutParams(paramsImage);
                ll_points.addView(image_);
                ll_points.setTag(i);
            }

            // Each dot jumps straight to its question when tapped.
            for (int j = 0; j < (ll_points.getChildCount()); j++) {
                ll_points.getChildAt(j).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageView) ll_points.getChildAt(list_item_position)).setImageResource(R.drawable.dot);

                        arrayList.get(list_item_position).setMessage(correct_text.getText().toString());

                        // count is final so the deferred runnable and the image callback use the
                        // tapped index.
                        final int count = v.getId();

                        list_item_position = count;

                        ((ImageView) ll_points.getChildAt(v.getId())).setImageResource(R.drawable.dot_active);

                        image_question.setVisibility(View.GONE);

                        // Same image rule as elsewhere: a null, empty or literal null URL leaves
                        // the image hidden.
                        if (arrayList.get(count).getImage_url() != null
                                && !arrayList.get(count).getImage_url().equals("")
                                && !arrayList.get(count).getImage_url().equals("null")) {
                            imageLoader.displayImage(SupportData.MAIN_QUESTION_URL + arrayList.get(count).getImage_url(),
                                    image_question, options, new SimpleImageLoadingListener() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            // Same width-fitted scaling as elsewhere.
                                            ratio = (double) loadedImage.getWidth() / loadedImage.getHeight();
                                            double height = width_question / ratio;
                                            image_question.setImageBitmap(Bitmap.createScaledBitmap(loadedImage,
                                                    width_question, (int) Math.round(height), false));
                                            image_question.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }

                        // Deferred like the swipe handler: restores the tapped question's draft
                        // and scrolls to its page start.
                        hsl.post(new Runnable() {
                            public void run() {
                                correct_text.setText(arrayList.get(count).getMessage());
                                hsl.smoothScrollTo(scrollWidth * count, 0);
                            }
                        });
                    }
                });
            }
        } else {
            // Empty list: the time left until the next questions is the stored question_date in
            // milliseconds minus now; a stored value one hour ahead gives 3,600,000.
            curMillis = new Date().getTime();

            // question_date is stored as milliseconds in text by onPostExecute; a missing value
            // reads as 0.
            long question_time_ = Long.parseLong(pref.getString("question_date", "0"));
            long timer_ = question_time_ - curMillis;

            finallyTimer = timer_;

            image_question.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            language_error.setVisibility(View.GONE);

            // A zero date means no date was ever stored, so language_error is shown and no
            // countdown starts.
            if (question_time_ == 0) {
                language_error.setVisibility(View.VISIBLE);
            } else {
                exception_ll.setVisibility(View.VISIBLE);
                // A view drawn again replaces the countdown, so only one asks for new questions.
                if (myCountDownTimer != null)
                    myCountDownTimer.cancel();
                // Ticks once a second; CountDownTimer finishes at once for a date already past, so
                // new questions are then requested right away.
                myCountDownTimer = new MyCountDownTimer(finallyTimer, 1000);
                myCountDownTimer.start();
            }
        }
    }

    /**
     * Posts the answer for the current question when the field holds more than whitespace.
     * Emptiness is tested on the trimmed text, but the text is sent untrimmed, together with the
     * stored mid and authkey and, when a friend is chosen, that friend's id.
     */
    public void sendData() {
        if (!correct_text.getText().toString().trim().equals("")) {
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            Charset chars = Charset.forName("UTF-8");

            try {
                reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
                reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
                // The question id comes from the page at list_item_position, the same page the
                // answer field belongs to.
                reqEntity.addPart("question_id", new StringBody(arrayList.get(list_item_position).get_id(), chars));
                reqEntity.addPart("answer", new StringBody(correct_text.getText().toString(), chars));

                if (friend_selected > 0)
                    reqEntity.addPart("data", new StringBody(arrayListFriends.get(friend_selected - 1).get_id(), chars));

                if (SupportData.isInternetAvailable()) {
                    sendDataAsyncTask send = new sendDataAsyncTask(SupportData.MAIN_URL + SupportData.ADD_ANSWER,
                            reqEntity);
                    send.execute();
                } else {
                    // Offline, a dialog is shown and the button is enabled again so the user can
                    // retry.
                    SupportData.internetConnectionDialog(getActivity());
                    send_message.setClickable(true);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.message_empty), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the server for a fresh set of questions using only the stored credentials; the reply is
     * handled by the getQuestions branch of onPostExecute. Offline it does nothing, so the
     * countdown screen stays as it is.
     */
    public void refreshQuestions() {
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        Charset chars = Charset.forName("UTF-8");

        try {
            reqEntity.addPart("mid", new StringBody(pref.getString("mid", ""), chars));
            reqEntity.addPart("authkey", new StringBody(pref.getString("authkey", ""), chars));
            if (SupportData.isInternetAvailable()) {
                sendDataAsyncTask send = new sendDataAsyncTask(SupportData.MAIN_URL + SupportData.GET_QUESTIONS,
                        reqEntity);
                send.execute();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down to the next set of questions on question_hours and asks for them when time runs
     * out.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            refreshQuestions();
        }

        @SuppressWarnings("deprecation")
		@Override
        public void onTick(long millisUntilFinished) {
            // Formats the remaining time as hours, minutes and seconds; 3,725,000 ms gives 1 hour,
            // 62 minus 60 is 2 minutes, 3725 minus 3720 is 5 seconds, shown as 01:02:05.
            question_hours.setText(
                    String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

            // Hours are truncated, so 3 hours 59 minutes counts as 3 and shows the three_hours
            // image; from 10 whole hours up the twelve_hours image is used.
            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);

            if (hours <= 3) {
                question_hours_img.setBackgroundResource(R.drawable.three_hours);
            } else if (hours <= 6) {
                question_hours_img.setBackgroundResource(R.drawable.six_hours);
            } else if (hours <= 9) {
                question_hours_img.setBackgroundResource(R.drawable.nine_hours);
            } else {
                question_hours_img.setBackgroundResource(R.drawable.twelve_hours);
            }
        }
    }

    /**
     * Turns the server's questions JSON into DataList items, mapping id, level, learning to
     * question, native to question_translate and question_img to the image URL, each starting
     * untranslated. A malformed item stops parsing, and the items read before it are still
     * returned, so the result may be partial or empty but never null.
     */
    public ArrayList<DataList> setQuestions(String questions) {
        ArrayList<DataList> arrayListMain = new ArrayList<>();
        // Loop through all of the items in the questions array

        try {
            JSONArray jsonArray = new JSONArray(questions);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                DataList dataList = new DataList();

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

        return arrayListMain;
    }

    /**
     * Runs one multipart POST off the UI thread and applies the reply on the UI thread; the same
     * task serves sending answers and fetching questions.
     */
    private class sendDataAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        String path = "";
        JSONObject jsonObject = null;
        MultipartEntity reqEntity;

        public sendDataAsyncTask(String path, MultipartEntity reqEntityReq) {
            this.path = path;
            reqEntity = reqEntityReq;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                jsonObject = requestToServer(path, reqEntity);

            } catch (IOException | JSONException e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Nothing is touched if the fragment has already left its activity, since every step
            // below needs it.
            if (getActivity() == null)
                return;
            try {
                // Only a SUCCESS result is acted on, and the reply's method field decides whether
                // it answers a send or a fetch.
                if (result != null && result.getString("result").equals("SUCCESS")) {
                    // A no_users reply is handled just like a saved answer.
                    if (result.getString("method").equals("addAnswer")
                            || result.getString("method").equals("no_users")) {

                        // Points are optional in the reply; when present they are stored and a
                        // broadcast tells other listeners to refresh.
                        if (!result.isNull("points")) {
                            editor.putString("points", result.getString("points"));
                            editor.commit();

                            Intent i = new Intent();
                            i.setAction("com.ralrelix.replyme.main");
                            getActivity().sendBroadcast(i);
                        }

                        // The next question date is stored before setList runs, so an emptied list
                        // counts down to the new date.
                        editor.putString("question_date", result.getString("question_date"));
                        editor.commit();

                        // The answered question is dropped and the index clamped into range: with
                        // 3 questions and index 2 answered, 2 remain and the index becomes 1; when
                        // the last one goes, min gives minus 1 and max lifts it to 0, so setList
                        // shows the waiting state.
                        arrayList.remove(list_item_position);
                        list_item_position = Math.max(0, Math.min(list_item_position, arrayList.size() - 1));

                        correct_text.setText("");

                        ll.removeAllViews();
                        ll_points.removeAllViews();

                        setList();

                        Toast.makeText(getActivity(), getString(R.string.message_sent), Toast.LENGTH_LONG).show();

                    } else if (result.getString("method").equals("getQuestions")) {
                        editor.putString("question_date", result.getString("question_date"));
                        editor.commit();

                        // A fetched set replaces the list entirely and paging restarts on the
                        // first question.
                        arrayList = setQuestions(result.getString("questions"));
                        list_item_position = 0;
                        setList();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                }

                // Enabled again after any parsed reply, error or success; a JSONException thrown
                // above skips this line.
                send_message.setClickable(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the multipart entity as a blocking POST with a new client and parses the whole
     * response body as one JSON object, so it must not run on the UI thread; a body that is not a
     * JSON object throws JSONException.
     */
    private JSONObject requestToServer(String path, MultipartEntity reqEntityReq)
            throws IOException, JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(path);
        httppost.setEntity(reqEntityReq);
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity entity = response.getEntity();
        String result = EntityUtils.toString(entity);
        JSONObject jsonObject = new JSONObject(result);
        return jsonObject;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (noticeEventReceiver != null) {
            // Matches the one registration made in onCreateView, which is made only while the
            // field is null.
            getActivity().unregisterReceiver(noticeEventReceiver);
        }
    }

    /**
     * Spinner adapter whose position 0 shows the random-choice row and whose other positions show
     * a friend's name and avatar from arrayListFriends at position minus one; every call inflates
     * a new row and ignores the recycled view.
     */
    @SuppressLint("InflateParams")
	public class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(Context ctx, int txtViewResourceId, ArrayList<String> objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View mySpinner = getActivity().getLayoutInflater().inflate(R.layout.friends_list_item, parent, false);

            TextView name = (TextView) mySpinner.findViewById(R.id.name);
            TextView cust_view = (TextView) mySpinner.findViewById(R.id.cust_view);

            ImageView profile_image = (ImageView) mySpinner.findViewById(R.id.profile_image);

            LinearLayout back_list_item_his = (LinearLayout) mySpinner.findViewById(R.id.back_list_item_his);
            LinearLayout part_2 = (LinearLayout) mySpinner.findViewById(R.id.part_2);

            // Position 0 has no friend behind it, so only the random-choice part of the row is
            // shown for it.
            if (position > 0) {
                back_list_item_his.setVisibility(View.VISIBLE);
                part_2.setVisibility(View.GONE);

                name.setText(arrayListFriends.get(position - 1).getName());

                // Avatars use the shared display options and fade in only on their first display.
                ImageLoader.getInstance()
                        .displayImage(SupportData.MAIN_PROFILE_URL + arrayListFriends.get(position - 1).getImage_url(),
                                profile_image, options, animateFirstListener);
            } else {
                back_list_item_his.setVisibility(View.GONE);
                part_2.setVisibility(View.VISIBLE);

                cust_view.setText(getResources().getString(R.string.random_text));
            }

            return mySpinner;
        }
    }

    /**
     * Handles the profileChanged broadcast in one of two ways: a jsonArrayFriends extra rebuilds
     * the friend lists and the spinner, and anything else is read as a new questions JSON in the
     * question extra and shown from the first page.
     */
    private class NoticeEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras().getString("jsonArrayFriends") != null) {
                if (arrayNameFriends != null)
                    arrayNameFriends.clear();

                if (arrayListFriends != null)
                    arrayListFriends.clear();

                myAdapter.clear();

                // The random entry goes in first so spinner position n keeps lining up with
                // arrayListFriends n-1.
                arrayNameFriends.add(getResources().getString(R.string.random_text));

                JSONArray jsonArrayFriends;
                try {
                    jsonArrayFriends = new JSONArray(intent.getExtras().getString("jsonArrayFriends"));

                    // Each friend adds its name and its DataList in the same step, so the two
                    // lists stay paired.
                    for (int i = 0; i < jsonArrayFriends.length(); i++) {
                        JSONObject friend = jsonArrayFriends.getJSONObject(i);
                        DataList dataList = new DataList();
                        dataList.set_id(friend.getString("uid"));
                        dataList.setName(friend.getString("name"));
                        dataList.setImage_url(friend.getString("cover_img"));
                        dataList.setLast_message(friend.getString("last_message"));
                        dataList.setRegdate(friend.getString("date"));
                        dataList.setRoom_status(friend.getString("status"));
                        dataList.setRoom_id(friend.getString("rid"));

                        arrayNameFriends.add(friend.getString("name"));
                        arrayListFriends.add(dataList);
                    }

                    // A new adapter over the rebuilt name list replaces the old one on the
                    // spinner.
                    myAdapter = new MyAdapter(getActivity(), R.layout.friends_list_item, arrayNameFriends);
                    my_list.setAdapter(myAdapter);
                    myAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Replaces the questions and restarts paging on the first one, dropping any drafts
                // held in the old list.
                arrayList = setQuestions(intent.getExtras().getString("question"));
                list_item_position = 0;
                setList();
            }
        }
    }

    /**
     * Tracks in one static list every image URI already shown, for the whole process and across
     * all instances, and fades an image in only on its first successful display.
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
