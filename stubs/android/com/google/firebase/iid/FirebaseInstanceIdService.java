// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid), which
// no registry we reach serves. A plain service for the host to call: onTokenRefresh() when the
// token changes. No network.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service told about a new push token.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token from FirebaseInstanceId has changed; nothing to do here.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
