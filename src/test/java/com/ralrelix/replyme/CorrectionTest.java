package com.ralrelix.replyme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrelix.replyme.push.CorrectionPush;
import com.ralrelix.replyme.services.Device;
import com.ralrelix.replyme.tabs_fragments.CorrectionFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.FriendsTest.user;
import static com.ralrelix.replyme.HomeTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J6 and J12: correcting an answer sent to this user, from the corrections tab and from a push. */
@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    @Test
    public void correctionsTabOpensAnAnswerAndSendsTheCorrection() throws Exception {
        JSONObject author = user("pupil@example.com");
        String aid = answer(author, "I goes to school.", user("tutor@example.com"));
        MainActivity home = signIn("tutor@example.com");
        CorrectionFragment tab = tab(home, R.id.correction_tab, CorrectionFragment.class);
        View row = row(tab, 0);
        assertEquals("pupil", text(row, R.id.question_text));
        row.performClick();
        CorrectionDetail detail = Device.next(home, CorrectionDetail.class);
        assertEquals("I goes to school.", text(detail.findViewById(android.R.id.content), R.id.answer_text));
        ((EditText) detail.findViewById(R.id.correct_text)).setText("I go to school.");
        detail.findViewById(R.id.send_message).performClick();
        Device.waitFor(detail::isFinishing);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        ListView list = list(tab);
        Device.waitFor(() -> list.getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals("I go to school.", corrections(author, aid).getJSONObject(0).getString("answer"));
    }

    @Test
    public void correctionPushOpensTheAnswerToSendAsPerfect() throws Exception {
        JSONObject me = user("night.tutor@example.com");
        JSONObject author = user("night.pupil@example.com");
        signIn("night.tutor@example.com");
        String aid = answer(author, "She sings well.", me);
        CorrectionPush screen = (CorrectionPush) Device.tap(Device.deliverPushes());
        assertEquals("She sings well.", text(screen.findViewById(android.R.id.content), R.id.answer_text));
        screen.findViewById(R.id.perfect_btn).performClick();
        screen.findViewById(R.id.send_message).performClick();
        Device.waitFor(screen::isFinishing);
        assertEquals("She sings well.", corrections(author, aid).getJSONObject(0).getString("answer"));
    }

    @Test
    public void openingAnUnreadRowMarksItReadOnTheNextRefresh() throws Exception {
        JSONObject me = user("slow.tutor@example.com");
        answer(user("slow.pupil@example.com"), "We was late.", me);
        MainActivity home = signIn("slow.tutor@example.com");
        View badge = home.findViewById(R.id.correction_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        CorrectionFragment tab = tab(home, R.id.correction_tab, CorrectionFragment.class);
        row(tab, 0).performClick();
        String cid = as(me, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0).getString("cid");
        assertEquals("0," + cid, Device.pref("corrections_id"));
        assertEquals(View.GONE, badge.getVisibility());

        refresh(tab);
        Device.waitFor(() -> Device.pref("corrections_id").equals("0"));
        assertEquals("1", as(me, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0).getString("read_status"));
    }

    @Test
    public void anEmptyCorrectionIsRefusedPerfectAndSkipShowTheAnswerAndSkipSendsNone() throws Exception {
        JSONObject me = user("skip.tutor@example.com");
        JSONObject author = user("skip.pupil@example.com");
        String aid = answer(author, "He play tennis.", me);
        CorrectionDetail detail = detail(me, author, aid, "He play tennis.");
        EditText field = (EditText) detail.findViewById(R.id.correct_text);
        View send = detail.findViewById(R.id.send_message);
        field.setText("   ");
        send.performClick();
        assertEquals("Please write a message first.", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isClickable());
        assertEquals(1, as(me, "GET_CORRECTIONS").getJSONArray("corrections").length());

        field.setText("He plays tennis.");
        detail.findViewById(R.id.perfect_btn).performClick();
        assertEquals("He play tennis.", field.getText().toString());
        assertNull(field.getKeyListener());
        detail.findViewById(R.id.edit_btn).performClick();
        assertEquals("He plays tennis.", field.getText().toString());
        detail.findViewById(R.id.skip_btn).performClick();
        assertEquals("He play tennis.", field.getText().toString());
        send.performClick();
        Device.waitFor(detail::isFinishing);
        assertEquals(0, corrections(author, aid).length());
        assertEquals(0, as(me, "GET_CORRECTIONS").getJSONArray("corrections").length());
    }

    @Test
    public void aReportNeedsAReasonAndASecondReportIsAlreadyReported() throws Exception {
        JSONObject me = user("strict.tutor@example.com");
        JSONObject author = user("rude.pupil@example.com");
        String aid = answer(author, "Rude words.", me);
        CorrectionDetail first = detail(me, author, aid, "Rude words.");
        AlertDialog dialog = report(first);
        dialog.findViewById(R.id.report_other_edittext).performClick();
        dialog.findViewById(R.id.send).performClick();
        assertEquals("Can't be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.report_other_edittext)).setText("Insults");
        dialog.findViewById(R.id.send).performClick();
        Device.waitFor(first::isFinishing);
        assertEquals("reported", ShadowToast.getTextOfLatestToast());
        assertEquals(0, as(me, "GET_CORRECTIONS").getJSONArray("corrections").length());

        CorrectionDetail again = detail(me, author, aid, "Rude words.");
        report(again).findViewById(R.id.send).performClick();
        Device.waitFor(() -> "Sorry, this user reported".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    private static AlertDialog report(CorrectionDetail screen) {
        screen.findViewById(R.id.report_btn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The correction screen for this answer, with the prefs the corrections tab writes for it. */
    private static CorrectionDetail detail(JSONObject me, JSONObject author, String aid, String text) throws Exception {
        signedIn(me).putString("answer_id", aid).putString("u_id", author.getString("id"))
                .putString("answer_user_name", author.getString("name")).putString("answer_text", text).putString("regdate", "2020-01-02 03:04:05").commit();
        return Device.open(CorrectionDetail.class, new Intent(Device.app(), CorrectionDetail.class));
    }

    // Shared with HistoryTest: the other users act on the server directly, the device through the app.

    /** The author answers their next question and asks the given user to correct it; returns its id. */
    static String answer(JSONObject author, String text, JSONObject asked) throws Exception {
        String question = as(author, "GET_QUESTIONS").getJSONArray("questions").getJSONObject(0).getString("id");
        as(author, "ADD_ANSWER", "question_id", question, "answer", text, "data", asked.getString("id"));
        return as(author, "GET_CORRECTIONS").getJSONArray("history").getJSONObject(0).getJSONObject("answer").getString("a_id");
    }

    static JSONArray corrections(JSONObject author, String aid) throws Exception {
        return as(author, "GET_CORRECTION", "answer_id", aid).getJSONArray("history").getJSONObject(0)
                .getJSONArray("corrections");
    }

    /** The device's prefs holding this user's mid and authkey, as after launch. */
    static SharedPreferences.Editor signedIn(JSONObject user) throws Exception {
        return Device.app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("mid", user.getString("mid")).putString("authkey", user.getString("authkey"));
    }

    /** Launches the app with this user's account on the device, up to the home screen's tabs. */
    static MainActivity signIn(String email) throws Exception {
        Device.addAccount(email);
        return HomeTest.launch();
    }

    /** Taps the tab and returns its fragment. */
    static <T extends Fragment> T tab(MainActivity home, int tabId, Class<T> type) {
        home.findViewById(tabId).performClick();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static ListView list(Fragment tab) {
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** The row view the list shows at this position, once laid out. */
    static View row(Fragment tab, int position) {
        ListView list = list(tab);
        Device.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount() + position);
        return list.getChildAt(list.getHeaderViewsCount() + position);
    }

    /** The user's pull down on the tab's list, far enough to refresh it. */
    static void refresh(Fragment tab) {
        View pull = tab.getView().findViewById(R.id.pull_to_refresh_listview);
        long now = SystemClock.uptimeMillis();
        for (int y = 0; y <= 600; y += 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 600 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10, 10 + y, 0));
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
