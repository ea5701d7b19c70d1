/*
 * Checks whether this package holds notification-listener access, and opens the system screen
 * where the user can grant it.
 */
package com.galderio.lyricify.more;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class MediaUtils {
    /** True when this app's notification listener is enabled. */
    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /** Opens the system's notification-access screen. */
    public static void openNotificationListenSettings(Context context) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // This flag is needed because the context may not be an Activity, for example a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
