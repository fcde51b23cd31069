/*
 * Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), which
 * no registry serves. Only the members the app calls. Registration makes a new token for this
 * device; delivery is stood in by the test/run side, which turns the stub server's queued pushes
 * into com.google.android.c2dm.intent.RECEIVE broadcasts.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * A new registration token for this device.
     */
    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored and nothing goes over the network; the library's register
        // asks the GCM servers and can throw IOException.
        return UUID.randomUUID().toString();
    }

    /**
     * The "message_type" extra of a received push; a plain message carries none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
