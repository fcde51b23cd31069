package com.ralrelix.replyme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrelix.replyme.services.Device;
import com.ralrelix.replyme.tabs_fragments.FriendsFragment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J3: the home screen's tabs, badges, drawer and points. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    /** Makes this account on the server, as LanguageChooseActivity's save does. */
    public static JSONObject signUp(String email, String nativeLng, String learningLng) throws Exception {
        return Device.post("ADD_TOKEN", "mid", email, "token", "token-" + email, "device_id", "device-" + email,
                "native_lng", nativeLng, "learning_lng", learningLng);
    }

    /** Starts the app from its launcher with the device's account and waits for the filled tabs. */
    public static MainActivity launch() throws Exception {
        MainActivity home = Device.next(Robolectric.buildActivity(MainScreen.class).setup().get(), MainActivity.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.content_frame);
        Device.waitFor(() -> pager.getAdapter() != null);
        return home;
    }

    /** Posts to the server as this account. */
    public static JSONObject as(JSONObject user, String endpoint, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        System.arraycopy(new String[] {"mid", user.getString("mid"), "authkey", user.getString("authkey")}, 0, all, 0, 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        return Device.post(endpoint, all);
    }

    public static String questionId(JSONObject user, int index) throws Exception {
        return user.getJSONArray("questions").getJSONObject(index).getString("id");
    }

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void signedUpAccountSeesItsTabsDrawerAndPoints() throws Exception {
        signUp("home.owner@example.com", "ko", "en");
        Device.addAccount("home.owner@example.com");
        MainActivity home = launch();
        ViewPager pager = (ViewPager) home.findViewById(R.id.content_frame);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("home.owner", text(home, R.id.profile_name));
        assertEquals("English", text(home, R.id.profile_learning_lng));
        assertEquals("0", text(home, R.id.points));
        assertEquals("1.0", text(home, R.id.version_text));
        assertNotNull(((ImageView) home.findViewById(R.id.left_drawer).findViewById(R.id.profile_image)).getDrawable());

        home.findViewById(R.id.friends_tab).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.friends_tab_line).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.main_tab_line).getVisibility());
        Device.waitFor(() -> home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof FriendsFragment && page.getView() != null));

        home.findViewById(R.id.feedback).performClick();
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http://goo.gl/forms/4E6J6wYGuJ", feedback.getDataString());

        // Whoever changes the points writes them to prefs, then sends this broadcast.
        home.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("points", "12").commit();
        home.sendBroadcast(new Intent("com.ralrelix.replyme.main"));
        Device.waitFor(() -> text(home, R.id.points).equals("12"));
    }

    @Test
    public void badgesShowOnlyWhileARowIsUnread() throws Exception {
        JSONObject me = signUp("badge.owner@example.com", "ko", "en");
        JSONObject writer = signUp("badge.writer@example.com", "ko", "en");
        // The writer asks me to correct an answer; I ask the writer, who corrects mine.
        as(writer, "ADD_ANSWER", "question_id", questionId(writer, 0), "answer", "I eats rice.", "data", me.getString("id"));
        as(me, "ADD_ANSWER", "question_id", questionId(me, 0), "answer", "I eat bread.", "data", writer.getString("id"));
        String answerId = as(writer, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0).getString("answer_id");
        as(writer, "ADD_CORRECT", "answer_id", answerId, "edit_status", "0", "correct", "I ate bread.");

        Device.addAccount("badge.owner@example.com");
        MainActivity home = launch();
        assertEquals(View.VISIBLE, home.findViewById(R.id.correction_count).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.history_count).getVisibility());

        // The ids the tabs keep for rows opened since the last fetch go with the next one.
        String correctionId = as(me, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0)
                .getString("cid");
        home.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("corrections_id", "0," + correctionId)
                .putString("answers_id", "0," + answerId).commit();
        MainActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.correction_count).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.history_count).getVisibility());
        assertEquals("0", Device.pref("corrections_id"));
        assertEquals("0", Device.pref("answers_id"));
        JSONObject rows = as(me, "GET_CORRECTIONS");
        assertEquals("1", rows.getJSONArray("corrections").getJSONObject(0).getString("read_status"));
        assertEquals("1", rows.getJSONArray("history").getJSONObject(0).getJSONObject("answer").getString("read_status"));
    }

    @Test
    public void refusedOrOfflineHomeKeepsItsTabsEmpty() throws Exception {
        signUp("home.offline@example.com", "ko", "en");
        Device.addAccount("home.offline@example.com");
        Intent intent = launch().getIntent();

        Device.app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("authkey", "stale").commit();
        MainActivity refused = Device.open(MainActivity.class, intent);
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(refused.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(((ViewPager) refused.findViewById(R.id.content_frame)).getAdapter());

        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity offline = Device.open(MainActivity.class, intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offline.getString(R.string.internet_problems), shadowOf(dialog).getMessage());
        assertNull(((ViewPager) offline.findViewById(R.id.content_frame)).getAdapter());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> !dialog.isShowing());
    }
}
