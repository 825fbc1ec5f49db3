/*
 * Covers the push side of the app: PushService turning Firebase messages into notifications,
 * PushInstanceIdService registering a new token, PushReceiver handling the snooze-calibration
 * broadcast, and remote debug logging. Each test gets a fresh cloud service and reads
 * notifications through the NotificationManager's shadow. Tests that need a session first log in
 * with the seed account through the login screen. Effects on the service are checked through its
 * recorded calls and its account and device JSON, waiting wherever the effect arrives later.
 */
package net.dramelix.alkatronic.lite.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import net.dramelix.alkatronic.lite.AppTestSupport;
import net.dramelix.alkatronic.lite.activities.LoginActivity;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * Push messages show a notification, a new push token is registered, the
 * snooze-calibration broadcast snoozes and cancels; debug log entries go to the service when the
 * login enabled remote logging.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private CloudStandIn mCloud;
    private Application mApplication;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        mCloud = AppTestSupport.startCloud();
        mApplication = RuntimeEnvironment.getApplication();
        // The shadow of the system NotificationManager lets the tests count and read the
        // notifications and channels the app posts.
        mNotifications = shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void aPushMessageWithATitleShowsANotification() {
        PushService service = Robolectric.setupService(PushService.class);

        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("body", "no title")));
        // A message without a title posts nothing.
        assertEquals(0, mNotifications.size());

        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "dKH out of range")));
        assertEquals(1, mNotifications.size());
        Notification notification = mNotifications.getAllNotifications().get(0);
        assertEquals("dKH out of range", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification uses a channel with the id default, and that channel is created on the
        // manager.
        assertEquals("default", notification.getChannelId());
        assertEquals("default", mNotifications.getNotificationChannels().get(0).getId());
    }

    @Test
    public void aNewPushTokenIsStoredForTheAccount() {
        // A session is needed before the token can be registered for the account.
        logIn();

        Robolectric.setupService(PushInstanceIdService.class).onTokenRefresh();

        AppTestSupport.await("the token to be registered", () -> !mCloud.calls("registerPushToken").isEmpty());
        // The first stored push token is the one Firebase reports for this instance.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), mCloud.account().optJSONArray("push_tokens").optString(0));
    }

    @Test
    public void theSnoozeBroadcastSnoozesEachMotorAndCancels() {
        logIn();
        PushService service = Robolectric.setupService(PushService.class);

        // A wrong device type and an empty motor list snooze nothing but still cancel.
        sendSnooze(showNotification(service), 1, "dosetronic", "B");
        // showNotification asserts exactly one active notification each time, so each new one
        // proves that the broadcast before it cancelled the last.
        sendSnooze(showNotification(service), 1, "alkatronic", "");
        assertEquals(0, mNotifications.size());

        // The type is accepted with a capital A, and the motor list is split at the comma into A
        // and C.
        sendSnooze(showNotification(service), 1, "Alkatronic", "A,C");
        assertEquals(0, mNotifications.size());

        // Requests go out one after another: once C is snoozed, any earlier request was answered.
        AppTestSupport.await("pump C to be snoozed", () -> snoozed().has("C"));
        // There is one snoozeCalibrationAlert call per motor, and only A and C end up snoozed.
        assertEquals(2, mCloud.calls("snoozeCalibrationAlert").size());
        assertEquals(2, snoozed().length());
        assertTrue(snoozed().has("A"));
    }

    @Test
    public void debugLogEntriesGoOutOnlyWhenTheLoginEnabledThem() throws Exception {
        ActivityController<LoginActivity> login = logIn();
        // Pausing here means the resume below produces the onResume entry the test looks for.
        login.pause();

        // Logged in again with remote logging on, the screen's next entry goes to the service.
        mCloud.account().put("is_enable_remote_log", true);
        AppTestSupport.logIn(login.get(), mCloud.account().optString("email"), mCloud.account().optString("password"));
        // A second getDevices call shows the second login has finished.
        AppTestSupport.await("the second login", () -> mCloud.calls("getDevices").size() == 2);
        login.resume();

        // Requests go out one after another, so an entry of the pause would be here first.
        AppTestSupport.await("the debug log", () -> mCloud.account().optJSONArray("debug_logs").length() > 0);
        JSONObject entry = mCloud.account().optJSONArray("debug_logs").getJSONObject(0);
        // Only one entry went out, so nothing was sent while logging was off.
        assertEquals(1, mCloud.calls("addDebugLog").size());
        assertEquals("Activity", entry.getString("tag"));
        assertEquals("activities.LoginActivity onResume", entry.getString("message"));
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------
    /**
     * Logs in with the seed account through the login screen, which stays open.
     */
    private ActivityController<LoginActivity> logIn() {
        ActivityController<LoginActivity> login = AppTestSupport.openLogin(AppTestSupport.launchMain());
        // The login screen stays open; waiting for the AK10000001 row means the login and the
        // device list have both come back.
        AppTestSupport.logIn(login.get(), mCloud.account().optString("email"), mCloud.account().optString("password"));
        AppTestSupport.awaitDeviceRow(login.get(), "AK10000001");
        return login;
    }

    /**
     * Pushes a calibration alert and returns the id of the notification it shows.
     */
    private int showNotification(PushService service) {
        // Only one notification may be active, so its id is the one the snooze should cancel.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("title", "Calibrate your pumps")));
        assertEquals(1, mNotifications.size());
        return mNotifications.getActiveNotifications()[0].getId();
    }

    private JSONObject snoozed() {
        JSONObject service = mCloud.alkatronic(1).optJSONObject("service");
        // Missing service data or a missing snooze map both read as an empty object, so has() is
        // false until the first snooze lands.
        JSONObject snoozed = service == null ? null : service.optJSONObject("snoozed_calibration_alerts");
        return snoozed == null ? new JSONObject() : snoozed;
    }

    private void sendSnooze(int notificationId, int deviceId, String deviceType, String motors) {
        // An explicit component sends the broadcast straight to PushReceiver, with the extras
        // PushService defines for a snooze request.
        Intent intent = new Intent().setComponent(new ComponentName(mApplication, PushReceiver.class))
                .putExtra(PushService.EXTRA_REQUEST_CODE, PushService.REQUEST_CODE_SNOOZE_CALIBRATION)
                .putExtra(PushService.EXTRA_DEVICE_ID, deviceId)
                .putExtra(PushService.EXTRA_DEVICE_TYPE, deviceType)
                .putExtra(PushService.EXTRA_MOTOR, motors)
                .putExtra(PushService.EXTRA_NOTIFICATION_ID, notificationId);
        mApplication.sendBroadcast(intent);
        // idle is called after the broadcast, before the caller checks notifications.
        AppTestSupport.idle();
    }
}
