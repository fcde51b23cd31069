/*
 * Shared constants and stateless static helpers for the app's screens. Server URLs are built once
 * from a single base, and the API and push method names are plain string constants. The other
 * helpers cover connectivity, device identity, date display, an error dialog, bitmap rounding,
 * blurring and saving, image cropping and text sharing. None of them keeps state between calls.
 * isInternetAvailable relies on GoogleAnalyticsSupport.appContext, and deleteProfileImage works on
 * one fixed path; every other helper uses only its arguments. The image helpers return new bitmaps
 * and do not modify the bitmap passed in.
 */
package com.ralrelix.replyme.supports;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.ralrelix.replyme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Server addresses, API and push method names, and small helpers shared by the screens.
 */
public class SupportData {

    // The server comes from the "replyme.server" setting
    private static final String BASE = System.getProperty("replyme.server", "http://localhost:8089/");
    /**
     * BASE has to end with a slash, because every path here is appended to it directly; a setting
     * without one would run the last segment and "api/" together.
     */
    public static final String MAIN_URL = BASE + "api/";
    // Picture URLs: the file name is appended
    public static final String MAIN_PROFILE_URL = BASE + "profile_images/";
    /**
     * Like MAIN_PROFILE_URL, these take a bare file name appended with no leading slash.
     */
    public static final String MORE_PROFILE_IMAGES = BASE + "more_images/";
    public static final String MAIN_QUESTION_URL = BASE + "question_images/";

    // API methods, appended to MAIN_URL
    public static final String VERSION_CHECK = "VERSION_CHECK";
    public static final String ADD_TOKEN = "ADD_TOKEN";
    public static final String GET_LANGUAGES = "GET_LANGUAGES";
    public static final String GET_CORRECTIONS = "GET_CORRECTIONS";
    public static final String GET_QUESTIONS = "GET_QUESTIONS";
    public static final String ADD_ANSWER = "ADD_ANSWER";
    public static final String ADD_CORRECT = "ADD_CORRECT";
    public static final String GET_CORRECTION = "GET_CORRECTION";
    public static final String REPORT_HISTORY = "REPORT_HISTORY";
    public static final String DELETE_HISTORY = "DELETE_HISTORY";
    public static final String GET_PROFILE_INFO = "GET_PROFILE_INFO";
    public static final String SET_PROFILE_DATA = "SET_PROFILE_DATA";
    public static final String GET_IMAGES = "GET_IMAGES";
    public static final String ADD_MORE_IMAGES = "ADD_MORE_IMAGES";
    public static final String DELETE_IMAGES = "DELETE_IMAGES";
    public static final String GET_FRIENDS = "GET_FRIENDS";
    public static final String ADD_POINTS = "ADD_POINTS";
    public static final String GET_MESSAGES = "GET_MESSAGES";
    public static final String SEND_MESSAGE = "SEND_MESSAGE";

    // Push methods, the "method" extra of a push
    public static final String SEND_TO_CORRECT_TEXT = "SEND_TO_CORRECT_TEXT";
    public static final String REPLY_PUSH = "REPLY_PUSH";
    public static final String MESSAGE_PUSH = "MESSAGE_PUSH";
    public static final String LIKE_PUSH = "LIKE_PUSH";
    public static final String LIKE_PUSH_BACK = "LIKE_PUSH_BACK";

    // Where the member's own picture is kept (MainActivity and ProfileSettings read it)
    private static final String PROFILE_IMAGE = "/sdcard/android/data/com.ralrelix.replyme/member/SelMemberImg";

