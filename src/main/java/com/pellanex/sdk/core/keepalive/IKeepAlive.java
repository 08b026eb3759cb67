/*
 * What the app calls to keep its process alive in the background: the notification shown by the
 * foreground service, starting and stopping keep-alive, and the battery-optimisation check with a
 * jump to the settings page where the user can lift it.
 */
package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.content.Context;

public interface IKeepAlive {
    void setNotificationConfig(NotificationConfig config);

    void startKeepAlive(Context context);

    void stopKeepAlive(Context context);

    boolean isIgnoringBatteryOptimizations(Context context);

    void jumpToSettings(Activity activity);
}
