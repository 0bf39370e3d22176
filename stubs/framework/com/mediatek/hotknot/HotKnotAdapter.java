// Stand-in for the vendor HotKnot SDK (com.mediatek.hotknot.HotKnotAdapter); called members only.
// HotKnot exchanges data between two phones through their touch panels. A device has it when the
// package manager lists the system feature "com.mediatek.hotknot"; otherwise there is no adapter.
// The adapter, one per process (per application), keeps what the app sets (on/off, the message or
// its callback, the beam URIs and the completion callback). An exchange starts when a second phone
// touches this one, the host's event, which touch() plays; its end reaches the completion callback.
package com.mediatek.hotknot;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public final class HotKnotAdapter {
    /** Reports the end of an exchange: reason 0 when it succeeded. */
    public interface OnHotKnotCompleteCallback {
        void onHotKnotComplete(int reason);
    }

    /** Builds the message when an exchange starts. */
    public interface CreateHotKnotMessageCallback {
        HotKnotMessage createHotKnotMessage();
    }

    /** Supplies the URIs to send when an exchange starts. */
    public interface CreateHotKnotBeamUrisCallback {
    }

    /** The reason touch() reports when the app has no message to send. */
    private static final int ERROR_NO_MESSAGE = 1;

    private static HotKnotAdapter sAdapter;

    private final Context mApplication;
    private boolean mEnabled;
    private HotKnotMessage mMessage;
    private CreateHotKnotMessageCallback mMessageCallback;
    private OnHotKnotCompleteCallback mCompleteCallback;
    private CreateHotKnotBeamUrisCallback mBeamUrisCallback;
    private Uri[] mBeamUris;

    private HotKnotAdapter(Context application) {
        mApplication = application;
    }

    public static HotKnotAdapter getDefaultAdapter(Context context) {
        if (!context.getPackageManager().hasSystemFeature("com.mediatek.hotknot")) {
            return null;
        }
        if (sAdapter == null || sAdapter.mApplication != context.getApplicationContext()) {
            sAdapter = new HotKnotAdapter(context.getApplicationContext());
        }
        return sAdapter;
    }

    /**
     * Plays the touch of a second phone. When enabled, the adapter sends the message the callback
     * builds, or else the one set, and reports the end to the completion callback: 0 when a message
     * went, ERROR_NO_MESSAGE when there was none. Returns the message that went (null: none).
     */
    public HotKnotMessage touch() {
        if (!mEnabled) {
            return null;
        }
        HotKnotMessage message = mMessageCallback != null ? mMessageCallback.createHotKnotMessage() : mMessage;
        if (mCompleteCallback != null) {
            mCompleteCallback.onHotKnotComplete(message != null ? 0 : ERROR_NO_MESSAGE);
        }
        return message;
    }

    public boolean enable() {
        mEnabled = true;
        return true;
    }

    public boolean disable() {
        mEnabled = false;
        return true;
    }

    public void setHotKnotMessage(HotKnotMessage message, Activity activity) {
        mMessage = message;
    }

    public void setHotKnotMessageCallback(CreateHotKnotMessageCallback callback, Activity activity) {
        mMessageCallback = callback;
    }

    public void setOnHotKnotCompleteCallback(OnHotKnotCompleteCallback callback, Activity activity) {
        mCompleteCallback = callback;
    }

    public void setHotKnotBeamUrisCallback(CreateHotKnotBeamUrisCallback callback, Activity activity) {
        mBeamUrisCallback = callback;
    }

    public void setHotKnotBeamUris(Uri[] uris, Activity activity) {
        mBeamUris = uris;
    }
}
