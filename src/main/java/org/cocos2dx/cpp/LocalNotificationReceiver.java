/*
 * Fills the inherited receiver fields with this app's launcher icon, status icon and name
 * resources.
 */
package org.cocos2dx.cpp;

public class LocalNotificationReceiver extends BaseNotificationReceiver {

    public LocalNotificationReceiver() {
        ic_launcher = R.mipmap.ic_launcher;
        ic_stat_notification = R.drawable.ic_stat_notification;
        app_name = R.string.app_name;
    }
}
