/*
 * Receives Firebase data messages and posts a local notification for any payload that carries a
 * title. The public request code and extra keys are the values PushReceiver reads back from its
 * broadcast intents.
 */
package net.dramelix.alkatronic.lite.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import net.dramelix.alkatronic.lite.R;

public class PushService extends FirebaseMessagingService {

    private static final String TAG = "PushService";

    /**
     * This request code marks snooze broadcasts, and PushReceiver acts only on this value.
     */
    public static final int REQUEST_CODE_SNOOZE_CALIBRATION = 10001;

    /**
     * These are the intent extra keys shared with PushReceiver, and both sides must use the same
     * strings.
     */
    public static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";
    public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
    public static final String EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";
    public static final String EXTRA_MOTOR = "EXTRA_MOTOR";
    public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String,String> data = message.getData();
        // Only the data map is used, so a message with no data posts nothing.
        if (data != null){
            showNotification(data);
        }
    }

    /**
     * Shows a notification with the payload's title, if it has one.
     */
    private void showNotification(Map<String,String> data){
        String title = data.get("title");
        if (title != null){
            Random random = new Random();
            // nextInt(8999) returns 0 to 8998, which after adding 1000 gives a four-digit id from
            // 1000 to 9999. Each message therefore usually gets its own notification, but two
            // messages that draw the same id replace each other.
            int randomNumber = random.nextInt(8999) + 1000;

            NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final String CHANNEL_ID = "default";
            // From Android 8.0 (API 26) a notification is shown only on an existing channel, so
            // the "default" channel is created before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Alkatronic Channel", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Alkatronic channel description");
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Auto-cancel removes the notification when it is tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.push_icon)
                            .setAutoCancel(true);

            mNotificationManager.notify(randomNumber, mBuilder.build());
        }
    }

}
