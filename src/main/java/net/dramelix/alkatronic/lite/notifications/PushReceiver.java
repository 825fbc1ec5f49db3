/*
 * Handles the snooze-calibration broadcast sent from a notification. For an alkatronic device it
 * asks the server to snooze the alert once per listed motor, then dismisses the notification.
 */
package net.dramelix.alkatronic.lite.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dramelix.alkatronic.lite.APIManager;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as -1, so broadcasts without this request code are ignored.
        int requestCode = intent.getIntExtra(PushService.EXTRA_REQUEST_CODE, -1);
        if (requestCode == PushService.REQUEST_CODE_SNOOZE_CALIBRATION) {
            int deviceId = intent.getIntExtra(PushService.EXTRA_DEVICE_ID, -1);
            String deviceType = intent.getStringExtra(PushService.EXTRA_DEVICE_TYPE);
            String motorString = intent.getStringExtra(PushService.EXTRA_MOTOR);
            // The snooze is sent only for a positive device id, a non-empty motor list and a
            // device type equal to "alkatronic", ignoring case.
            if ((deviceId > 0) && (deviceType != null) && (motorString != null) && (motorString.length() > 0)
                    && (deviceType.equalsIgnoreCase("alkatronic"))) {
                // A comma-separated list such as "A,B" produces two snooze calls, one per motor.
                String[] motors = motorString.split(",");
                for (int i = 0; i < motors.length; i++) {
                    APIManager.snoozeCalibrationAlert(deviceId, motors[i]);
                }
            }

            // This runs even when the device checks fail, so the notification is cleared whenever
            // a positive id was passed.
            int notificationId = intent.getIntExtra(PushService.EXTRA_NOTIFICATION_ID, -1);
            if (notificationId > 0) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notificationId);
            }
        }
    }

}
