/*
 * Robolectric tests for the chat screen, run against the stub server that Device starts once per
 * JVM. Each test creates fresh users on that server and makes them friends, which gives a room
 * that already holds the author's "Thanks!". The device then signs in as one user while the other
 * users post straight to the server. shown() reads the list back row by row, so the tests can
 * check what is drawn. Pushes reach the app only when a test calls Device.deliverPushes, so a test
 * checks for a notification, or for its absence, right after that call.
 */
package com.ralrelix.replyme.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.services.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.ralrelix.replyme.HomeTest.signIn;
import static com.ralrelix.replyme.services.Device.as;
import static com.ralrelix.replyme.services.Device.friends;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A room's messages, sending one, and one arriving live while the room is shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void server() throws Exception {
        // Device.startServer is guarded by a null check, so every test class can call it and only
        // the first call starts a server.
        Device.startServer();
    }

    /** The messages as the list draws them: "me: text" on the right, "name: text" on the left. */
    private static List<String> shown(ChattingActivity chat) {
        ListView list = chat.findViewById(R.id.chat_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Adapter positions count the header views too, so the loop starts past them and returns
        // only message rows.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a new row for each position, so
            // the text is read from the adapter whether or not the ListView has laid out that row.
            View row = adapter.getView(i, null, list);
            // A row counts as the user's own only when my_ll is visible. Any other row is read
            // from the friend_* views.
            boolean mine = row.findViewById(R.id.my_ll).getVisibility() == View.VISIBLE;
            TextView name = row.findViewById(mine ? R.id.my_name : R.id.friend_name);
            TextView text = row.findViewById(mine ? R.id.my_message : R.id.friend_message);
            // For example, a friend row named "chat.pal" holding "How are you?" becomes "chat.pal:
            // How are you?", while an own row becomes "me: " plus its text.
            rows.add((mine ? "me" : name.getText()) + ": " + text.getText());
        }
        return rows;
    }

    private static void cancelNotifications() {
        ((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    public void chatFromMessageNotificationShowsRoomSendsAndReceivesLive() throws Exception {
        JSONObject me = user("chat.me@example.com");
        JSONObject pal = user("chat.pal@example.com");
        // friends() has me correct-ask pal and then send "Thanks!" into the new room. The room
        // therefore starts with one message from me.
        String room = friends(me, pal);
        signIn(me);
        as(pal, "SEND_MESSAGE", "room_id", room, "message", "How are you?");
        // deliverPushes returns the notification with id 1. Tapping it opens the activity its
        // content intent names, which here is the chat for pal's message.
        ChattingActivity chat = (ChattingActivity) Device.tap(Device.deliverPushes());
        // The messages arrive through a server round trip, so the looper is turned until both rows
        // exist.
        Device.waitFor(() -> shown(chat).size() == 2);
        // Rows come oldest first: the "Thanks!" sent by friends(), then pal's message.
        assertEquals(List.of("me: Thanks!", "chat.pal: How are you?"), shown(chat));
        assertEquals("What did you eat for breakfast today?",
                ((TextView) chat.findViewById(R.id.text_question)).getText().toString());

        // With the text field still empty, send only shows the message_empty toast.
        chat.findViewById(R.id.send_message).performClick();
        assertEquals(chat.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
        ((TextView) chat.findViewById(R.id.message_text)).setText("Fine, thanks");
        chat.findViewById(R.id.send_message).performClick();
        // A third row appearing shows that the send went through.
        Device.waitFor(() -> shown(chat).size() == 3);
        assertEquals("", ((TextView) chat.findViewById(R.id.message_text)).getText().toString());
        // The room is read back as pal through the server. Index 2 follows "Thanks!" and "How are
        // you?", which confirms the message was stored and not just drawn.
        JSONArray held = as(pal, "GET_MESSAGES", "room_id", room).getJSONArray("data");
        assertEquals("Fine, thanks", held.getJSONObject(2).getString("message"));

        // Cancelling every notification first means the assertNull below can only pass if the app
        // posted nothing for "Great".
        cancelNotifications();
        as(pal, "SEND_MESSAGE", "room_id", room, "message", "Great");
        assertNull(Device.deliverPushes());
        // While the room is shown, the message is added live as the fourth row instead of becoming
        // a notification.
        assertEquals("chat.pal: Great", shown(chat).get(3));
    }

    /** Another room's message, or this room's once the chat is no longer shown, is a notification. */
    @Test
    public void liveMessageOnlyWhileShownAndForItsOwnRoom() throws Exception {
        JSONObject me = user("live.me@example.com");
        JSONObject pal = user("live.pal@example.com");
        JSONObject buddy = user("live.buddy@example.com");
        String palRoom = friends(me, pal);
        String buddyRoom = friends(me, buddy);
        signIn(me);
        // The activity is built through its own controller, unlike Device.open, so the test can
        // pause it later.
        ActivityController<ChattingActivity> controller = Robolectric.buildActivity(ChattingActivity.class,
                new Intent(Device.app(), ChattingActivity.class).putExtra("room_id", palRoom)).setup();
        ChattingActivity chat = controller.get();
        // Only the "Thanks!" from friends() is in pal's room at this point.
        Device.waitFor(() -> shown(chat).size() == 1);

        as(buddy, "SEND_MESSAGE", "room_id", buddyRoom, "message", "Other room");
        Notification other = Device.deliverPushes();
        // A message for another room becomes a notification that opens that room, and the open
        // chat's list stays at one row.
        assertEquals(buddyRoom, shadowOf(other.contentIntent).getSavedIntent().getStringExtra("room_id"));
        assertEquals(1, shown(chat).size());

        // After pause the chat is no longer shown, so a message for its own room must also come as
        // a notification.
        controller.pause();
        as(pal, "SEND_MESSAGE", "room_id", palRoom, "message", "Still there?");
        Notification later = Device.deliverPushes();
        assertEquals("Still there?", later.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(palRoom, shadowOf(later.contentIntent).getSavedIntent().getStringExtra("room_id"));
        assertEquals(1, shown(chat).size());
    }

    /** A room the user is not in is refused by the server and shown as unknown_error. */
    @Test
    public void roomNotOneselfsShowsUnknownError() throws Exception {
        JSONObject me = user("stranger.me@example.com");
        // The room belongs to two other users, so me is not a member of it.
        String room = friends(user("stranger.a@example.com"), user("stranger.b@example.com"));
        signIn(me);
        ChattingActivity chat = Device.open(ChattingActivity.class,
                new Intent(Device.app(), ChattingActivity.class).putExtra("room_id", room));
        // The error arrives asynchronously, so the looper is turned until the unknown_error toast
        // is the latest one.
        Device.waitFor(() -> chat.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shown(chat).size());
    }
}
