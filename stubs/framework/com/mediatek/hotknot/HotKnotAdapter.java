// Stand-in for the vendor HotKnot SDK (com.mediatek.hotknot.HotKnotAdapter); called members only.
// HotKnot exchanges data between two phones through their touch panels. A device has it when the
// package manager lists the system feature "com.mediatek.hotknot"; otherwise there is no adapter.
// The adapter keeps what the app sets (on/off, the message or its callback, the beam URIs and the
// completion callback); the end of an exchange reaches the app through its completion callback.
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

    private boolean mEnabled;
    private HotKnotMessage mMessage;
    private CreateHotKnotMessageCallback mMessageCallback;
    private OnHotKnotCompleteCallback mCompleteCallback;
    private CreateHotKnotBeamUrisCallback mBeamUrisCallback;
    private Uri[] mBeamUris;

    private HotKnotAdapter() {
    }

    public static HotKnotAdapter getDefaultAdapter(Context context) {
        if (!context.getPackageManager().hasSystemFeature("com.mediatek.hotknot")) {
            return null;
        }
        return new HotKnotAdapter();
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
