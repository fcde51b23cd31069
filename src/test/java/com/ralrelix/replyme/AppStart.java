/*
 * Runs the app's start path once under Robolectric and prints where it lands, with no assertions.
 * It adds a Google account, builds MainScreen and follows each started-activity intent through
 * reached. On the language chooser it waits for the spinner to fill, prints the entries, presses
 * save and follows again. On MainActivity it waits for the question list and prints values from
 * the stored prefs.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.ralrelix.replyme.services.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches MainScreen in Robolectric against the running stub server
 * (-Dreplyme.server), with the Google account -Dreplyme.account on the device, and prints the
 * screen it reaches. On the language chooser it taps save, as a new user does, and prints the next.
 * Not one of the tests: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.addAccount(System.getProperty("replyme.account", "learner@example.com"));
        // setup() takes MainScreen through create, start and resume, so it has done its launch
        // work before reached looks for the next screen.
        Activity screen = reached(Robolectric.buildActivity(MainScreen.class).setup().get());
        if (screen instanceof LanguageChooseActivity) {
            Spinner nativeLng = (Spinner) screen.findViewById(R.id.native_lng);
            // The spinner's adapter is set only once the chooser has loaded its languages, so
            // reading the count earlier would fail.
            Device.waitFor(() -> nativeLng.getAdapter() != null);
            StringBuilder languages = new StringBuilder();
            for (int i = 0; i < nativeLng.getAdapter().getCount(); i++) {
                languages.append(i == 0 ? "" : ", ").append(nativeLng.getAdapter().getItem(i));
            }
            System.out.println("  languages: " + languages);
            // Save is pressed with whatever the spinners select by default.
            screen.findViewById(R.id.save_btn).performClick();
            screen = reached(screen);
        }
        if (screen instanceof MainActivity) {
            MainActivity home = (MainActivity) screen;
            Device.waitFor(() -> home.arrayListMain != null);
            System.out.println("  " + Device.pref("name") + " learning " + Device.pref("learning_language")
                    + ", " + home.arrayListMain.size() + " questions, " + Device.pref("points") + " points");
        }
    }

    private static Activity reached(Activity from) throws Exception {
        // Waits until from has either started another activity or is finishing. peek leaves the
        // intent queued, so getNextStartedActivity below can still take it.
        Device.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null || from.isFinishing());
        Intent intent = shadowOf(from).getNextStartedActivity();
        // No intent means from finished without opening anything, and an intent without a
        // component cannot be turned into a class. Both cases return null, so no instanceof check
        // in start() matches.
        if (intent == null || intent.getComponent() == null) {
            System.out.println("Reached: " + (intent == null ? "nothing, the app closed" : intent.toString()));
            return null;
        }
        Activity next = Device.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        System.out.println("Reached: " + next.getClass().getSimpleName());
        return next;
    }
}
