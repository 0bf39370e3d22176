// Stand-in for the vendor's logging class (com.mediatek.xlog.Xlog); called members only. It
// writes to the platform log, as the vendor class does on the device.
package com.mediatek.xlog;

import android.util.Log;

public final class Xlog {
    private Xlog() {
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
