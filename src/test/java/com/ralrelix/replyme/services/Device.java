/*
 * Test-side helpers that stand in for a phone and for the other users of the app. The first
 * startServer call starts the stub server on a free port and publishes its URL in a system
 * property that post reads. user/as/answer/corrected/friends build the social state on the server
 * over plain HTTP, each step feeding ids from earlier replies into the next. Only waitFor turns
 * the main looper, so the app's asynchronous work moves forward only while a test waits or
 * delivers pushes. deliverEach turns the server's push queue for the app's stored token into GCM
 * broadcasts and runs the resulting intent service by hand, reading back the notification posted
 * with id 1.
 */
package com.ralrelix.replyme.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.ralrelix.replyme.stubserver.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device side of a run in Robolectric: the stub server on this machine, a Google account, the
 * main looper turned until the app's requests come back, and the server's queued pushes handed to
 * the app as GCM broadcasts. Also the other users, who act on the server directly while the device
 * acts through the app.
 */
public final class Device {

    /**
     * The server is shared by every test class in the JVM, so test data stays on it for the whole
     * run. Each test therefore uses its own email addresses.
     */
    private static StubServer server;

    /** Starts one stub server per test JVM, on a free port that SupportData.MAIN_URL then names. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            int port;
            // Port 0 lets the OS pick a free port. The socket is closed before the stub server
            // binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Setting this property before the server starts makes post, and the URL the app uses,
            // point at this port.
            System.setProperty("replyme.server", "http://localhost:" + port + "/");
            server = StubServer.start(port);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with this Google account and its own ANDROID_ID. */
    public static void addAccount(String email) {
        // The ANDROID_ID "device-" plus the email matches the device_id that user() registers, so
        // the device and the server account agree.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + email);
        shadowOf(AccountManager.get(app())).addAccount(new Account(email, "com.google"));
    }

    /** Turns the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted work runs before each check, so a condition that depends on a reply sees it
            // as soon as it is handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives the server and network threads time to answer before the
                // looper is turned again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, then creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // peek waits without consuming the intent. The get below then takes it, so a later call
        // sees only newer starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return open(expected, intent);
    }

    public static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        // setup runs the activity through create, start, resume and making it visible.
        return controller.setup().get();
    }

    /** The app's own preferences file. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static String pref(String key) {
        // A missing key reads as "", never null.
        return prefs().getString(key, "");
    }

    /** Posts a form to the server and returns its JSON reply. */
    public static JSONObject post(String endpoint, String... fields) throws Exception {
        // Fields come in name/value pairs, and each pair becomes one form-data part. For example,
        // ("mid", "a") gives one part named mid holding "a".
        String boundary = "devicerun";
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        // The fallback port is used only if startServer has not set the property.
        String base = System.getProperty("replyme.server", "http://localhost:8089/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // "\\A" matches only at the start of input, so next() returns the whole reply as one
            // string.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Makes this account on the server, as LanguageChooseActivity's save does; returns its profile. */
    public static JSONObject user(String email, String nativeLng, String learningLng) throws Exception {
        // The token "token-" plus the email is the device's push address. deliverEach later asks
        // for the pushes queued for the token the app has stored.
        return post("ADD_TOKEN", "mid", email, "token", "token-" + email, "device_id", "device-" + email,
                "native_lng", nativeLng, "learning_lng", learningLng);
    }

    /** A Korean learner of English. */
    public static JSONObject user(String email) throws Exception {
        return user(email, "ko", "en");
    }

    /** Posts to the server as this account. */
    public static JSONObject as(JSONObject user, String endpoint, String... fields) throws Exception {
        // mid and authkey from the user's profile come first, followed by the caller's pairs. For
        // example, as(u, "GET_IMAGES") posts only those four values.
        String[] all = new String[fields.length + 4];
        System.arraycopy(new String[] {"mid", user.getString("mid"), "authkey", user.getString("authkey")}, 0, all, 0, 4);
        System.arraycopy(fields, 0, all, 4, fields.length);
        return post(endpoint, all);
    }

    /** The author answers their next question and asks the given user to correct it; returns its id. */
    public static String answer(JSONObject author, String text, JSONObject asked) throws Exception {
        // The first question offered is answered, and the first history entry is taken as that
        // answer.
        String question = as(author, "GET_QUESTIONS").getJSONArray("questions").getJSONObject(0).getString("id");
        as(author, "ADD_ANSWER", "question_id", question, "answer", text, "data", asked.getString("id"));
        // GET_CORRECTIONS' history is read back to obtain the answer's a_id, which later calls
        // need.
        return as(author, "GET_CORRECTIONS").getJSONArray("history").getJSONObject(0).getJSONObject("answer").getString("a_id");
    }

    /** The author's answer, asked of the corrector and corrected by them; returns its id. */
    public static String corrected(JSONObject author, JSONObject corrector, String text, String correction) throws Exception {
        String aid = answer(author, text, corrector);
        as(corrector, "ADD_CORRECT", "answer_id", aid, "correct", correction, "edit_status", "0");
        return aid;
    }

    /** Two users made friends: the author's first message accepts the corrector's request; returns their room. */
    public static String friends(JSONObject author, JSONObject corrector) throws Exception {
        // The correction gives the author a friend request from the corrector. That request
        // carries the room id, read here as "rid".
        corrected(author, corrector, "I eat rice", "I ate rice");
        JSONArray requests = as(author, "GET_CORRECTIONS").getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("uid").equals(corrector.getString("id"))) {
                String room = requests.getJSONObject(i).getString("rid");
                // The author's "Thanks!" accepts the request and becomes the room's first message.
                as(author, "SEND_MESSAGE", "room_id", room, "message", "Thanks!");
                return room;
            }
        }
        throw new AssertionError("no request");
    }

    /** The corrections sent for this answer, as its author reads them. */
    public static JSONArray corrections(JSONObject author, String aid) throws Exception {
        return as(author, "GET_CORRECTION", "answer_id", aid).getJSONArray("history").getJSONObject(0)
                .getJSONArray("corrections");
    }

    /** Hands on every queued push (see deliverEach) and returns the last notification posted. */
    public static Notification deliverPushes() throws Exception {
        deliverEach();
        // The app's notifications share id 1, so this is the latest one, or null when none has
        // been posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Hands each push the server queued for this device to the app as the GCM broadcast, runs the
     * service that GcmBroadcastReceiver starts, and returns the notification shown after each.
     */
    public static List<Notification> deliverEach() throws Exception {
        List<Notification> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fetching the queue drains it for the token the app stored in its preferences.
        JSONArray pushes = post("PUSH_QUEUE", "token", pref("token")).getJSONArray("pushes");
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every field of the push becomes a string extra, as GCM delivers them.
                intent.putExtra(key, push.getString(key));
            }
            app().sendBroadcast(intent);
            // The broadcast reaches the receiver when the looper is turned, and the service it
            // starts is only recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            // Robolectric does not run started services, so the service is built and its
            // onHandleIntent called directly.
            GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
            service.onHandleIntent(started);
            shadowOf(Looper.getMainLooper()).idle();
            // Each entry is whatever id 1 holds after that push. If a push posts nothing, the
            // entry repeats the previous notification or is null.
            shown.add(shadowOf(manager).getNotification(1));
        }
        return shown;
    }

    /** Opens the screen that a tap on the notification opens. */
    public static Activity tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The target class is loaded from the name in the saved intent, so the same helper opens
        // any screen a notification points at.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private Device() {
    }
}
