// Stand-in for the OneSignal SDK 3.x, not the real SDK.
package com.onesignal;

/** A received notification. */
public class OSNotification {

    public OSNotificationPayload payload;
}
