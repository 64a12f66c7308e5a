/*
 * Robolectric tests of BaseAppActivity's static helpers: local notifications through AlarmManager
 * and a receiver, opening an app or a URL, the rate-me dialog, orientation, multi-touch, hardware
 * acceleration, device info and main-thread dispatch. Before each test ShadowIAP is reset and the
 * static sActivity is cleared, so no activity from an earlier test stays set.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.WindowManager;

import com.rennoto.plugin.iap.ShadowIAP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BaseAppActivityTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        ShadowIAP.reset();
        BaseAppActivity.sActivity = null;
    }

    private void launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void localNotification() throws Exception {
        // A launch that is not the task root comes first; the scheduling below must still work
        // after the normal launch that follows.
        controller = Robolectric.buildActivity(AppActivity.class);
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        launch();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        // The arguments are the text, a delay in seconds and an id. A delay of 120 gives a trigger
        // near now plus 120000 ms, which is checked within 5000 ms.
        BaseAppActivity.showLocalNotification("Your lives are full", 60, 3);
        BaseAppActivity.showLocalNotification("A gift is waiting", 120, 7);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Cancelling id 3 removes only its alarm and leaves the one for id 7.
        BaseAppActivity.cancelLocalNotification(3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 120000) < 5000);

        // Robolectric hands explicit broadcasts to no manifest receiver: deliver it as Android does.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver class is looked up in the manifest, built by reflection and handed the
        // saved intent, as the system would do.
        String receiver = activity.getPackageManager().getReceiverInfo(fired.getComponent(), 0).name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(activity, fired);
        // The notification carries id 7, as scheduled. Its title is the app name, its text is the
        // message, and its channel is registered with the manager.
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("A gift is waiting", shadowOf(notification).getContentText());
        assertEquals(notification.getChannelId(), notifications.getNotificationChannel(notification.getChannelId()).getId());

        // A plain BaseNotificationReceiver given only id 9 adds no notification.
        new BaseNotificationReceiver().onReceive(activity, new Intent().putExtra("notification_id", 9));
        assertEquals(1, shadowOf(notifications).size());

        BaseAppActivity.showLocalNotification("Come back", 60, 1);
        // After another notification is scheduled and the activity goes through pause and resume,
        // exactly one alarm must remain.
        controller.pause().resume();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void openApplication() {
        launch();
        // An installed package, here the app itself, is started directly. A missing package falls
        // back to viewing the given URL.
        BaseAppActivity.openApplication(activity.getPackageName(), "https://example.com/app");
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        BaseAppActivity.openApplication("com.example.missing", "https://example.com/app");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/app", view.getDataString());
    }

    @Test
    public void rateMeDialog() {
        launch();
        // %APPNAME% and %STORE% in the title and message are replaced by the app name and the
        // store argument.
        BaseAppActivity.showRateMeDialog("market://details?id=game", "Google Play", "Enjoying %APPNAME%?",
                "Rate us on %STORE%", "Rate", "Later");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying " + activity.getString(R.string.app_name) + "?", shadowOf(dialog).getTitle().toString());
        assertEquals("Rate us on Google Play", shadowOf(dialog).getMessage().toString());
        // The looper is idled after each click before the result is checked. The positive button
        // opens the store URL; the neutral button dismisses the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());

        BaseAppActivity.showRateMeDialog("market://details?id=game", "Google Play", "t", "m", "Rate", "Later");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenAndTouchSettings() {
        // Set before launch, the choice is applied once the view exists; set afterward, it takes
        // effect at once.
        BaseAppActivity.setMultiTouchEnabled(false);
        launch();
        assertFalse(activity.getGLSurfaceView().isMultipleTouchEnabled());
        BaseAppActivity.setMultiTouchEnabled(true);
        assertTrue(activity.getGLSurfaceView().isMultipleTouchEnabled());

        BaseAppActivity.setLandscapeOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        BaseAppActivity.setPortraitOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // The hardware-acceleration bit is masked out of the window flags so that each setting is
        // checked on its own.
        int flag = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        BaseAppActivity.setHardwareAccelerated(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
        BaseAppActivity.setHardwareAccelerated(true);
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void deviceInfoAndMainThread() {
        // The raw device and model codes must map to a display name, not to the model string.
        ShadowBuild.setDevice("HWALP");
        ShadowBuild.setModel("ALP-L09");
        assertEquals("Mate 10", BaseAppActivity.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, BaseAppActivity.getSystemVersion());

        // The counter lives in an array so the lambdas can change it. A runnable given before any
        // launch still runs, as does one given after, so the count is 2.
        int[] runs = {0};
        BaseAppActivity.runOnMainThread(() -> runs[0]++);
        launch();
        BaseAppActivity.runOnMainThread(() -> runs[0]++);
        assertEquals(2, runs[0]);
    }
}
