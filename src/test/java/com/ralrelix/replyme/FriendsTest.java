/*
 * Tests of friend requests and friendships across the friends tab, the profile screens and the
 * friend picker, run against the stub server started once for the class, with fresh users in each
 * test. Relations are set up through Device: friends joins two users and returns the room id that
 * the chat later receives, and corrected makes the other user show up as a pending request with a
 * timer. Rows are found by name through the list's own adapter, and profiles are awaited until
 * their name is shown. assertRefused checks that a non-friend's pictures and contact ids stay
 * locked.
 */
package com.ralrelix.replyme;

import android.app.Activity;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrelix.replyme.chat.ChattingActivity;
import com.ralrelix.replyme.push.ProfileViewPush;
import com.ralrelix.replyme.services.Device;
import com.ralrelix.replyme.supports.ImagePagerFragment;
import com.ralrelix.replyme.tabs_fragments.FriendsFragment;

import java.util.HashMap;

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
import static com.ralrelix.replyme.services.Device.corrected;
import static com.ralrelix.replyme.services.Device.friends;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends tab, the profile view, FriendsActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    private static ListView list(FriendsFragment tab) {
        // The list sits inside a PullToRefreshListView; getRefreshableView returns the inner
        // ListView whose adapter the tests read.
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.pull_to_refresh_likes)).getRefreshableView();
    }

    /** The row the list's own adapter draws for this name, waiting until it is there. */
    private static View row(ListView list, String name) {
        // A one-element array lets the lambda pass the found row out.
        View[] found = new View[1];
        Device.waitFor(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is built fresh, with no recycled view, so it shows the adapter's
                // current data; rows without a name view are skipped.
                View v = adapter.getView(i, null, list);
                TextView text = v.findViewById(R.id.name);
                if (text != null && name.equals(text.getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            // Returning false makes waitFor poll again until a row with that name appears.
            return false;
        });
        return found[0];
    }

    private static <T extends Activity> T loaded(T profile) {
        // The name field fills only once the profile data has arrived, so later checks see loaded
        // fields.
        Device.waitFor(() -> !text(profile.findViewById(R.id.view_name)).isEmpty());
        return profile;
    }

    @Test
    public void friendsTabShowsRequestHoursLeftAndFriendsRowsOpenProfileAndChat() throws Exception {
        JSONObject me = user("friends.me@example.com");
        JSONObject asker = user("friends.asker@example.com");
        String friendRoom = friends(me, user("friends.pal@example.com"));
        // The asker's correction makes a pending request row, while the pal is already a friend.
        corrected(me, asker, "I eat rice", "I ate rice");
        MainActivity home = signIn(me);
        ListView list = list(tab(home, R.id.friends_tab, FriendsFragment.class));

        View request = row(list, "friends.asker");
        assertEquals(View.VISIBLE, request.findViewById(R.id.timer).getVisibility());
        // A fresh request shows 23:59 left on its timer; friend rows have no timer and show the
        // last chat message instead.
        assertEquals("23:59", text(request.findViewById(R.id.timer_text)));
        View friend = row(list, "friends.pal");
        assertEquals(View.GONE, friend.findViewById(R.id.timer).getVisibility());
        assertEquals("Thanks!", text(friend.findViewById(R.id.last_message)));

        // back_list_item_his opens the profile; opened from a request row, it gets no
        // like_back_page extra.
        request.findViewById(R.id.back_list_item_his).performClick();
        ProfilePageView profile = loaded(Device.next(home, ProfilePageView.class));
        assertEquals("friends.asker", text(profile.findViewById(R.id.view_name)));
        assertNull(profile.getIntent().getStringExtra("like_back_page"));

        // On a friend row, like_btn opens the chat for the room that friends returned, with
        // room_status "1".
        friend.findViewById(R.id.like_btn).performClick();
        ChattingActivity chat = Device.next(home, ChattingActivity.class);
        assertEquals(friendRoom, chat.getIntent().getStringExtra("room_id"));
        assertEquals("1", chat.getIntent().getStringExtra("room_status"));
    }

    @Test
    public void friendsProfileShowsPicturesAndCopiesContactIds() throws Exception {
        JSONObject me = user("profile.me@example.com");
        JSONObject pal = user("profile.pal@example.com");
        friends(me, pal);
        // The pal's profile data and picture are written on the server before sign-in, so the
        // profile loads them.
        as(pal, "SET_PROFILE_DATA", "whatsapp", "pal-wa", "description", "Hi from Seoul");
        as(pal, "ADD_MORE_IMAGES", "file_0", "picture");
        MainActivity home = signIn(me);
        row(list(tab(home, R.id.friends_tab, FriendsFragment.class)), "profile.pal").findViewById(R.id.back_list_item_his).performClick();
        ProfilePageView profile = loaded(Device.next(home, ProfilePageView.class));
        assertEquals("Hi from Seoul", text(profile.findViewById(R.id.description)));
        assertEquals("1", text(profile.findViewById(R.id.total_images))); // no cover: only the added picture

        // For a friend, tapping a contact id copies it to the clipboard and shows the copied
        // toast.
        profile.findViewById(R.id.whatsapp_app).performClick();
        assertEquals(profile.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pal-wa", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the picture adds ImagePagerFragment under that tag, and its counter reads
        // position over total.
        profile.findViewById(R.id.image_profile).performClick();
        Device.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment") != null);
        View pager = profile.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment").getView();
        assertEquals("1 / 1", text(pager.findViewById(R.id.images_counter_fr)));
        // Back removes the pager fragment rather than closing the profile.
        profile.onBackPressed();
        Device.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment") == null);
    }

    @Test
    public void friendsActivityReturnsTickedFriendsAddedToTheGivenOnes() throws Exception {
        JSONObject me = user("picker.me@example.com");
        JSONObject pal = user("picker.pal@example.com");
        JSONObject buddy = user("picker.buddy@example.com");
        friends(me, pal);
        friends(me, buddy);
        signIn(me);
        HashMap<String, String> given = new HashMap<>();
        // Only the keys matter here: buddy's id makes that row start ticked.
        given.put(buddy.getString("id"), "");
        FriendsActivity pick = Device.open(FriendsActivity.class,
                new Intent(Device.app(), FriendsActivity.class).putExtra("result", given));
        ListView list = ((PullToRefreshListView) pick.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        View buddyRow = row(list, "picker.buddy");
        assertTrue(((CheckBox) buddyRow.findViewById(R.id.checkBox1)).isChecked());
        row(list, "picker.pal").findViewById(R.id.checkBox1).performClick();
        // Save returns RESULT_OK with one map holding both the given ids and the newly ticked
        // ones.
        pick.findViewById(R.id.button_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(pick).getResultIntent().getSerializableExtra("result");
        assertEquals(2, result.size());
        assertTrue(result.containsKey(pal.getString("id")) && result.containsKey(buddy.getString("id")));
    }

    /** With no friends the list gives way to the no-friends message. */
    @Test
    public void friendsActivityWithoutFriendsShowsNoFriendsMessage() throws Exception {
        signIn(user("picker.alone@example.com"));
        FriendsActivity pick = Device.open(FriendsActivity.class,
                new Intent(Device.app(), FriendsActivity.class).putExtra("result", ""));
        // With no friends the error view becomes visible and the list is hidden.
        Device.waitFor(() -> pick.findViewById(R.id.no_friends_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pick.findViewById(R.id.pull_to_refresh_listview).getVisibility());
    }

    /**
     * A profile opened from a request row (not yet friends) refuses both the pictures and the
     * contact ids; so does one opened from a LIKE_PUSH; after LIKE_PUSH_BACK (accepted) both open.
     */
    @Test
    public void profileGatesPicturesAndContactsUntilFriends() throws Exception {
        JSONObject me = user("gate.me@example.com");
        JSONObject asker = user("gate.asker@example.com");
        as(asker, "SET_PROFILE_DATA", "skype", "asker-sk");
        MainActivity home = signIn(me);
        // The correction comes after sign-in, so its pushes are delivered to this device.
        corrected(me, asker, "I eat rice", "I ate rice");
        row(list(tab(home, R.id.friends_tab, FriendsFragment.class)), "gate.asker").findViewById(R.id.back_list_item_his).performClick();
        assertRefused(loaded(Device.next(home, ProfilePageView.class)));

        Notification like = Device.deliverEach().get(0); // LIKE_PUSH, then REPLY_PUSH replaces it
        ImageLoader.getInstance().destroy(); // the app's process ended before the tap
        // Tapping the LIKE_PUSH notification opens a profile of the asker that is still locked.
        Activity fromLike = loaded(Device.tap(like));
        assertEquals("gate.asker", text(fromLike.findViewById(R.id.view_name)));
        assertRefused((ProfileViewPush) fromLike);

        JSONObject author = user("gate.author@example.com");
        as(author, "SET_PROFILE_DATA", "skype", "author-sk");
        // Making the author and the signed-in user friends sends LIKE_PUSH_BACK.
        friends(author, me);
        Device.deliverPushes(); // LIKE_PUSH_BACK's notification is replaced at once by MESSAGE_PUSH's:
        // open what it opens (no extras; the screen reads what the push stored)
        ProfileViewPush fromLikeBack = loaded(Device.open(ProfileViewPush.class, new Intent(Device.app(), ProfileViewPush.class)));
        // Once they are friends, the contact id copies and the pictures open.
        fromLikeBack.findViewById(R.id.skype_app).performClick();
        ClipboardManager clipboard = (ClipboardManager) fromLikeBack.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("author-sk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        fromLikeBack.findViewById(R.id.image_profile).performClick();
        Device.waitFor(() -> fromLikeBack.getSupportFragmentManager()
                .findFragmentByTag("ImagePagerFragment") instanceof ImagePagerFragment);
    }

    private static void assertRefused(FragmentActivity screen) {
        screen.findViewById(R.id.skype_app).performClick();
        assertEquals(screen.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
        // Clearing the toasts makes the second check depend only on the picture tap.
        ShadowToast.reset();
        screen.findViewById(R.id.image_profile).performClick();
        assertEquals(screen.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        // A refused tap adds no pager fragment.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment"));
    }
}
