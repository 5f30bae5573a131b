// Stand-in for the OneSignal SDK 3.x, not the real SDK.
package com.onesignal;

/** What a tap on a notification opened. */
public class OSNotificationOpenResult {

    public OSNotification notification;
}
