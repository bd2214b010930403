// Stand-in for Google's push registration (play-services-gcm, not served by any registry): gives a
// registration id generated once per process. Only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
    private static String regId = null;

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (regId == null) {
            regId = UUID.randomUUID().toString();
        }
        return regId;
    }
}
