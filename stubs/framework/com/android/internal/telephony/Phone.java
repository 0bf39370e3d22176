// Stand-in for the older framework: Phone members that API 35 no longer has (the network-mode
// constants, the preferred-network-type calls and the OEM raw request). Partial class, merged by MergeFramework.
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

    /** The modem's NV items by id (filled as the device's modem holds them). */
    private java.util.Map<Integer, byte[]> mNvItems;

    /**
     * OEM raw request to the modem in the "QUALCOMM" hook form: 8 header bytes, then request id,
     * payload size and payload as native-order ints. NV read (0x80001, payload the item id) replies
     * with the item's bytes, or an error when the modem holds no such item.
     */
    public void invokeOemRilRequestRaw(byte[] data, Message response) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.nativeOrder());
        buf.position(8);
        int request = buf.getInt();
        int size = buf.getInt();
        int item = buf.getInt();
        if (mNvItems == null) {
            mNvItems = new java.util.HashMap<>();
        }
        Object result = null;
        Throwable error = null;
        if (request == 0x80001 && mNvItems.containsKey(item)) {
            result = mNvItems.get(item).clone();
        } else {
            error = new IllegalStateException("no NV item " + item + " for request " + Integer.toHexString(request));
        }
        if (response != null) {
            AsyncResult.forMessage(response, result, error);
            response.sendToTarget();
        }
    }
}
