package com.ralrelix.replyme;

import android.content.Intent;
import android.widget.Spinner;

import com.ralrelix.replyme.services.Device;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 and J2: the launcher onboards a new account, and takes a known one to its questions. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    @Test
    public void newAccountChoosesLanguagesThenKnownAccountReachesHome() throws Exception {
        Device.addAccount("new.learner@example.com");
        MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
        LanguageChooseActivity choose = Device.next(launch, LanguageChooseActivity.class);
        Spinner learning = (Spinner) choose.findViewById(R.id.learning_lng);
        Device.waitFor(() -> learning.getAdapter() != null);
        assertTrue(learning.getAdapter().getCount() > 1);
        learning.setSelection(1);
        Device.waitFor(() -> choose.learning_selected == 1);
        choose.findViewById(R.id.save_btn).performClick();
        MainActivity home = Device.next(choose, MainActivity.class);
        assertEquals("new.learner@example.com", Device.pref("mid"));
        assertTrue(home.getIntent().getStringExtra("question").startsWith("["));

        MainScreen again = Robolectric.buildActivity(MainScreen.class).setup().get();
        MainActivity known = Device.next(again, MainActivity.class);
        Device.waitFor(() -> known.arrayListMain != null);
        assertTrue(known.arrayListMain.size() > 0);
    }

    @Test
    public void outdatedAppOpensStorePage() throws Exception {
        Device.addAccount("old.app@example.com");
        System.setProperty("replyme.latest_version", "9.9");
        try {
            MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
            Device.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
            Intent store = shadowOf(launch).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.ralrelix.replyme", store.getDataString());
            assertTrue(launch.isFinishing());
        } finally {
            System.clearProperty("replyme.latest_version");
        }
    }
}
