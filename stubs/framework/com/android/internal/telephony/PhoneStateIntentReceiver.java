// Stand-in for the older framework's com.android.internal.telephony.PhoneStateIntentReceiver
// (gone from API 35); called members only. It keeps the service state and signal strength that
// the phone broadcasts and tells the given handler with the codes asked for.
package com.android.internal.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

public class PhoneStateIntentReceiver extends BroadcastReceiver {
    /** The phone's signal-strength broadcast; the strength is its "signalStrength" extra. */
    public static final String ACTION_SIGNAL_STRENGTH_CHANGED = "android.intent.action.SIG_STR";

    private final Context mContext;
    private final Handler mTarget;
    private final IntentFilter mFilter = new IntentFilter();
    private int mWhatSignalStrength;
    private int mWhatServiceState;
    private ServiceState mServiceState = new ServiceState();
    private SignalStrength mSignalStrength;

    public PhoneStateIntentReceiver(Context context, Handler target) {
        mContext = context;
        mTarget = target;
    }

    public void notifySignalStrength(int what) {
        mWhatSignalStrength = what;
        mFilter.addAction(ACTION_SIGNAL_STRENGTH_CHANGED);
    }

    public void notifyServiceState(int what) {
        mWhatServiceState = what;
        mFilter.addAction(Intent.ACTION_SERVICE_STATE);
    }

    public ServiceState getServiceState() {
        return mServiceState;
    }

    /** Signal strength in dBm, -1 when none has been reported. */
    public int getSignalStrengthDbm() {
        return mSignalStrength == null ? -1 : mSignalStrength.getDbm();
    }

    /** Signal strength in ASU, -1 when none has been reported. */
    public int getSignalStrengthLevelAsu() {
        return mSignalStrength == null ? -1 : mSignalStrength.getAsuLevel();
    }

    public void registerIntent() {
        mContext.registerReceiver(this, mFilter);
    }

    public void unregisterIntent() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SIGNAL_STRENGTH_CHANGED.equals(intent.getAction())) {
            mSignalStrength = intent.getParcelableExtra("signalStrength");
            mTarget.sendEmptyMessage(mWhatSignalStrength);
        } else if (Intent.ACTION_SERVICE_STATE.equals(intent.getAction())) {
            mServiceState = ServiceState.newFromBundle(intent.getExtras());
            mTarget.sendEmptyMessage(mWhatServiceState);
        }
    }
}
