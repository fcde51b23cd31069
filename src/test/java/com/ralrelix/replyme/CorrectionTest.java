/*
 * Tests for correcting an answer, run against a stub server started once for the whole class. Each
 * test creates its own users, has one of them answer to the signed-in user, and then drives
 * CorrectionDetail or CorrectionPush by clicking its views. The assertions check the screen,
 * toasts and prefs, and then query the server directly through Device.as and Device.corrections to
 * see what was really stored. Sign-in, tab switching and waiting for list rows come from HomeTest.
 */
package com.ralrelix.replyme;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralrelix.replyme.push.CorrectionPush;
import com.ralrelix.replyme.services.Device;
import com.ralrelix.replyme.tabs_fragments.CorrectionFragment;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.HomeTest.list;
import static com.ralrelix.replyme.HomeTest.refresh;
import static com.ralrelix.replyme.HomeTest.row;
import static com.ralrelix.replyme.HomeTest.signIn;
import static com.ralrelix.replyme.HomeTest.tab;
import static com.ralrelix.replyme.HomeTest.text;
import static com.ralrelix.replyme.services.Device.answer;
import static com.ralrelix.replyme.services.Device.as;
import static com.ralrelix.replyme.services.Device.corrections;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Correcting an answer sent to this user, from the corrections tab and from a push. */
@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

    @BeforeClass
    public static void server() throws Exception {
        // The server lives for the whole class and keeps what earlier tests wrote, which is why
        // every test makes its own users.
        Device.startServer();
    }

    @Test
    public void correctionsTabOpensAnAnswerAndSendsTheCorrection() throws Exception {
        JSONObject author = user("pupil@example.com");
        JSONObject me = user("tutor@example.com");
        // The returned answer id is used later to read the corrections stored under that answer.
        String aid = answer(author, "I goes to school.", me);
        MainActivity home = signIn(me);
        CorrectionFragment tab = tab(home, R.id.correction_tab, CorrectionFragment.class);
        // row waits until the tab has loaded; row 0 is the only pending answer here.
        View row = row(tab, 0);
        assertEquals("pupil", text(row.findViewById(R.id.question_text)));
        row.performClick();
        CorrectionDetail detail = Device.next(home, CorrectionDetail.class);
        assertEquals("I goes to school.", text(detail.findViewById(R.id.answer_text)));
        ((EditText) detail.findViewById(R.id.correct_text)).setText("I go to school.");
        detail.findViewById(R.id.send_message).performClick();
        // Waiting for the screen to finish ensures the send has been handled before the toast and
        // the server are checked.
        Device.waitFor(detail::isFinishing);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        ListView list = list(tab);
        // The list's count includes header and footer views, so a count equal to them alone means
        // no data rows are left: the corrected answer has left the tab.
        Device.waitFor(() -> list.getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Index 0 is the only correction stored under the author's answer, and it carries the
        // typed text.
        assertEquals("I go to school.", corrections(author, aid).getJSONObject(0).getString("answer"));
    }

    @Test
    public void correctionPushOpensTheAnswerToSendAsPerfect() throws Exception {
        JSONObject me = user("night.tutor@example.com");
        JSONObject author = user("night.pupil@example.com");
        // Another user's answer fills the tab first, so the test can later check that the push
        // path leaves the tab untouched.
        answer(user("night.other@example.com"), "It rain.", me);
        CorrectionFragment tab = tab(signIn(me), R.id.correction_tab, CorrectionFragment.class);
        // Waiting for that row before the second answer makes sure the tab has loaded before the
        // push arrives.
        row(tab, 0);
        String aid = answer(author, "She sings well.", me);
        // Tapping the delivered push notification opens CorrectionPush for the new answer.
        CorrectionPush screen = (CorrectionPush) Device.tap(Device.deliverPushes());
        assertEquals("She sings well.", text(screen.findViewById(R.id.answer_text)));
        EditText field = (EditText) screen.findViewById(R.id.correct_text);
        field.setText("She sings very well.");
        // The sequence perfect, skip, edit ends with the typed text back in the field.
        screen.findViewById(R.id.perfect_btn).performClick();
        screen.findViewById(R.id.skip_btn).performClick();
        screen.findViewById(R.id.edit_btn).performClick();
        assertEquals("She sings very well.", field.getText().toString());
        screen.findViewById(R.id.perfect_btn).performClick();
        // Sent in perfect mode, the stored correction is the original answer, not the typed edit.
        screen.findViewById(R.id.send_message).performClick();
        Device.waitFor(screen::isFinishing);
        assertEquals("She sings well.", corrections(author, aid).getJSONObject(0).getString("answer"));
        assertEquals("night.other", text(row(tab, 0).findViewById(R.id.question_text))); // the tab's row stays
    }

    @Test
    public void openingAnUnreadRowMarksItReadOnTheNextRefresh() throws Exception {
        JSONObject me = user("slow.tutor@example.com");
        answer(user("slow.pupil@example.com"), "We was late.", me);
        MainActivity home = signIn(me);
        // The badge is visible while an unread correction request exists.
        View badge = home.findViewById(R.id.correction_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        CorrectionFragment tab = tab(home, R.id.correction_tab, CorrectionFragment.class);
        row(tab, 0).performClick();
        String cid = as(me, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0).getString("cid");
        // Opening the row records the correction id locally as "0,<cid>" and hides the badge at
        // once, before the server has been told.
        assertEquals("0," + cid, Device.pref("corrections_id"));
        assertEquals(View.GONE, badge.getVisibility());

        // The next refresh sends the stored ids, after which the pref returns to "0" and the
        // server shows read_status "1".
        refresh(tab);
        Device.waitFor(() -> Device.pref("corrections_id").equals("0"));
        assertEquals("1", as(me, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0).getString("read_status"));
    }

    @Test
    public void anEmptyCorrectionIsRefusedPerfectAndSkipShowTheAnswerAndSkipSendsNone() throws Exception {
        JSONObject me = user("skip.tutor@example.com");
        JSONObject author = user("skip.pupil@example.com");
        String aid = answer(author, "He play tennis.", me);
        signIn(me);
        CorrectionDetail detail = detail(author, aid, "He play tennis.");
        EditText field = (EditText) detail.findViewById(R.id.correct_text);
        View send = detail.findViewById(R.id.send_message);
        // Whitespace counts as empty, so the send is refused with a toast, the button stays
        // clickable and the request is still pending on the server.
        field.setText("   ");
        send.performClick();
        assertEquals("Please write a message first.", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isClickable());
        assertEquals(1, as(me, "GET_CORRECTIONS").getJSONArray("corrections").length());

        field.setText("He plays tennis.");
        detail.findViewById(R.id.perfect_btn).performClick();
        // Perfect shows the original answer and removes the key listener, so the field can no
        // longer be typed into.
        assertEquals("He play tennis.", field.getText().toString());
        assertNull(field.getKeyListener());
        detail.findViewById(R.id.skip_btn).performClick();
        // Edit brings back the text typed before perfect and skip.
        detail.findViewById(R.id.edit_btn).performClick();
        assertEquals("He plays tennis.", field.getText().toString());
        detail.findViewById(R.id.skip_btn).performClick();
        // Skip shows the original answer too. Sending in skip mode stores no correction but still
        // removes the request from the pending list.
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
        signIn(me);
        CorrectionDetail first = detail(author, aid, "Rude words.");
        AlertDialog dialog = report(first);
        // Clicking the free-text field selects the "other" reason, which requires text.
        dialog.findViewById(R.id.report_other_edittext).performClick();
        dialog.findViewById(R.id.send).performClick();
        assertEquals("Can't be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.report_other_edittext)).setText("Insults");
        dialog.findViewById(R.id.send).performClick();
        Device.waitFor(first::isFinishing);
        // A sent report finishes the screen and removes the answer from the pending list.
        assertEquals("reported", ShadowToast.getTextOfLatestToast());
        assertEquals(0, as(me, "GET_CORRECTIONS").getJSONArray("corrections").length());

        CorrectionDetail again = detail(author, aid, "Rude words.");
        AlertDialog second = report(again); // its buttons get new ids: the picked one's place decides
        ((RadioGroup) second.findViewById(R.id.report_radiogroup)).getChildAt(2).performClick();
        // The button in place 2 also requires text, so this send is refused as well.
        second.findViewById(R.id.send).performClick();
        assertEquals("Can't be empty", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) second.findViewById(R.id.report_radiogroup)).getChildAt(0).performClick();
        // Place 0 needs no text. The server refuses a second report of the same answer, and the
        // screen stays open.
        second.findViewById(R.id.send).performClick();
        Device.waitFor(() -> "Sorry, this user reported".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    private static AlertDialog report(CorrectionDetail screen) {
        // Relies on the dialog opened by report_btn being the latest one shown.
        screen.findViewById(R.id.report_btn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The correction screen for this answer, with the prefs the corrections tab writes for it. */
    private static CorrectionDetail detail(JSONObject author, String aid, String text) throws Exception {
        // Writes the prefs the screen reads for the answer and then opens it. commit writes
        // synchronously, so the values are in place before the screen is created. regdate uses the
        // server pattern yyyy-MM-dd HH:mm:ss.
        Device.prefs().edit().putString("answer_id", aid).putString("u_id", author.getString("id"))
                .putString("answer_user_name", author.getString("name")).putString("answer_text", text)
                .putString("regdate", "2020-01-02 03:04:05").commit();
        return Device.open(CorrectionDetail.class, new Intent(Device.app(), CorrectionDetail.class));
    }
}
