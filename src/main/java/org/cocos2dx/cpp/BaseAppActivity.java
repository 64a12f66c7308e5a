/*
 * Cocos2d-x activity whose static methods let native game code schedule and cancel local
 * notifications, open another app or a fallback URL, show a rate dialog, and change orientation,
 * hardware acceleration and multi-touch. Each notification alarm is a broadcast PendingIntent to
 * LocalNotificationReceiver keyed by its tag, and cancelling rebuilds an equal PendingIntent for
 * the same tag. onCreate sets up IAP and the shared sActivity for the task-root instance, and
 * onDestroy tears IAP down only for that same instance. onResume cancels the pending alarm with
 * tag 1 each time the activity returns to the foreground.
 */
package org.cocos2dx.cpp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.rennoto.plugin.iap.IAP;
import com.jaredrummler.android.device.DeviceName;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

import timber.log.Timber;

/**
 * Activity that backs the static helpers below. They act on sActivity, which is only set in
 * onCreate and only for a task-root instance. Only runOnMainThread, cancelLocalNotification and
 * setMultiTouchEnabled check it for null.
 */
public class BaseAppActivity extends Cocos2dxActivity  {

    protected static final String TAG = BaseAppActivity.class.getSimpleName();
    protected static BaseAppActivity sActivity = null;
    /**
     * Holds the last requested multi-touch setting, so a call made before onCreate is still
     * applied once the activity exists.
     */
    protected static boolean multiTouchesEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A second instance stacked in the task returns here, so IAP is set up once and the static
        // helpers keep acting on the root instance.
        if (!isTaskRoot()) {
            return;
        }
        IAP.init(this);
        sActivity = this;

        // Reapplies the stored flag now that sActivity and its GL surface view exist.
        setMultiTouchEnabled(multiTouchesEnabled);

    }

    /**
     * The tag is the request code, so each tag has its own PendingIntent, and FLAG_UPDATE_CURRENT
     * puts the latest content in it.
     */
    private static PendingIntent getPendingIntent(String content, int tag) {
        // The receiver reads these two extras to choose the notification id and its text.
        Intent notificationIntent = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
        notificationIntent.putExtra("notification_id", tag);
        notificationIntent.putExtra("message", content);

        return PendingIntent.getBroadcast(sActivity, tag, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // For example, showLocalNotification("...", 60, 1) followed by the user returning within
        // 60 seconds means that notification never appears.
        cancelLocalNotification(1);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Only the instance that ran IAP.init tears it down, so destroying a non-root instance
        // leaves IAP running.
        if (sActivity == this) IAP.destroy();
        super.onDestroy();

    }

    public String getAppName() {
        // Substituted for %APPNAME% in showRateMeDialog; it is empty here unless a subclass
        // overrides it.
        return "";
    }


    public static void showLocalNotification(String content, int delayInSeconds, int tag) {
        Log.d("notification", "Schedule notification: \"" + content + "\" after " + delayInSeconds + " sec.");

        Timber.d("Tag of show notification %d", tag);

        PendingIntent pi = getPendingIntent(content, tag);

        // For example, delayInSeconds 60 gives an alarm at the current time plus 60000 ms. A new
        // call with the same tag replaces its alarm if still pending.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, delayInSeconds);

        // RTC_WAKEUP fires at the wall-clock time and wakes the device if it is asleep.
        AlarmManager am = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }


    public static void cancelLocalNotification(int tag) {
        Log.d("notification", "Cancel pending notification");
        Timber.d("Tag of cancel notification %d", tag);
        if (sActivity == null) return;

        // PendingIntent matching ignores extras, so a null message still finds the alarm set by
        // showLocalNotification with the same tag.
        PendingIntent pi = getPendingIntent(null, tag);

        AlarmManager am = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }


    public static void setHardwareAccelerated(final boolean _accelerated) {

        // Window flags are changed on the UI thread because this can be called from the game
        // thread.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = sActivity.getWindow();
                Log.d(TAG, "Set hardware acceleration " + (_accelerated ? "enabled" : "disabled"));

                if (_accelerated) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
            }
        });
    }

    public static void openApplication(String uri, String fallbackUrl) {
        Log.d(TAG, "openApplication(" + uri +", " + fallbackUrl + ")");
        PackageManager manager = sActivity.getPackageManager();
        // The uri argument is treated as a package name; a null result, for a missing app or one
        // with no launcher activity, sends the user to fallbackUrl in a browser.
        Intent i = manager.getLaunchIntentForPackage(uri);
        if (i != null) {
            sActivity.startActivity(i);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
            sActivity.startActivity(browserIntent);
        }
    }

    /**
     * Return developer readable string for android version
     */
    public static String getSystemVersion() {
        Log.d(TAG, "getSystemVersion()");
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel()
    {
        return DeviceName.getDeviceName();
    }

    public static void runOnMainThread(Runnable r) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts the task;
        // with no activity the runnable runs synchronously on the caller's thread.
        if (sActivity != null)
            sActivity.runOnUiThread(r);
        else {
            Log.d("IAP", "Runnable executed in current thread.");
            r.run();
        }
    }

    public static void showRateMeDialog(String appUrl, String storeName, String title, String message,
                                        String okText, String cancelText) {
        final AlertDialog.Builder rateDialogRef = new AlertDialog.Builder(sActivity);

        // replaceAll reads its first argument as a regex and its second as replacement syntax, so
        // a $ or backslash in the app or store name is not inserted literally.
        rateDialogRef.setTitle(title.replaceAll("%APPNAME%", sActivity.getAppName()));
        rateDialogRef.setMessage(message.replaceAll("%STORE%", storeName));
        final Uri url = Uri.parse(appUrl);
        rateDialogRef.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        rateDialogRef.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, url);
                // When no app can open the URL, the exception is swallowed and the tap only closes
                // the dialog.
                try {
                    sActivity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {

                }

            }
        });

        // The dialog is built on the calling thread, but showing it is posted to the UI thread.
        sActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                rateDialogRef.show();
            }
        });

    }

    public static void setLandscapeOrientation(){
        // Sensor landscape lets the screen follow the device between both landscape directions.
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void setPortraitOrientation(){
        sActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void setMultiTouchEnabled(boolean multiTouchesEnabled) {
        BaseAppActivity.multiTouchesEnabled = multiTouchesEnabled;

        // The value is stored before this check, so onCreate can apply it later.
        if (sActivity == null) return;

        sActivity.getGLSurfaceView().setMultipleTouchEnabled(multiTouchesEnabled);
    }
}
