// Stand-in for the OneSignal SDK 3.x, not the real SDK.
package com.onesignal;

/** A notification's content. */
public class OSNotificationPayload {

    public String launchURL;
}
