package com.ralrelix.replyme.supports;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import com.ralrelix.replyme.LanguageChooseActivity;
import com.ralrelix.replyme.MainScreen;
import com.ralrelix.replyme.R;
import com.ralrelix.replyme.services.Device;

import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Rules the jobs rest on that no job test reaches: the launcher offline, and the diff marks. */
@RunWith(RobolectricTestRunner.class)
public class SupportDataTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    @Test
    public void offlineLaunchOffersRetryAndClose() throws Exception {
        Device.addAccount("offline.user@example.com");
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launch.getString(R.string.internet_problems), shadowOf(failed).getMessage());

        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(cm).setActiveNetworkInfo(network);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(LanguageChooseActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(null);
        MainScreen closed = Robolectric.buildActivity(MainScreen.class).setup().get();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.waitFor(closed::isFinishing);
    }

    @Test
    public void diffMarksDeletionsAndInsertionsApart() {
        diff_match_patch dmp = new diff_match_patch();
        LinkedList<diff_match_patch.Diff> diffs = dmp.diff_main("I has a cat", "I have a cat");
        dmp.diff_cleanupSemantic(diffs);
        SpannableString marked = dmp.diff_spannable(diffs);
        assertEquals("I hasve a cat", marked.toString());
        assertMarks(marked, 0, 4, 0, false, false);
        assertMarks(marked, 4, 5, Color.RED, true, false);
        assertMarks(marked, 5, 7, Color.rgb(0, 150, 0), false, true);
        assertMarks(marked, 7, 13, 0, false, false);
    }

    /** The colour (0: none), strike-through and bold over [start, end). */
    private static void assertMarks(SpannableString text, int start, int end, int color, boolean struck, boolean bold) {
        ForegroundColorSpan[] colors = text.getSpans(start, end, ForegroundColorSpan.class);
        assertEquals(color, colors.length == 0 ? 0 : colors[0].getForegroundColor());
        assertEquals(struck, text.getSpans(start, end, StrikethroughSpan.class).length > 0);
        assertEquals(bold, text.getSpans(start, end, StyleSpan.class).length > 0);
    }
}
