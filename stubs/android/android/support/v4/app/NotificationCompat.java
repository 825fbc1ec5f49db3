// Stand-in for the Android support library's android.support.v4.app.NotificationCompat
// (com.android.support:support-compat), which no registry we reach serves. Only the builder
// members the app calls, each passed on to the platform's android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Holds the notification builder.
 */
public class NotificationCompat {

    private NotificationCompat() {
    }

    /**
     * Builds a notification for the given channel through the platform builder.
     */
    public static class Builder {

        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            // Needs API 26; the library's builder also works on older platforms.
            this.mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            this.mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            return this.mBuilder.build();
        }

    }

}
