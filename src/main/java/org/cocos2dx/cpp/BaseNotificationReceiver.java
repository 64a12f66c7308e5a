/*
 * Broadcast receiver that turns a local-notification alarm into a visible notification, using the
 * "message" and "notification_id" extras the alarm intent carries. It posts nothing until all
 * three resource-id fields have been changed from -1; otherwise it only logs. On Android O and
 * later it creates the channel on first use, while older versions get a high priority on the
 * notification instead. Tapping the notification brings AppActivity to the front.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import timber.log.Timber;

public class BaseNotificationReceiver extends BroadcastReceiver {

    /**
     * -1 marks a resource id as unset; all three must hold real resource ids before a broadcast
     * arrives, or onReceive posts nothing.
     */
    public int ic_launcher = -1;
    public int ic_stat_notification = -1;
    public int app_name = -1;

    /**
     * Used as the channel id, while the channel's user-visible name is the app name.
     */
    public String CHANNEL_ID = "Bimi";
    /**
     * Fetched on first use and reused for later broadcasts handled by the same instance.
     */
    private NotificationManager manager;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (ic_launcher != -1
                && ic_stat_notification != -1
                && app_name != -1){

            String appName = context.getString(app_name);
            String msgToNotify = intent.getStringExtra("message");
            // An intent without the extra falls back to id 0.
            int notificationId = intent.getIntExtra("notification_id", 0);

            Timber.d("Show notification: %s", msgToNotify);
            Intent goHomeIntent = new Intent(context, AppActivity.class);
            // An existing AppActivity is moved to the front instead of a new one being started.
            goHomeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one content
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, goHomeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), ic_launcher);


            if (manager == null) {
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
                // The channel is created once; if it already exists, its stored settings are kept
                // and this name and importance are not applied again.
                if (channel == null) {
                    channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(true);
                    manager.createNotificationChannel(channel);
                }
                builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setContentTitle(appName)
                        .setSmallIcon(ic_stat_notification) // required
                        .setContentText(msgToNotify) // required
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLargeIcon(icon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setTicker(msgToNotify);
            } else {
                // Before O the channel id is ignored and priority is set instead.
                builder = new NotificationCompat.Builder(context, CHANNEL_ID);

                builder.setContentTitle(appName)
                        .setSmallIcon(ic_stat_notification) // required
                        .setContentText(msgToNotify) // required
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLargeIcon(icon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setTicker(msgToNotify)
                        .setPriority(Notification.PRIORITY_HIGH);
            }

            // Posting with an id that is already shown replaces that notification, so two alarms
            // with the same tag leave a single notification.
            manager.notify(notificationId, builder.build());
            return;
        }
        // Reached when any resource id is still -1.
        Timber.d("NotificationReceiver: *** Something went wrong ***");
    }

}
