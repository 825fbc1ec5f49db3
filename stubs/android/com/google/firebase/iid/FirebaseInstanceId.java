// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid), which no
// registry we reach serves. No network: it makes one token (a random UUID) the first time one is
// asked for and hands out that same token for the rest of the process.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The app instance's push token.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public synchronized String getToken() {
        if (this.mToken == null) {
            // The token is never null, unlike Firebase's, which can return null.
            this.mToken = UUID.randomUUID().toString();
        }
        return this.mToken;
    }

}
