/*
 * Robolectric tests of MainActivity, which pages four tabs in a ViewPager, shows unread badges
 * over the history and correction tabs, and holds a drawer with profile, points and version. The
 * class also keeps the public static helpers the other test classes use to reach home. signIn adds
 * the account, lets the launcher run and waits for the pager to get its adapter, which happens
 * only once the tabs' data has come back. tab taps a tab and waits until its fragment's view
 * exists, row waits for a laid-out list row, and refresh plays a pull gesture. All of them lean on
 * Device for the shared server, the prefs and waiting.
 */
package com.ralrelix.replyme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrelix.replyme.services.Device;
import com.ralrelix.replyme.tabs_fragments.CorrectionFragment;
import com.ralrelix.replyme.tabs_fragments.FriendsFragment;
import com.ralrelix.replyme.tabs_fragments.HistoryFragment;
import com.ralrelix.replyme.tabs_fragments.MainFragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.services.Device.answer;
import static com.ralrelix.replyme.services.Device.as;
import static com.ralrelix.replyme.services.Device.corrected;
import static com.ralrelix.replyme.services.Device.friends;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's tabs, badges, drawer and points; and the home screen as the other tests reach it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    /** Signs the device in as this known account through the launcher; returns home once its tabs are filled. */
    public static MainActivity signIn(JSONObject user) throws Exception {
        // The launcher signs in as the device account, so the user's "mid" is added as that
        // account before it starts.
        Device.addAccount(user.getString("mid"));
        // Builds and resumes the launcher, then follows it to the MainActivity it starts.
        MainActivity home = Device.next(Robolectric.buildActivity(MainScreen.class).setup().get(), MainActivity.class);
        ViewPager pager = (ViewPager) home.findViewById(R.id.content_frame);
        // The pager gets its adapter only after the tabs' data arrives. The refused and offline
        // cases below leave it null.
        Device.waitFor(() -> pager.getAdapter() != null);
        return home;
    }

    /** Taps the tab and returns its fragment once drawn. */
    public static <T extends Fragment> T tab(MainActivity home, int tabId, Class<T> type) {
        home.findViewById(tabId).performClick();
        // A one-slot array, because the lambda may only capture effectively final locals yet must
        // hand the found fragment out.
        Fragment[] found = new Fragment[1];
        Device.waitFor(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // The pager may hold other tabs, or this tab before its view is made. A non-null
                // view means the fragment has been drawn.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    public static ListView list(Fragment tab) {
        // The pull-to-refresh widget wraps the real ListView, and getRefreshableView returns the
        // inner list.
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** The row view the tab's list shows at this position, once laid out. */
    public static View row(Fragment tab, int position) {
        ListView list = list(tab);
        // Header views come first among the children, so row n is child headers + n. With one
        // header, row 0 is child 1, and the test waits until at least two children exist. Indexes
        // count visible children only, so the helper suits rows near the top.
        Device.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount() + position);
        return list.getChildAt(list.getHeaderViewsCount() + position);
    }

    /** The user's pull down on the tab's list, far enough to refresh it. */
    public static void refresh(Fragment tab) {
        View pull = tab.getView().findViewById(R.id.pull_to_refresh_listview);
        // Every event shares one down and event time, so the gesture reads as a single pull.
        long now = SystemClock.uptimeMillis();
        // Thirteen events at 50-pixel steps: DOWN at y 10, eleven MOVEs, then UP at y 610, all at
        // x 10. The 600-pixel drag is what the helper counts on to pass the refresh threshold.
        for (int y = 0; y <= 600; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 600 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10, 10 + y, 0));
        }
    }

    /** The text a TextView shows. */
    public static String text(View view) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void signedUpAccountSeesItsTabsDrawerAndPoints() throws Exception {
        // A new account's profile name is its address before the "@", with 0 points.
        MainActivity home = signIn(user("home.owner@example.com"));
        ViewPager pager = (ViewPager) home.findViewById(R.id.content_frame);
        // The pager always has four tabs.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("home.owner", text(home.findViewById(R.id.profile_name)));
        assertEquals("English", text(home.findViewById(R.id.profile_learning_lng)));
        assertEquals("0", text(home.findViewById(R.id.points)));
        assertEquals("1.0", text(home.findViewById(R.id.version_text)));
        assertNotNull(((ImageView) home.findViewById(R.id.left_drawer).findViewById(R.id.profile_image)).getDrawable());

        tab(home, R.id.friends_tab, FriendsFragment.class);
        // The friends tab is the last page, index 3. Selecting it shows its underline and hides
        // the main tab's.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.friends_tab_line).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.main_tab_line).getVisibility());

        home.findViewById(R.id.feedback).performClick();
        // The feedback item opens a web link with ACTION_VIEW.
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http://goo.gl/forms/4E6J6wYGuJ", feedback.getDataString());

        // Whoever changes the points writes them to prefs, then sends this broadcast.
        Device.prefs().edit().putString("points", "12").commit();
        home.sendBroadcast(new Intent("com.ralrelix.replyme.main"));
        // The broadcast reaches the receiver later, so the test waits for the label to read the
        // new points.
        Device.waitFor(() -> text(home.findViewById(R.id.points)).equals("12"));
    }

    /** Paging away and back draws a tab's view again; the tabs keep one receiver each, not one per view. */
    @Test
    public void pagingTheTabsKeepsOneReceiverEach() throws Exception {
        MainActivity home = signIn(user("home.pager@example.com"));
        ViewPager pager = (ViewPager) home.findViewById(R.id.content_frame);
        // Going 3, 0, 3, 0 destroys and redraws the far tabs' views twice each. If each drawing
        // registered a receiver, the count would grow with every round trip.
        for (int page : new int[] {3, 0, 3, 0}) {
            pager.setCurrentItem(page, false); // as a finished swipe leaves it: the page and its neighbour drawn
        }
        // Exactly one receiver answers the history action after all the paging, and none answers
        // the correction action.
        assertEquals(1, shadowOf(home.getApplication()).getReceiversForIntent(new Intent("com.ralrelix.replyme.history")).size());
        assertEquals(0, shadowOf(home.getApplication()).getReceiversForIntent(new Intent("com.ralrelix.replyme.correct")).size());
    }

    /** The user leaves home while the tabs still wait for the server: what comes back then is dropped. */
    @Test
    public void leavingHomeWhileTheTabsWaitDropsTheirAnswers() throws Exception {
        // A second MainActivity under a controller the test owns, so it can be destroyed on cue.
        // It reuses the signed-in intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                signIn(user("home.leaver@example.com")).getIntent()).setup();
        MainActivity home = controller.get();
        Device.waitFor(() -> ((ViewPager) home.findViewById(R.id.content_frame)).getAdapter() != null);
        HistoryFragment history = tab(home, R.id.history_tab, HistoryFragment.class);
        CountDownLatch left = new CountDownLatch(1), answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time, in order. This task blocks until the latch
        // opens, so every AsyncTask queued after it, including the tabs' requests, waits.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the tabs' requests wait behind this one
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        CorrectionFragment corrections = tab(home, R.id.correction_tab, CorrectionFragment.class); // friends asks too
        // A stale key makes the server refuse the refreshes, so the replies that arrive after
        // destroy are failures.
        Device.prefs().edit().putString("authkey", "stale").commit();
        refresh(history);
        refresh(corrections);
        // The activity is destroyed while the requests are still queued, and only then is the
        // blocking task released.
        controller.pause().stop().destroy();
        left.countDown();
        // Queued behind the tabs' requests, this task counts down only after they have run. The
        // wait gives up after ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        answered.await(10, TimeUnit.SECONDS);
        // Runs whatever the finished requests posted to the main thread, all of which now lands on
        // a destroyed activity. The test passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device turns: the tabs come back through their empty constructors and still work. */
    @Test
    public void tabsRecreatedWithTheActivityStillWork() throws Exception {
        JSONObject me = user("home.turned@example.com");
        // A friend gives the main tab's spinner a second entry, and the pupil's answer to me gives
        // the correction tab a row.
        friends(me, user("home.turned.pal@example.com"));
        answer(user("home.turned.pupil@example.com"), "I has a dog.", me);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                signIn(me).getIntent()).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.content_frame);
        Device.waitFor(() -> pager.getAdapter() != null);
        // Paging to the last tab and back makes every tab's fragment, so recreation has to restore
        // all four.
        pager.setCurrentItem(3, false); // every tab made
        pager.setCurrentItem(0, false);
        // Recreation destroys the activity and builds a new one, and the fragment manager restores
        // the tabs in it.
        MainActivity home = controller.recreate().get();
        Device.waitFor(() -> ((ViewPager) home.findViewById(R.id.content_frame)).getAdapter() != null);
        View main = tab(home, R.id.main_tab, MainFragment.class).getView();
        main.findViewById(R.id.next_question).performClick();

        CorrectionFragment corrections = tab(home, R.id.correction_tab, CorrectionFragment.class); // friends asks too
        refresh(corrections);
        // After recreation the restored tab still loads, and its row names the pupil by the part
        // before the "@".
        assertEquals("home.turned.pupil", text(row(corrections, 0).findViewById(R.id.question_text)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.correction_count).getVisibility());
        assertEquals(2, ((Spinner) main.findViewById(R.id.my_list)).getCount()); // random, then the friend
    }

    /** A badge counts only unread rows: rows already read (here, on another device) show none. */
    @Test
    public void rowsAlreadyReadShowNoBadge() throws Exception {
        JSONObject me = user("badge.owner@example.com");
        JSONObject writer = user("badge.writer@example.com");
        // Gives me one correction to do and one corrected answer of my own, so both badges would
        // have something to count.
        answer(writer, "I eats rice.", me);
        String aid = corrected(me, writer, "I eat bread.", "I ate bread.");
        String cid = as(me, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0).getString("cid");
        // Marks both rows read on the server, sending ids in the "0,<id>" form the app itself
        // stores. The home screen then starts with both badges gone.
        as(me, "GET_CORRECTIONS", "corrections_id", "0," + cid, "answers_id", "0," + aid);
        MainActivity home = signIn(me);
        assertEquals(View.GONE, home.findViewById(R.id.correction_count).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.history_count).getVisibility());
    }

    @Test
    public void refusedOrOfflineHomeKeepsItsTabsEmpty() throws Exception {
        // Signs in once to get home's intent, then reopens home with it under different
        // conditions.
        Intent intent = signIn(user("home.offline@example.com")).getIntent();

        // With a stale auth key the server refuses. Home shows the unknown-error toast, and the
        // pager stays without an adapter.
        Device.prefs().edit().putString("authkey", "stale").commit();
        MainActivity refused = Device.open(MainActivity.class, intent);
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(refused.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(((ViewPager) refused.findViewById(R.id.content_frame)).getAdapter());

        // With no network, home shows the internet-problems dialog instead, still leaves the pager
        // empty, and the negative button closes the dialog.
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
