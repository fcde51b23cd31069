/*
 * Robolectric tests of the history tab and of the two screens that show one answer with its
 * corrections: QuestionDetailActivity, opened from a history row or by answer id, and
 * ReplyMessagePush, reached by tapping a push or opened directly. Each test first seeds accounts,
 * answers and corrections on the shared test server through Device helpers. It then signs in
 * through HomeTest's static helpers and drives the screen's list through its adapter. Some tests
 * then read the server back to check what a tap changed. Several tests drop the active network so
 * that a screen receives no reply, or only the one the test hands it.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrelix.replyme.chat.QuestionDetailActivity;
import com.ralrelix.replyme.push.ReplyMessagePush;
import com.ralrelix.replyme.services.Device;
import com.ralrelix.replyme.tabs_fragments.HistoryFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.HomeTest.refresh;
import static com.ralrelix.replyme.HomeTest.row;
import static com.ralrelix.replyme.HomeTest.signIn;
import static com.ralrelix.replyme.HomeTest.tab;
import static com.ralrelix.replyme.HomeTest.text;
import static com.ralrelix.replyme.services.Device.answer;
import static com.ralrelix.replyme.services.Device.as;
import static com.ralrelix.replyme.services.Device.corrected;
import static com.ralrelix.replyme.services.Device.corrections;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One's own answers and the corrections others sent for them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Runs once before any test in the class, and all tests share the server, so each test signs
     * up e-mail addresses of its own.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    @Test
    public void historyTabShowsACorrectedAnswerAndOpensItsCorrections() throws Exception {
        JSONObject me = user("writer@example.com");
        JSONObject tutor = user("reader@example.com");
        // Stores an answer from me that the tutor corrects. The call returns the answer's id,
        // which other tests keep as aid.
        corrected(me, tutor, "I has a cat.", "I have a cat.");
        MainActivity home = signIn(me);
        // The badge over the history tab shows because the new correction has not been read yet.
        assertEquals(View.VISIBLE, home.findViewById(R.id.history_count).getVisibility());
        View row = row(tab(home, R.id.history_tab, HistoryFragment.class), 0);
        assertEquals("I has a cat.", text(row.findViewById(R.id.question_title)));
        // One correction was sent, so the row counts "1".
        assertEquals("1", text(row.findViewById(R.id.corrected_count)));
        row.performClick();
        // Tapping the row starts the detail screen, and Device.next hands back that started
        // activity.
        QuestionDetailActivity detail = Device.next(home, QuestionDetailActivity.class);
        ListView list = (ListView) detail.findViewById(R.id.push_messages);
        // The list is filled after a server reply, so the test waits for two items: the answer at
        // position 0 and its single correction.
        Device.waitFor(() -> list.getCount() == 2);
        assertEquals("I has a cat.", text(item(list, 0).findViewById(R.id.answer_text)));
        // The correction row names its sender by the part of the address before the "@".
        assertEquals("reader", text(item(list, 1).findViewById(R.id.name)));
    }

    @Test
    public void replyPushShowsTheCorrectionsToShareAndReport() throws Exception {
        JSONObject me = user("asker@example.com");
        JSONObject tutor = user("helper@example.com");
        signIn(me);
        // The first correction between the two also opens their chat request (a LIKE_PUSH); the
        // second one's REPLY_PUSH is then the last notification.
        corrected(me, tutor, "It rain today.", "It rains today.");
        // Only this second correction matters here: the list must show it alone, not both.
        String aid = corrected(me, tutor, "He don't know.", "He doesn't know.");
        // The screen opened by the tapped notification is a ReplyMessagePush.
        ReplyMessagePush screen = (ReplyMessagePush) Device.tap(Device.deliverPushes());
        ListView list = (ListView) screen.findViewById(R.id.push_messages);
        Device.waitFor(() -> list.getCount() == 2);
        assertEquals("He don't know.", text(item(list, 0).findViewById(R.id.answer_text)));

        // Share sits on the answer row, but the shared text carries the correction with its
        // sender's name, as "helper: He doesn't know.".
        item(list, 0).findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started intent is a chooser, and the share intent itself travels inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("helper: He doesn't know."));

        // Report sits on the correction row and opens a dialog. The report goes out only when the
        // dialog's send button is tapped, after which the screen finishes and toasts.
        item(list, 1).findViewById(R.id.report_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.send).performClick();
        Device.waitFor(screen::isFinishing);
        assertEquals("reported", ShadowToast.getTextOfLatestToast());
        // After the report, the server returns no corrections for the answer.
        assertEquals(0, corrections(me, aid).length());
    }

    @Test
    public void shareBeforeTheAnswerHasLoadedSharesNothing() throws Exception {
        // The test signs in first, while online, then drops the network so the screen's own
        // request cannot return.
        signIn(user("offline.asker@example.com"));
        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The screen is opened with no answer to show, so its answer row has nothing loaded when
        // share is tapped.
        ReplyMessagePush screen = Device.open(ReplyMessagePush.class, new Intent(Device.app(), ReplyMessagePush.class));
        item((ListView) screen.findViewById(R.id.push_messages), 0).findViewById(R.id.share_btn).performClick();
        // No chooser is started, so nothing is shared.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void openingAnUnreadAnswerMarksItReadOnTheNextRefresh() throws Exception {
        JSONObject me = user("eager@example.com");
        String aid = corrected(me, user("marker@example.com"), "Me too.", "So do I.");
        MainActivity home = signIn(me);
        View badge = home.findViewById(R.id.history_count);
        HistoryFragment tab = tab(home, R.id.history_tab, HistoryFragment.class);
        // The tap alone records the answer id as "0,<aid>" and hides the badge, before any server
        // call.
        row(tab, 0).performClick();
        assertEquals("0," + aid, Device.pref("answers_id"));
        assertEquals(View.GONE, badge.getVisibility());

        // The pull sends the stored ids. Once the server has marked the answer read, the pref
        // falls back to "0".
        refresh(tab);
        Device.waitFor(() -> Device.pref("answers_id").equals("0"));
        // The server's history now holds read_status "1" for that answer.
        assertEquals("1", history(me).getJSONObject(0).getJSONObject("answer").getString("read_status"));
    }

    @Test
    public void aCorrectionShowsDeletionsAndInsertionsApart() throws Exception {
        JSONObject me = user("diff.writer@example.com");
        // "am" becomes "was", so the correction deletes one word and inserts another.
        String aid = corrected(me, user("diff.reader@example.com"), "I am happy today.", "I was happy today.");
        signIn(me);
        Activity detail = Device.open(QuestionDetailActivity.class,
                new Intent(Device.app(), QuestionDetailActivity.class).putExtra("answer_id", aid));
        ListView list = (ListView) detail.findViewById(R.id.push_messages);
        Device.waitFor(() -> list.getCount() == 2);
        TextView correction = (TextView) item(list, 1).findViewById(R.id.answer_text);
        Spanned text = (Spanned) correction.getText();
        assertEquals("I amwas happy today.", text.toString());
        // Only the deleted word "am" lies under a strikethrough span, and only the inserted "was"
        // under a style span.
        assertEquals("am", spanned(text, StrikethroughSpan.class));
        assertEquals("was", spanned(text, StyleSpan.class));
        assertEquals(View.GONE, item(list, 1).findViewById(R.id.btn_perfect).getVisibility());
    }

    @Test
    public void anAnswerWithNoDateStillShowsItsCorrections() throws Exception {
        JSONObject me = user("undated.writer@example.com");
        String aid = corrected(me, user("undated.reader@example.com"), "I has time.", "I have time.");
        // Fetches the exact reply the screen would get for this answer, so the test can change it
        // before the screen sees it.
        JSONObject reply = as(me, "GET_CORRECTION", "answer_id", aid);
        // The answer loses its date, leaving regdate as JSON null.
        reply.getJSONArray("history").getJSONObject(0).getJSONObject("answer").put("regdate", JSONObject.NULL);
        signIn(me);
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // the screen gets no reply but this one
        QuestionDetailActivity detail = Device.open(QuestionDetailActivity.class,
                new Intent(Device.app(), QuestionDetailActivity.class).putExtra("answer_id", aid));
        // Hands the edited reply straight to the screen as if it had come back from its request.
        detail.onDataRequestComplete(reply);
        ListView list = (ListView) detail.findViewById(R.id.push_messages);
        // The missing date neither drops a row nor stops the list: the answer and its one
        // correction are both shown.
        assertEquals(2, list.getCount());
        assertEquals("I has time.", text(item(list, 0).findViewById(R.id.answer_text)));
    }

    @Test
    public void deletingAnAnswerRemovesItFromHistory() throws Exception {
        JSONObject me = user("regretful@example.com");
        // This answer has no correction, only a recipient.
        String aid = answer(me, "Oops.", user("witness@example.com"));
        signIn(me);
        // With no extra in the intent, the screen shows the answer whose id is stored under
        // answer_id_push.
        Device.prefs().edit().putString("answer_id_push", aid).commit();
        ReplyMessagePush screen = Device.open(ReplyMessagePush.class, new Intent(Device.app(), ReplyMessagePush.class));
        ListView list = (ListView) screen.findViewById(R.id.push_messages);
        Device.waitFor(() -> "Oops.".equals(text(item(list, 0).findViewById(R.id.answer_text))));
        item(list, 0).findViewById(R.id.delete_btn).performClick();
        // The delete goes through only once the positive button of the confirm dialog is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(screen::isFinishing);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // After the delete, the server's history for the user is empty.
        assertEquals(0, history(me).length());
    }

    private static JSONArray history(JSONObject user) throws Exception {
        // The history entries each hold an "answer" object, which the read-status test looks into.
        return as(user, "GET_CORRECTIONS").getJSONArray("history");
    }

    /** The list's view at this position: 0 is the answer header, then the corrections. */
    private static View item(ListView list, int position) {
        // No view is passed in to reuse, so the adapter builds and binds one for the position
        // whether or not the list has been laid out. Clicks on the returned view reach the screen
        // through the listeners the adapter set on it.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text under the spans of this kind. */
    private static String spanned(Spanned text, Class<?> kind) {
        StringBuilder out = new StringBuilder();
        // Collects every span of the given kind over the whole text and joins the characters each
        // one covers. One strikethrough over "am" gives "am", and no matching span gives "".
        for (Object span : text.getSpans(0, text.length(), kind)) {
            out.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return out.toString();
    }
}
