/*
 * Robolectric test that each push the server sends for a correction, a friend request, an accepted
 * request or a chat message becomes a notification with the expected screen, title and text, and
 * leaves its id in the app's preferences. Users act on the stub server through Device, and their
 * pushes reach the signed-in device only through deliverPushes or deliverEach. opens checks a
 * notification's content intent and text extras, and returns the intent for further checks.
 */
package com.ralrelix.replyme.services;

import android.app.Notification;
import android.content.Intent;

import com.ralrelix.replyme.R;
import com.ralrelix.replyme.chat.ChattingActivity;
import com.ralrelix.replyme.push.CorrectionPush;
import com.ralrelix.replyme.push.ProfileViewPush;
import com.ralrelix.replyme.push.ReplyMessagePush;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ralrelix.replyme.HomeTest.signIn;
import static com.ralrelix.replyme.services.Device.answer;
import static com.ralrelix.replyme.services.Device.corrected;
import static com.ralrelix.replyme.services.Device.friends;
import static com.ralrelix.replyme.services.Device.user;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each push method the server sends becomes a notification that opens its own screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void server() throws Exception {
        Device.startServer();
    }

    private static Intent opens(Notification notification, Class<?> screen, String title, String text) {
        // The target screen is read from the intent saved in the notification's PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        return intent;
    }

    @Test
    public void eachPushMethodOpensItsScreen() throws Exception {
        JSONObject me = user("push.me@example.com");
        JSONObject pal = user("push.pal@example.com");
        JSONObject buddy = user("push.buddy@example.com");
        signIn(me);
        // The like text comes from resources, so the check does not depend on its wording.
        String likes = Device.app().getString(R.string.like_push_text);

        answer(pal, "I live in Busan", me);
        // pal answering and asking me yields one push, shown with pal's name and the answer text.
        opens(Device.deliverPushes(), CorrectionPush.class, "push.pal", "I live in Busan");
        // The answer text is also kept in preferences under answer_text_push.
        assertEquals("I live in Busan", Device.pref("answer_text_push"));

        corrected(me, pal, "I eat rice", "I ate rice"); // LIKE_PUSH for the new request, then REPLY_PUSH
        List<Notification> shown = Device.deliverEach();
        opens(shown.get(0), ProfileViewPush.class, "push.pal", likes);
        // The like push stores the requesting user's id and the like_back_page marker.
        assertEquals(pal.getString("id"), Device.pref("user_id"));
        assertEquals("like_back_page", Device.pref("like_back_page"));
        // The reply push stores the corrector's id under user_id_push, a key separate from the
        // like push's user_id.
        opens(shown.get(1), ReplyMessagePush.class, "push.pal", "I ate rice");
        assertEquals(pal.getString("id"), Device.pref("user_id_push"));

        String room = friends(buddy, me); // SEND_TO_CORRECT_TEXT, LIKE_PUSH_BACK, MESSAGE_PUSH
        shown = Device.deliverEach();
        // Index 0 is the correction request from buddy, which is not checked here. Index 1 is the
        // like back, shown after me accepts.
        opens(shown.get(1), ProfileViewPush.class, "push.buddy", likes);
        Intent chat = opens(shown.get(2), ChattingActivity.class, "push.buddy", "Thanks!");
        // The message notification opens the chat for the same room that friends() returned.
        assertEquals(room, chat.getStringExtra("room_id"));
        assertEquals(buddy.getString("id"), Device.pref("user_id"));
        // The like back stores like_back_page_back, not like_back_page.
        assertEquals("like_back_page_back", Device.pref("like_back_page"));
    }
}
