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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.HomeTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 friends tab, J9 profile view, J14 FriendsActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    /** A Korean learner of English made on the server; returns its profile (id, mid, authkey). */
    public static JSONObject user(String email) throws Exception {
        return HomeTest.signUp(email, "ko", "en");
    }

    /** The author answers to the corrector, who corrects it; returns the room between them. */
    public static String corrected(JSONObject author, JSONObject corrector) throws Exception {
        as(author, "ADD_ANSWER", "question_id", "1", "answer", "I eat rice", "data", corrector.getString("id"));
        JSONArray asked = as(corrector, "GET_CORRECTIONS").getJSONArray("corrections");
        as(corrector, "ADD_CORRECT", "answer_id", asked.getJSONObject(0).getString("answer_id"),
                "correct", "I ate rice", "edit_status", "0");
        JSONObject rooms = as(author, "GET_CORRECTIONS");
        for (String kind : new String[] {"requests", "friends"}) {
            for (int i = 0; i < rooms.getJSONArray(kind).length(); i++) {
                JSONObject room = rooms.getJSONArray(kind).getJSONObject(i);
                if (room.getString("uid").equals(corrector.getString("id"))) {
                    return room.getString("rid");
                }
            }
        }
        throw new AssertionError("no room");
    }

    /** Two users made friends: the author's first message accepts the corrector's request. */
    public static String friends(JSONObject author, JSONObject corrector) throws Exception {
        String room = corrected(author, corrector);
        as(author, "SEND_MESSAGE", "room_id", room, "message", "Thanks!");
        return room;
    }

    /** Signs the device in as this known account through the launcher; returns the home screen. */
    public static MainActivity signIn(JSONObject user) throws Exception {
        Device.addAccount(user.getString("mid"));
        return HomeTest.launch();
    }

    private static FriendsFragment friendsTab(MainActivity home) {
        home.findViewById(R.id.friends_tab).performClick();
        Device.waitFor(() -> home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FriendsFragment && f.getView() != null));
        return (FriendsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FriendsFragment).findFirst().get();
    }

    private static ListView list(FriendsFragment tab) {
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.pull_to_refresh_likes)).getRefreshableView();
    }

    /** The row the list's own adapter draws for this name, waiting until it is there. */
    private static View row(ListView list, String name) {
        View[] found = new View[1];
        Device.waitFor(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, list);
                TextView text = v.findViewById(R.id.name);
                if (text != null && name.equals(text.getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T loaded(T profile) {
        Device.waitFor(() -> !text(profile, R.id.view_name).isEmpty());
        return profile;
    }

    @Test
    public void friendsTabShowsRequestHoursLeftAndFriendsRowsOpenProfileAndChat() throws Exception {
        JSONObject me = user("j7.me@example.com");
        JSONObject asker = user("j7.asker@example.com");
        String friendRoom = friends(me, user("j7.pal@example.com"));
        corrected(me, asker);
        MainActivity home = signIn(me);
        ListView list = list(friendsTab(home));

        View request = row(list, "j7.asker");
        assertEquals(View.VISIBLE, request.findViewById(R.id.timer).getVisibility());
        assertEquals("23:59", ((TextView) request.findViewById(R.id.timer_text)).getText().toString());
        View friend = row(list, "j7.pal");
        assertEquals(View.GONE, friend.findViewById(R.id.timer).getVisibility());
        assertEquals("Thanks!", ((TextView) friend.findViewById(R.id.last_message)).getText().toString());

        request.findViewById(R.id.back_list_item_his).performClick();
        ProfilePageView profile = loaded(Device.next(home, ProfilePageView.class));
        assertEquals("j7.asker", text(profile, R.id.view_name));
        assertNull(profile.getIntent().getStringExtra("like_back_page"));

        friend.findViewById(R.id.like_btn).performClick();
        ChattingActivity chat = Device.next(home, ChattingActivity.class);
        assertEquals(friendRoom, chat.getIntent().getStringExtra("room_id"));
    }

    @Test
    public void friendsProfileShowsPicturesAndCopiesContactIds() throws Exception {
        JSONObject me = user("j9.me@example.com");
        JSONObject pal = user("j9.pal@example.com");
        friends(me, pal);
        as(pal, "SET_PROFILE_DATA", "whatsapp", "pal-wa", "description", "Hi from Seoul");
        Device.post("ADD_MORE_IMAGES", "mid", pal.getString("mid"), "file_0", "picture");
        MainActivity home = signIn(me);
        row(list(friendsTab(home)), "j9.pal").findViewById(R.id.back_list_item_his).performClick();
        ProfilePageView profile = loaded(Device.next(home, ProfilePageView.class));
        assertEquals("Hi from Seoul", text(profile, R.id.description));
        assertEquals("2", text(profile, R.id.total_images));

        profile.findViewById(R.id.whatsapp_app).performClick();
        assertEquals(profile.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pal-wa", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        profile.findViewById(R.id.image_profile).performClick();
        Device.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment") != null);
        View pager = profile.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment").getView();
        assertEquals("1 / 2", ((TextView) pager.findViewById(R.id.images_counter_fr)).getText().toString());
        profile.onBackPressed();
        Device.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment") == null);
    }

    @Test
    public void friendsActivityReturnsTickedFriendsAddedToTheGivenOnes() throws Exception {
        JSONObject me = user("j14.me@example.com");
        JSONObject pal = user("j14.pal@example.com");
        JSONObject buddy = user("j14.buddy@example.com");
        friends(me, pal);
        friends(me, buddy);
        signIn(me);
        HashMap<String, String> given = new HashMap<>();
        given.put(buddy.getString("id"), "");
        FriendsActivity pick = Device.open(FriendsActivity.class,
                new Intent(Device.app(), FriendsActivity.class).putExtra("result", given));
        ListView list = ((PullToRefreshListView) pick.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        View buddyRow = row(list, "j14.buddy");
        assertTrue(((CheckBox) buddyRow.findViewById(R.id.checkBox1)).isChecked());
        row(list, "j14.pal").findViewById(R.id.checkBox1).performClick();
        pick.findViewById(R.id.button_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(pick).getResultIntent().getSerializableExtra("result");
        assertEquals(2, result.size());
        assertTrue(result.containsKey(pal.getString("id")) && result.containsKey(buddy.getString("id")));
    }

    /** With no friends the list gives way to the no-friends message. */
    @Test
    public void friendsActivityWithoutFriendsShowsNoFriendsMessage() throws Exception {
        signIn(user("j14.alone@example.com"));
        FriendsActivity pick = Device.open(FriendsActivity.class,
                new Intent(Device.app(), FriendsActivity.class).putExtra("result", ""));
        Device.waitFor(() -> pick.findViewById(R.id.no_friends_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pick.findViewById(R.id.pull_to_refresh_listview).getVisibility());
    }

    /** Hours left come from the stored request_time; "0" and "null" show none; hours pass 24 unwrapped. */
    @Test
    public void requestHoursLeftFollowTheStoredRequestTime() throws Exception {
        JSONObject me = user("hours.me@example.com");
        corrected(me, user("hours.asker@example.com"));
        MainActivity home = signIn(me);
        FriendsFragment tab = friendsTab(home);
        ListView list = list(tab);
        row(list, "hours.asker");
        JSONArray requests = as(me, "GET_CORRECTIONS").getJSONArray("requests");
        String[][] cases = {{"" + (System.currentTimeMillis() + 5430000), "01:30"},
                {"" + (System.currentTimeMillis() + 90030000), "25:00"}, {"0", null}, {"null", null}};
        for (String[] c : cases) {
            home.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("request_time", c[0]).commit();
            tab.setData(null, requests); // drawn at once, with no turn of the looper for a late reply
            View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
            if (c[1] == null) {
                assertEquals(View.GONE, first.findViewById(R.id.timer).getVisibility());
            } else {
                assertEquals(c[1], ((TextView) first.findViewById(R.id.timer_text)).getText().toString());
            }
        }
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
        corrected(me, asker);
        row(list(friendsTab(home)), "gate.asker").findViewById(R.id.back_list_item_his).performClick();
        assertRefused(loaded(Device.next(home, ProfilePageView.class)));

        Notification like = Device.deliverPushes();
        ImageLoader.getInstance().destroy(); // the app's process ended before the tap
        Activity fromLike = loaded(Device.tap(like));
        assertEquals("gate.asker", text(fromLike, R.id.view_name));
        assertRefused((ProfileViewPush) fromLike);

        JSONObject author = user("gate.author@example.com");
        as(author, "SET_PROFILE_DATA", "skype", "author-sk");
        String room = corrected(author, me);
        as(author, "SEND_MESSAGE", "room_id", room, "message", "Deal");
        Device.deliverPushes(); // LIKE_PUSH_BACK's notification is replaced at once by MESSAGE_PUSH's:
        // open what it opens (no extras; the screen reads what the push stored)
        ProfileViewPush fromLikeBack = loaded(Device.open(ProfileViewPush.class, new Intent(Device.app(), ProfileViewPush.class)));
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
        ShadowToast.reset();
        screen.findViewById(R.id.image_profile).performClick();
        assertEquals(screen.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("ImagePagerFragment"));
    }
}
