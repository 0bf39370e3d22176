// Stand-in for the older framework: Phone members that API 35 no longer has (the network-mode
// constants and the preferred-network-type calls). Partial class, merged by MergeFramework.
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;

public abstract class Phone extends Handler {
    public static final int PHONE_TYPE_CDMA = 2;
    public static final int NT_MODE_CDMA = 4;
    public static final int NT_MODE_CDMA_NO_EVDO = 5;
    public static final int NT_MODE_EVDO_NO_CDMA = 6;

    /** The modem's preferred network mode, as the radio keeps it. */
    private int mNetworkMode;

    /** Replies to response with an int[] holding the preferred network mode. */
    public void getPreferredNetworkType(Message response) {
        AsyncResult.forMessage(response, new int[] { mNetworkMode }, null);
        response.sendToTarget();
    }

    /** Sets the preferred network mode; replies to response when it is not null. */
    public void setPreferredNetworkType(int networkType, Message response) {
        mNetworkMode = networkType;
        if (response != null) {
            AsyncResult.forMessage(response, null, null);
            response.sendToTarget();
        }
    }
}
