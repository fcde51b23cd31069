/*
 * Drives the answer tab's MainFragment in Robolectric against the server started once for the
 * class. Each test makes accounts with Device.user, signs one in and opens the tab through
 * answerPage, then works the fragment's views directly and checks what is shown. Server-side
 * effects are read back by calling the API as a user with Device.as. send waits for a new toast
 * instead of sleeping, because the reply comes back over real HTTP on another thread.
 */
package com.ralrelix.replyme.tabs_fragments;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ralrelix.replyme.MainActivity;
import com.ralrelix.replyme.R;
import com.ralrelix.replyme.services.Device;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.HomeTest.signIn;
import static com.ralrelix.replyme.HomeTest.tab;
import static com.ralrelix.replyme.HomeTest.text;
import static com.ralrelix.replyme.services.Device.as;
import static com.ralrelix.replyme.services.Device.friends;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering the questions on the home screen's first tab. */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest {

    /**
     * Runs once before all tests, so every test talks to the same running server.
     */
    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    /** Signs the device in as this account, starts the app and returns its answer page. */
    private static MainFragment answerPage(JSONObject user) throws Exception {
        return tab(signIn(user), R.id.main_tab, MainFragment.class);
    }

    /**
     * Reads the text of the question view at that position in the question strip ll, which has one
     * child per question shown.
     */
    private static String question(MainFragment page, int index) {
        return text(page.ll.getChildAt(index));
    }

    /**
     * Reads the learning-language text of the account's dealt question at that index, taken from
     * the JSON the account was created with.
     */
    private static String learning(JSONObject user, int index) throws Exception {
        return user.getJSONArray("questions").getJSONObject(index).getString("learning");
    }

    /** Types the answer, taps the (enabled) send button and waits for the server's word. */
    private static void send(MainFragment page, String answer) {
        // The toast count is taken before the click, so the wait below ends on a toast from this
        // send and not an earlier one.
        int toasts = ShadowToast.shownToastCount();
        page.correct_text.setText(answer);
        // A non-blank answer must have enabled the button; the second test shows that clearing the
        // text disables it.
        assertTrue(page.send_message.isClickable());
        page.send_message.performClick();
        Device.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(page.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerGoesToTheChosenFriend() throws Exception {
        JSONObject friend = user("answer.friend@example.com", "ja", "en");
        JSONObject me = user("answer.writer@example.com");
        friends(me, friend); // on my first question
        MainFragment page = answerPage(me);
        // The first of the three dealt questions was answered when the friendship was made, so two
        // remain and question 1 comes first.
        assertEquals(2, page.ll.getChildCount());
        assertEquals(learning(me, 1), question(page, 0));

        // A leftward drag from x 600 to x 100 moves the strip on by one question, to position 1.
        page.hsl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 10, 0));
        page.hsl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(1, page.list_item_position);
        // The button flips the current question between its native and learning text; a second
        // press flips it back.
        page.next_question_button.performClick();
        assertEquals(me.getJSONArray("questions").getJSONObject(2).getString("native"), question(page, 1));
        page.next_question_button.performClick();
        assertEquals(learning(me, 2), question(page, 1));

        // Row 0 is the random-user choice, selected by default in the second test, so the friend
        // comes at row 1 under the name taken from their email.
        assertEquals("answer.friend", text(page.my_list.getAdapter().getView(1, null, page.my_list)
                .findViewById(R.id.name)));
        page.my_list.setSelection(1);
        // The selection reaches the fragment asynchronously, so the test waits for it before
        // sending.
        Device.waitFor(() -> page.friend_selected == 1);
        send(page, "I like autumn because it is cool.");
        assertEquals(learning(me, 1), question(page, 0));
        MainActivity home = (MainActivity) page.getActivity();
        // The account has now sent two answers, one when the friendship was made and this one, and
        // the server gives one point for each.
        assertEquals("2", text(home.findViewById(R.id.points)));
        // This is the friend's only open request, because the earlier one was already corrected
        // when the friendship was made.
        JSONObject asked = as(friend, "GET_CORRECTIONS").getJSONArray("corrections").getJSONObject(0);
        assertEquals("I like autumn because it is cool.", asked.getString("answer"));
        assertEquals("answer.writer", asked.getString("name"));
    }

    @Test
    public void blankAnswerIsRefusedUntranslatableQuestionSaysSoAndRandomAnswerIsKept() throws Exception {
        JSONObject me = user("answer.random@example.com", "other", "en");
        MainFragment page = answerPage(me);
        page.send_message.performClick();
        assertEquals(page.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
        page.correct_text.setText("Hi");
        page.correct_text.setText("");
        assertFalse(page.send_message.isClickable());
        // Blank-only text is refused with the same message as empty text; the toasts are reset so
        // the check below sees this click's toast.
        page.correct_text.setText("   ");
        ShadowToast.reset();
        page.send_message.performClick();
        assertEquals(page.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());

        // The account's native language "other" has no text for the question, so asking for the
        // translation shows translate_error.
        page.next_question_button.performClick();
        assertEquals(page.getString(R.string.translate_error), question(page, 0));

        assertEquals(page.getString(R.string.random_text), text(page.my_list.getSelectedView()
                .findViewById(R.id.cust_view)));
        send(page, "I live in Busan.");
        // The server keeps the answer in the author's history whether or not another account
        // exists to receive it; index 0 is the newest.
        JSONObject kept = as(me, "GET_CORRECTIONS").getJSONArray("history").getJSONObject(0);
        assertEquals("I live in Busan.", kept.getJSONObject("answer").getString("answer"));
    }

    @Test
    public void dueDateFetchesTheNextBatchAndTheLastAnswerStartsTheCountdown() throws Exception {
        // A 1 ms interval makes the first batch due almost at once; it is cleared in finally so
        // accounts made later get the 12 h default.
        System.setProperty("replyme.question_interval", "1");
        JSONObject me;
        try {
            me = user("answer.batch@example.com");
        } finally {
            System.clearProperty("replyme.question_interval");
        }
        JSONArray batch = me.getJSONArray("questions");
        as(me, "ADD_ANSWER", "question_id", batch.getJSONObject(0).getString("id"), "answer", "Rice.");
        as(me, "ADD_ANSWER", "question_id", batch.getJSONObject(1).getString("id"), "answer", "Seoul.");
        MainFragment page = answerPage(me);
        send(page, "Autumn.");
        // Answering the last pending question after its due date has passed makes the app fetch
        // the next batch of three.
        Device.waitFor(() -> page.ll.getChildCount() == 3);
        assertEquals("Describe the picture.", question(page, 0));
        // The new batch was dealt with the default 12 h interval, so its due date lies more than
        // 11 hours ahead.
        assertTrue(Long.parseLong(Device.pref("question_date")) > System.currentTimeMillis() + 11 * 3600_000L);

        send(page, "A cat.");
        send(page, "Sleep.");
        send(page, "Red.");
        assertEquals(View.VISIBLE, page.exception_ll.getVisibility());
        assertEquals(View.GONE, page.scrollView.getVisibility());
        assertEquals(View.GONE, page.language_error.getVisibility());
        // Idling one second lets the countdown tick, so it reads 12 h minus a moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.question_hours.getText().toString(), page.question_hours.getText().toString().startsWith("11:59:"));
    }

    @Test
    public void pageDotsKeepEachQuestionsTypedAnswer() throws Exception {
        MainFragment page = answerPage(user("answer.dots@example.com"));
        page.correct_text.setText("Rice.");
        page.ll_points.getChildAt(1).performClick();
        // Idling runs the main-thread work posted by the dot click before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", page.correct_text.getText().toString());
        page.ll_points.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rice.", page.correct_text.getText().toString());
    }

    @Test
    public void learningLanguageWithoutQuestionsShowsTheLanguageError() throws Exception {
        MainFragment page = answerPage(user("answer.nolanguage@example.com", "ko", "other"));
        // The learning language "other" has no questions, so the server reports a due date of "0".
        assertEquals("0", Device.pref("question_date"));
        assertEquals(View.VISIBLE, page.language_error.getVisibility());
        assertEquals(View.GONE, page.exception_ll.getVisibility());
        assertEquals(View.GONE, page.scrollView.getVisibility());
        // No countdown runs, so no GET_QUESTIONS goes out again and again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(page.myCountDownTimer);
        assertEquals(View.VISIBLE, page.language_error.getVisibility());
    }
}
