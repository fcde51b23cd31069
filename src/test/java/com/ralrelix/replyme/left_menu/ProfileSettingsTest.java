/*
 * Robolectric tests for the profile settings screen, opened from the home drawer of a signed-in
 * user and run against the stub server. fromDrawer opens the screen and waits until its images and
 * language list have loaded. pickPictures writes real PNG files into the MediaStore, drives
 * MultiPhotoSelectActivity, and hands its result back to the settings screen. Saved values are
 * checked in the app's preferences, and stored pictures are checked on the server through
 * images(). Every picture added through pickPictures is 40 by 30, which is the width the full-size
 * view is checked against.
 */
package com.ralrelix.replyme.left_menu;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralrelix.replyme.MainActivity;
import com.ralrelix.replyme.R;
import com.ralrelix.replyme.services.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.HomeTest.signIn;
import static com.ralrelix.replyme.services.Device.as;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile settings from the drawer, with the cover picture and up to four extra pictures. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    @After
    public void dropCover() {
        // The cover picture is written to this fixed path. Deleting it after each test keeps one
        // test's cover from being there for the next.
        new File("/sdcard/android/data/com.ralrelix.replyme/member/SelMemberImg").delete();
    }

    @Test
    public void editsProfileWithPicturesThenShowsAndDeletesOne() throws Exception {
        JSONObject me = user("profile.editor@example.com");
        MainActivity home = signIn(me);
        ProfileSettings settings = fromDrawer(home);

        settings.name.setText("Mina");
        settings.gender.setSelection(1);
        settings.native_lng.setSelection(2);
        settings.alarm_off.performClick();
        // Tapping alarm_off sets alarm_setting to "2".
        assertEquals("2", settings.alarm_setting);
        settings.profile_image.performClick();
        // Tapping the profile image starts a pick from the external MediaStore images. Robolectric
        // only records the started activity, so the test fetches it and answers it by hand.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Returning a picked image URI makes the screen start the crop action next.
        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries the cropped bitmap in its "data" extra, here 300 by 300.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        pickPictures(settings, 2, 0, 1);
        // Two pictures were put in the store and both rows were ticked, so the grid shows two.
        assertEquals(2, settings.gridView.getAdapter().getCount());
        // The spinner selections reach pos_gender and native_selected through listener callbacks
        // on the looper, so the test waits for them before saving.
        Device.waitFor(() -> settings.pos_gender == 1 && settings.native_selected == 2);
        settings.save_button.performClick();
        Device.waitFor(settings::isFinishing);

        assertEquals("Mina", Device.pref("name"));
        // Gender position 1 is expected to be saved as "Female". Native-language position 2 of the
        // list loaded by GET_LANGUAGES is expected to be "ja".
        assertEquals("Female", Device.pref("gender"));
        assertEquals("ja", Device.pref("native_lng"));
        assertTrue(Device.pref("cover_img").length() > 0);
        // Save uploads the extra pictures, and the server now holds both.
        assertEquals(2, images(me).length());

        ProfileSettings again = fromDrawer(home);
        GridView grid = again.gridView;
        // The reopened screen fills its grid from the server's two images.
        Device.waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.imageView1).performClick();
        Device.waitFor(() -> again.fr != null && again.fr.getView() != null);
        ImageView shown = (ImageView) again.fr.getView().findViewById(R.id.fr_image);
        Device.waitFor(() -> shown.getDrawable() != null);
        // Tapping a thumbnail shows the picture in a fragment. A width of 40 shows it is the 40 by
        // 30 picture at full size, not a scaled thumbnail.
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        again.onBackPressed();
        // Back removes the fragment, which is found by the screen's own tag.
        Device.waitFor(() -> again.getSupportFragmentManager().findFragmentByTag(again.tag) == null);
        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        again.save_button.performClick();
        Device.waitFor(again::isFinishing);
        // A delete only takes effect on the server after save, so the count drops from two to one.
        Device.waitFor(() -> images(me).length() == 1);
    }

    @Test
    public void fourPicturesAtMostCountingThoseOnTheServer() throws Exception {
        JSONObject me = user("four.pictures@example.com");
        MainActivity home = signIn(me);
        // The server holds two pictures before the screen opens.
        as(me, "ADD_MORE_IMAGES", "file_0", "x", "file_1", "y");
        ProfileSettings settings = fromDrawer(home);
        Device.waitFor(() -> settings.imgArray.size() == 2);

        // With two already on the server, picking three would make five. The screen keeps four and
        // shows the max_img_count toast.
        pickPictures(settings, 3, 0, 1, 2);
        assertEquals(settings.getString(R.string.max_img_count), ShadowToast.getTextOfLatestToast());
        assertEquals(4, settings.imgArray.size());
        // Resetting the toasts means the next assertion can only pass on a new toast.
        ShadowToast.reset();
        settings.added_image.performClick();
        assertEquals(settings.getString(R.string.max_img_count), ShadowToast.getTextOfLatestToast());
        // At four pictures, tapping add only shows the toast and never starts the picker.
        assertNull(shadowOf(settings).peekNextStartedActivity());
    }

    @Test
    public void aDeletedPictureStaysGoneAfterAPick() throws Exception {
        JSONObject me = user("picture.dropper@example.com");
        MainActivity home = signIn(me);
        as(me, "ADD_MORE_IMAGES", "file_0", "x", "file_1", "y");
        ProfileSettings settings = fromDrawer(home);
        Device.waitFor(() -> settings.gridView.getChildCount() == 2);
        // Deleting one of the two server pictures leaves one. The pick below must add to that one
        // and not bring the deleted picture back, so the total is two.
        settings.gridView.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        pickPictures(settings, 1, 0);
        assertEquals(2, settings.imgArray.size());
    }

    @Test
    public void saveOfflineCanBeTriedAgain() throws Exception {
        MainActivity home = signIn(user("offline.editor@example.com"));
        // With no active network, save cannot reach the server.
        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        home.findViewById(R.id.profile_settings).performClick();
        // The screen is opened without loaded(), which waits for the language list.
        ProfileSettings settings = Device.next(home, ProfileSettings.class);
        settings.save_button.performClick();
        // After a failed save the button is still clickable, so the user can try again.
        assertTrue(settings.save_button.isClickable());
    }

    private static ProfileSettings fromDrawer(MainActivity home) throws Exception {
        home.findViewById(R.id.profile_settings).performClick();
        // Device.next waits for the drawer to start the screen and then resumes it. loaded() then
        // waits for its data.
        return loaded(Device.next(home, ProfileSettings.class));
    }

    /** Waits for GET_IMAGES and then GET_LANGUAGES to fill the screen. */
    private static ProfileSettings loaded(ProfileSettings settings) {
        // The language spinner is filled by the second request, so a non-empty spinner shows that
        // both requests have finished.
        Device.waitFor(() -> settings.native_lng.getCount() > 0);
        return settings;
    }

    private static JSONArray images(JSONObject user) {
        try {
            return as(user, "GET_IMAGES").getJSONArray("images");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Puts `count` pictures in the device's MediaStore, ticks the given rows in the picker and hands them back. */
    private static void pickPictures(ProfileSettings settings, int count, int... rows) throws Exception {
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, "picture" + i + ".png");
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // Inserting a row makes the provider assign a file path. That path is read back from
            // the DATA column so a real image file can be written there.
            Uri uri = settings.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            File path;
            try (Cursor file = settings.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                file.moveToFirst();
                path = new File(file.getString(0));
            }
            // The parent folders may not exist yet, and the FileOutputStream would fail without
            // them.
            path.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(path)) {
                // Each file is a 40 by 30 PNG, so the picker has real pictures to load.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        settings.added_image.performClick();
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(MultiPhotoSelectActivity.class.getName(), request.getComponent().getClassName());
        // Robolectric does not launch started activities, so the picker is opened here from the
        // recorded intent.
        MultiPhotoSelectActivity picker = Device.open(MultiPhotoSelectActivity.class, request);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        // Thumbnails load asynchronously, so the test waits until the grid has one child per
        // inserted picture before ticking rows by index.
        Device.waitFor(() -> grid.getChildCount() == count);
        for (int row : rows) {
            grid.getChildAt(row).findViewById(R.id.checkBox1).performClick();
        }
        picker.findViewById(R.id.button1).performClick();
        // The result is handed back with the original request intent, so it is matched to the
        // request code that settings used.
        shadowOf(settings).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
