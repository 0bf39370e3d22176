// Stand-in for the vendor's dual-SIM TelephonyManager extension (com.mediatek.telephony.
// TelephonyManagerEx); called members only. It hands on to the platform's TelephonyManager.
package com.mediatek.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyManagerEx {
    private final Context mContext;

    private TelephonyManagerEx(Context context) {
        mContext = context;
    }

    public static TelephonyManagerEx getDefault() {
        return new TelephonyManagerEx(ActivityThread.currentApplication());
    }

    /** IMEI of the phone in slot simId. */
    public String getDeviceId(int simId) {
        return ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId(simId);
    }
}
