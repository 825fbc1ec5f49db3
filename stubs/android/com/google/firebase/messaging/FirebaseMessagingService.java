// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService
// (firebase-messaging), which no registry we reach serves. A plain service for the host to call:
// onMessageReceived(RemoteMessage) for each push message. No network.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that receives push messages.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each push message; nothing to do here.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
