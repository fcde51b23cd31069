package com.ralrelix.replyme.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ralrelix.replyme.stubserver.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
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
 * the app as GCM broadcasts.
 */
public final class Device {

    private static StubServer server;

    /** Starts one stub server per test JVM, on a free port that SupportData.MAIN_URL then names. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("replyme.server", "http://localhost:" + port + "/");
            server = StubServer.start(port);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with this Google account and its own ANDROID_ID. */
    public static void addAccount(String email) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + email);
        shadowOf(AccountManager.get(app())).addAccount(new Account(email, "com.google"));
    }

    /** Turns the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, then creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return open(expected, intent);
    }

    public static <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        return controller.setup().get();
    }

    public static String pref(String key) {
        return app().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, "");
    }

    /** Posts a form to the server and returns its JSON reply. */
    public static JSONObject post(String endpoint, String... fields) throws Exception {
        String boundary = "devicerun";
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        String base = System.getProperty("replyme.server", "http://localhost:8089/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Hands each push the server queued for this device to the app as the GCM broadcast, runs the
     * service that GcmBroadcastReceiver starts, and returns the last notification posted.
     */
    public static Notification deliverPushes() throws Exception {
        JSONArray pushes = post("PUSH_QUEUE", "token", pref("token")).getJSONArray("pushes");
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
            for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, push.getString(key));
            }
            app().sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
            service.onHandleIntent(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /** Opens the screen that a tap on the notification opens. */
    public static Activity tap(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private Device() {
    }
}
