// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (firebase-messaging), which
// no registry we reach serves. A push message made from its data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message and its key/value data.
 */
public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        this.mData = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return this.mData;
    }

}
