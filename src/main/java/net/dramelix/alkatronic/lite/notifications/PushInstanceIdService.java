package net.dramelix.alkatronic.lite.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.dramelix.alkatronic.lite.APIManager;

public class PushInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "PushInstanceIdService";

    /**
     * The Application's current Instance ID token is no longer valid
     * and thus a new one must be requested.
     */
    @Override
    public void onTokenRefresh() {
        // Called by Firebase when the token changes; the new token is passed on to the server.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Send the refreshed Instance ID token to the server.
        APIManager.registerPushToken(refreshedToken);
    }

}
