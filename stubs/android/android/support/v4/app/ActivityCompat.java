// Stand-in for the Android support library's android.support.v4.app.ActivityCompat
// (com.android.support:support-compat), which no registry we reach serves. Only the members the
// app calls: permission check and permission request, passed on to the platform.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Permission helpers that hand over to the platform's own calls.
 */
public class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkSelfPermission(permission);
    }

    /**
     * Asks the user for the permissions; the answer arrives in the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Platform call only; the library answers itself below API 23.
        activity.requestPermissions(permissions, requestCode);
    }

}
