/*
 * Stand-in for Firebase Cloud Messaging's service base class: the platform service an app's
 * messaging service extends. Messages and new tokens are delivered by calling onMessageReceived and
 * onNewToken (in runs and tests, directly; there is no messaging backend).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