    /**
     * Takes no context argument and reads GoogleAnalyticsSupport.appContext instead, so that field
     * must be set before any call. It returns false both when there is no active network, where
     * getActiveNetworkInfo gives null, and when a network exists but is not connected.
     */
    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) GoogleAnalyticsSupport.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The first Google account of the device, or null when there is none.
     */
    public static String getAccounEmail(Context context) {
        // Only accounts of type com.google count; with several, index 0 is whichever the
        // AccountManager lists first, and callers must handle null.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return null;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The versionName, e.g. "1.0".
     */
    public static String getAppVersion(Context context) {
        try {
            // The app's own package is always installed, so NameNotFoundException is rethrown
            // unchecked and callers don't have to catch it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Server date "yyyy-MM-dd HH:mm:ss" to the short form shown in lists, e.g. "2016.03.05 14:20".
     */
    public static String getconvertdate(String date) throws ParseException {
        // Fresh formatters on each call mean no SimpleDateFormat, which is not thread-safe, is
        // shared between threads. Example: "2020-01-02 03:04:05" becomes "2020.01.02 03:04", and
        // the seconds are dropped. Input not in the server pattern throws ParseException to the
        // caller.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US);
        return shortFormat.format(serverFormat.parse(date));
    }

    public static void internetConnectionDialog(Context context) {
        // The dialog is not cancelable, so back presses and outside taps don't close it. Its only
        // button is labelled with close_app but just dismisses the dialog and finishes no
        // activity. The context must be able to show a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setTitle("Oops")
                .setMessage(context.getResources().getString(R.string.internet_problems))
                .setCancelable(false)
                .setNegativeButton(context.getResources().getString(R.string.close_app),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Writes the bitmap as a PNG file named fileName (no extension added) into dir, making dir.
     */
    public static void saveToSdBitmap(Bitmap bitmap, String dir, String fileName) {
        File folder = new File(dir);
        // The mkdirs result is ignored; whether the file can be written is decided when the stream
        // opens, and an IOException there is only printed.
        folder.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, fileName));
            // PNG is lossless, so the quality value 100 has no effect. An existing file with this
            // name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteProfileImage() {
        // The boolean result is ignored, so deleting a missing file does nothing.
        new File(PROFILE_IMAGE).delete();
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // The output is a new ARGB_8888 bitmap of the same size, so its corners can be
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so everything outside the rounded rectangle
        // keeps alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters, because the rounded rectangle is used only as a
        // mask.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // SRC_IN keeps the source pixels only where the mask was drawn, which cuts the corners
        // with a radius of pixels on both axes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Box blur, one horizontal and one vertical pass.
     */
    public static Bitmap blurBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // getPixels fills the array row by row, so pixel (x, y) is at index y * w + x.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Horizontal pass: each of the h lines is a row starting at line * w, with neighbours 1
        // apart.
        pixels = blurPass(pixels, w, h, 1, w);
        // Vertical pass on that result: each of the w lines is a column starting at index line,
        // with neighbours w apart, so the two passes together give an 11 by 11 box average.
        pixels = blurPass(pixels, h, w, w, 1);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        return output;
    }

    /**
     * Averages each pixel with its neighbours within 5 along a line: a line holds len pixels step
     * apart, and the lines start lineStep apart.
     */
    private static int[] blurPass(int[] in, int len, int lines, int step, int lineStep) {
        // With radius 5 an inner pixel averages 11 values, and at an edge the window is cut short.
        // For example, i = 0 covers k = 0..5, so n = 6.
        int radius = 5;
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window always contains i itself, so n is at least 1 and the division below
                // is never by zero.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int p = in[line * lineStep + k * step];
                    // The unsigned shift makes an alpha of 0xff come out as 255, not a negative
                    // number. Each channel is summed separately.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel average stays within 0..255, so shifting it back into place never
                // spills into the neighbouring channel.
                out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return out;
    }

    /**
     * The crop request for a picked picture: square, 300x300, returned as a Bitmap in "data".
     */
    public static Intent performCrop(Uri picUri) {
        // The caller still has to start the returned intent for a result, and it resolves only if
        // an installed app handles this crop action.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 300);
        cropIntent.putExtra("outputY", 300);
        cropIntent.putExtra("return-data", true);
        return cropIntent;
    }

    /**
     * Shares the question, the answer with its date and every correction as plain text.
     */
    public static void shareContent(String question, String answer, String regdate,
                                    ArrayList<DataList> corrections, Context context) throws ParseException {
        // The text is, in order: the title, the question, the original-answer label, the answer
        // with an optional date, the correction title, and then one "name: text" line per
        // correction.
        StringBuilder text = new StringBuilder();
        text.append(context.getString(R.string.share_title_text)).append("\n").append(question).append("\n\n");
        text.append(context.getString(R.string.share_original_text)).append("\n").append(answer);
        if (regdate != null) {
            // A regdate not in the server pattern throws ParseException here, before any intent is
            // started.
            text.append(" (").append(getconvertdate(regdate)).append(")");
        }
        text.append("\n\n").append(context.getString(R.string.share_correction_title));
        for (DataList correction : corrections) {
            // Corrections without text are skipped, and an empty list still leaves the correction
            // title in the shared text.
            if (correction.getOriginalAnswer() != null) {
                text.append("\n").append(correction.getName()).append(": ").append(correction.getOriginalAnswer());
            }
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_using)));
    }
}
