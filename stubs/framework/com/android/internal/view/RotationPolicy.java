// Stand-in for the older framework's RotationPolicy.setRotationLock(Context, boolean), gone from
// API 35 (which has only the form with a caller name). Partial class, merged by MergeFramework.
// Locking keeps the screen's rotation fixed: the setting that isRotationLocked reads
// (ACCELEROMETER_ROTATION, 0 when locked) is written, as the window manager does on the device.
package com.android.internal.view;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;

public final class RotationPolicy {
    public static void setRotationLock(Context context, boolean enabled) {
        Settings.System.putIntForUser(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 0 : 1, UserHandle.USER_CURRENT);
    }
}
