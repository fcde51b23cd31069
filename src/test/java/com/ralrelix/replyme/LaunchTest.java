/*
 * Robolectric tests of the launcher, MainScreen. When it starts with a device account, it
 * registers for push messages, stores the token, asks the server about the app version and the
 * account, and then starts either LanguageChooseActivity for a new account or MainActivity for a
 * known one. With no account it first opens the system add-account screen and goes on after the
 * result returns. An outdated app opens its store page and finishes, while a failed registration,
 * an unreadable reply or no network each lead to a dialog that can retry or close. Some tests cut
 * the network or swap out the messaging client to reach these branches, and restore them
 * afterwards.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Spinner;

import com.ralrelix.replyme.services.Device;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher onboards a new account, takes a known one to its questions, or stops. */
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
        // The server does not know this account yet, so the launcher sends it to choose languages.
        LanguageChooseActivity choose = Device.next(launch, LanguageChooseActivity.class);
        Spinner learning = (Spinner) choose.findViewById(R.id.learning_lng);
        // The language list comes from the server. Index 1 is picked only once the adapter holds
        // more than one entry.
        Device.waitFor(() -> learning.getAdapter() != null);
        assertTrue(learning.getAdapter().getCount() > 1);
        learning.setSelection(1);
        // The selection reaches the activity's field through its listener, so the test waits for
        // learning_selected to change.
        Device.waitFor(() -> choose.learning_selected == 1);
        choose.findViewById(R.id.save_btn).performClick();
        MainActivity home = Device.next(choose, MainActivity.class);
        assertEquals("new.learner@example.com", Device.pref("mid"));
        // Home receives its questions as an extra holding a JSON array string.
        assertTrue(home.getIntent().getStringExtra("question").startsWith("["));

        // A second launch with the same account, now known, goes straight home, and home fills its
        // questions list.
        MainScreen again = Robolectric.buildActivity(MainScreen.class).setup().get();
        MainActivity known = Device.next(again, MainActivity.class);
        Device.waitFor(() -> known.arrayListMain != null);
        assertTrue(known.arrayListMain.size() > 0);
    }

    @Test
    public void saveWaitsForTheLanguagesAndAFailedSaveCanBeTappedAgain() throws Exception {
        Device.addAccount("patient.learner@example.com");
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the languages never load, and tapping save starts nothing.
        LanguageChooseActivity unloaded = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
        unloaded.save_btn.performClick();
        assertNull(shadowOf(unloaded).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        LanguageChooseActivity choose = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
        Device.waitFor(() -> choose.learning_lng.getAdapter() != null);
        // Languages loaded, but the save request fails offline. The button stays clickable, so the
        // user can tap again.
        shadowOf(cm).setActiveNetworkInfo(null);
        choose.save_btn.performClick();
        assertTrue(choose.save_btn.isClickable());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, the same button's second tap saves and goes home.
        choose.save_btn.performClick();
        Device.next(choose, MainActivity.class);
    }

    @Test
    public void outdatedAppOpensStorePage() throws Exception {
        Device.addAccount("old.app@example.com");
        // A latest version above the app's own 1.0 makes the launcher treat the app as outdated.
        // The finally block clears the property so the other tests in the same JVM see a current
        // app.
        System.setProperty("replyme.latest_version", "9.9");
        try {
            MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
            Device.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
            Intent store = shadowOf(launch).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.ralrelix.replyme", store.getDataString());
            // Besides opening the store page, the launcher finishes.
            assertTrue(launch.isFinishing());
        } finally {
            System.clearProperty("replyme.latest_version");
        }
    }

    @Test
    public void launchWithoutAnAccountOpensAddAccountThenGoesOn() throws Exception {
        // Makes AsyncTasks run at once on the calling thread instead of in the background.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // GCM registration ends before onResume
        MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
        Device.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent addAccount = shadowOf(launch).getNextStartedActivity();
        // No device account exists, so the launcher asks the system to add one.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
        Device.addAccount("late.account@example.com");
        // The result comes back canceled, yet the launcher goes on because an account now exists.
        shadowOf(launch).receiveResult(addAccount, Activity.RESULT_CANCELED, null);
        Device.next(launch, LanguageChooseActivity.class);
    }

    @Test
    public void unreadableVersionReplyOffersRetry() throws Exception {
        Device.addAccount("unheard@example.com");
        MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
        // A null reply counts as unreadable and brings up the internet-problems dialog.
        launch.onDataRequestComplete(null);
        assertEquals(launch.getString(R.string.internet_problems),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void failedRegistrationIsShownAndRetried() throws Exception {
        Device.addAccount("unregistered@example.com");
        // The messaging client is a static singleton kept in the field "instance". Setting it by
        // reflection makes the launcher use this subclass, and the finally block puts back null so
        // later tests get a fresh client.
        Field gcm = GoogleCloudMessaging.class.getDeclaredField("instance");
        gcm.setAccessible(true);
        gcm.set(null, new GoogleCloudMessaging() {
            int calls;

            @Override
            public String register(String... senderIds) throws IOException {
                // Only the first registration fails, with "SERVICE_NOT_AVAILABLE". Later calls go
                // to the real client.
                if (calls++ == 0) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
                return super.register(senderIds);
            }
        });
        try {
            MainScreen launch = Robolectric.buildActivity(MainScreen.class).setup().get();
            Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog shows the exception's message after "Error :".
            assertEquals("Error :SERVICE_NOT_AVAILABLE", shadowOf(failed).getMessage());
            // The positive button retries the registration, which now succeeds, stores a non-empty
            // token and lets the launch go on.
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.next(launch, LanguageChooseActivity.class);
            assertFalse(Device.pref("token").isEmpty());
        } finally {
            gcm.set(null, null);
        }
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

        // Retrying while still offline fails again and shows a new dialog, so the test waits for
        // the latest dialog to differ.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, retry goes on to language choice, since this account is new.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        assertEquals(LanguageChooseActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(null);
        // A fresh launch offline. Its dialog's negative button closes the launcher.
        MainScreen closed = Robolectric.buildActivity(MainScreen.class).setup().get();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.waitFor(closed::isFinishing);
    }
}
