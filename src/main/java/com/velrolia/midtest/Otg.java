/*
 * Runs a USB OTG storage check and reports PASS or FAIL. A MeasurementHandler on its own thread
 * binds to the default container service and reads the total and available bytes of
 * "/storage/usbotg". It then posts runnableUi to the UI thread, which prints the mount state, the
 * sizes and the verdict, and enables okButton only on PASS. onCreate clears the text buffer,
 * starts the handler thread and queues an invalidate followed by a measure. mReceiver repeats that
 * sequence on every media mounted or unmounted broadcast. The buttons and the Home key queue a
 * disconnect to the handler, then finish with a result code.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.app.IMediaContainerService;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class Otg extends Activity {
    /**
     * Default container service package name
     */
    private static final String DEFAULT_CONTAINER_PACKAGE = "com.android.defcontainer";

    /**
     * Component bound by MeasurementHandler when MSG_MEASURE arrives and no binding exists yet.
     */
    public static final ComponentName DEFAULT_CONTAINER_COMPONENT = new ComponentName(
            DEFAULT_CONTAINER_PACKAGE,
            "com.android.defcontainer.DefaultContainerService");
    private final String TAG = "OTGTest";
    private TextView mMainView;
    Button okButton;
    /**
     * Output buffer that runnableUi appends to. It is cleared before each new measurement, in
     * onCreate and in mReceiver; otherwise a later report would be appended below the earlier one.
     */
    StringBuilder sb = new StringBuilder();
    /**
     * Stays null until storageMeasurementInit runs. measure, cleanUp and invalidate all
     * dereference it, so they may only be called after that point in onCreate.
     */
    private MeasurementHandler mHandler = null;
    /**
     * Created on the thread that constructs the activity, so runnableUi posted here runs where the
     * views may be touched.
     */
    private Handler mUiHandler = new Handler();
    /**
     * Written on the handler thread by measureApproximateStorage and read by runnableUi. A remote
     * failure leaves the previous value in place, and zero is reported as unmounted.
     */
    private long mTotalSize1 = 0;
    private long mAvailSize1 = 0;
    private boolean mResult1 = false;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Result code 1. This button can only be pressed after runnableUi has reported PASS
            // and enabled it.
            destroy(1);
        }
    };
    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Result code -1 marks the test as failed.
            destroy(-1);
        }
    };

    Runnable runnableUi = new Runnable() {
        public void run() {
            // Only the total size decides the verdict: any nonzero total counts as mounted and
            // PASS, whatever the available size is.
            if (mTotalSize1 == 0) {
                sb.append(getString(R.string.OTG_unmounted).toString() + "\n");
                mResult1 = false;
            } else {
                sb.append(getString(R.string.OTG_mounted).toString() + "\n");
                // Each array holds a number and a unit. For example, 3221225472 bytes becomes
                // 3145728 KB, then 3072 MB, then 3.0 GB, printed as "3GB".
                String[] total = filesize(mTotalSize1);
                String[] available = filesize(mAvailSize1);
                sb.append(getString(R.string.SD_SDCard_total_size).toString() + ":\t" + total[0] + total[1] + "\n");
                sb.append(getString(R.string.SD_SDCard_available_szie).toString() + ":\t" + available[0] + available[1] + "\n");
                mResult1 = true;
            }
            sb.append("\n");
            if (mResult1) {
                sb.append("PASS\n");
                okButton.setEnabled(true);
            } else {
                sb.append("FAIL\n");
                okButton.setEnabled(false);
            }
            mMainView.setText(sb);
        }
    };

    /**
     * The handler gets its own looper thread, so the binder call to the container service runs off
     * the UI thread. onDestroy quits that looper.
     */
    private void storageMeasurementInit(Context context) {
        HandlerThread handlerThread = new HandlerThread("MemoryMeasurement");
        handlerThread.start();
        mHandler = new MeasurementHandler(context, handlerThread.getLooper());
    }

    public void measure() {
        // Skips the request if a measure message is already queued, so a burst of mount broadcasts
        // collapses into one request.
        if (!mHandler.hasMessages(MeasurementHandler.MSG_MEASURE)) {
            mHandler.sendEmptyMessage(MeasurementHandler.MSG_MEASURE);
        }
    }

    public void cleanUp() {
        // Drops any pending measure, then queues a disconnect, which unbinds only if a binding
        // exists. destroy and onDestroy both call this; the second disconnect finds mBound false
        // and does nothing.
        mHandler.removeMessages(MeasurementHandler.MSG_MEASURE);
        mHandler.sendEmptyMessage(MeasurementHandler.MSG_DISCONNECT);
    }

    public void invalidate() {
        // Clears the handler's measured flag. The flag must be cleared before measure(), since
        // MSG_MEASURE is ignored once a result exists; both messages share one looper, so they run
        // in the order sent.
        mHandler.sendEmptyMessage(MeasurementHandler.MSG_INVALIDATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.otg);
        TextView textView = (TextView) findViewById(R.id.test);
        mMainView = (TextView) findViewById(R.id.testinfo);
        textView.setText(getString(R.string.OTG).toString());
        textView.setTextColor(Color.RED);

        okButton = (Button) findViewById(R.id.ok_button);
        Button error = (Button) findViewById(R.id.error_button);
        okButton.setOnClickListener(listener);
        error.setOnClickListener(listener2);

        sb.setLength(0);
        // The application context goes to the handler, which keeps it only through a weak
        // reference.
        storageMeasurementInit(getApplicationContext());
        invalidate();
        // The invalidate and measure messages are queued before the receiver is registered, so the
        // first report does not depend on any broadcast.
        measure();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI as their data. Without this scheme the filter would
        // match none of the four actions.
        filter.addDataScheme("file");

        registerReceiver(mReceiver, filter);

    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        cleanUp();
        // quitSafely lets messages already queued finish before the thread stops, including the
        // disconnect queued by cleanUp just above.
        mHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Unbinds through cleanUp, hands the code to setResult and finishes. onDestroy later runs
     * cleanUp again.
     */
    private void destroy(int res) {

        cleanUp();

        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    /**
     * Returns {number, unit}. Each threshold can only trigger if the previous one did, because k
     * and m start at 1. Sizes under 1024 bytes give {"0", ""}. For example, 1536 gives kd = 1.5
     * and "KB", formatted as "1.5". Values of 1024 GB or more are grouped by thousands with the
     * default locale's separator.
     */
    String[] filesize(long size) {
        long k = 1;
        long m = 1;
        long g = 1;
        String[] result = {"", ""};
        double kd = 0;
        String unit = "";
        if (size >= 1024) {
            kd = size / 1024.0;
            unit = "KB";
            k = size / 1024;
        }

        if (k >= 1024) {
            kd = kd / 1024;
            unit = "MB";
            m = k / 1024;
        }

        if (m >= 1024) {
            kd = kd / 1024;
            unit = "GB";
            g = m / 1024;
        }

        DecimalFormat df = new DecimalFormat();
        df.setGroupingSize(3);

        result[0] = df.format(kd);
        result[1] = unit;

        return result;
    }

    /**
     * Message loop that drives the measurement. MSG_MEASURE binds or reuses the service;
     * MSG_CONNECTED reads the file system stats; MSG_COMPLETED sets the measured flag and posts
     * runnableUi; MSG_INVALIDATE clears the flag; MSG_DISCONNECT unbinds.
     */
    private class MeasurementHandler extends Handler {
        public static final int MSG_MEASURE = 1;
        public static final int MSG_CONNECTED = 2;
        public static final int MSG_DISCONNECT = 3;
        public static final int MSG_COMPLETED = 4;
        public static final int MSG_INVALIDATE = 5;

        private IMediaContainerService mDefaultContainer;
        private Object mLock = new Object();
        /**
         * These flags are volatile because the ServiceConnection callbacks on the main thread
         * write mBound, while handleMessage reads it on the handler thread.
         */
        private volatile boolean mBound = false;
        private volatile boolean mMeasured = false;
        /**
         * Once this reference is cleared, MSG_MEASURE and MSG_DISCONNECT both return without doing
         * anything.
         */
        private final WeakReference<Context> mContext;

        public MeasurementHandler(Context context, Looper looper) {
            super(looper);
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = null;

            switch (msg.what) {
                case MSG_MEASURE:
                    // Once a result exists, further measure requests do nothing until
                    // MSG_INVALIDATE clears the flag.
                    if (mMeasured) {
                        Log.d(TAG, "[KR] handleMessage() MSG_MEASURE");
                        break;
                    }

                    if (mContext != null) {
                        context = mContext.get();
                    }
                    if (context == null) {
                        break;
                    }

                    synchronized (mLock) {
                        // When already bound, this cancels a pending unbind and reuses the stored
                        // interface right away. Otherwise it binds, and onServiceConnected later
                        // sends MSG_CONNECTED.
                        if (mBound) {
                            removeMessages(MSG_DISCONNECT);
                            sendMessage(obtainMessage(MSG_CONNECTED, mDefaultContainer));
                        } else {
                            final Intent service = (new Intent()).setComponent(
                                    DEFAULT_CONTAINER_COMPONENT);
                            context.bindService(service, mDefContainerConn, Context.BIND_AUTO_CREATE);
                        }
                    }
                    break;
                case MSG_CONNECTED:
                    Log.d(TAG, "[KR] handleMessage() MSG_CONNECTED");
                    IMediaContainerService imcs = (IMediaContainerService) msg.obj;
                    measureApproximateStorage(imcs);
                    break;
                case MSG_DISCONNECT:
                    synchronized (mLock) {
                        Log.d(TAG, "[KR] handleMessage() MSG_DISCONNECT");
                        if (mBound) {
                            if (mContext != null) {
                                context = mContext.get();
                            }
                            if (context == null) {
                                // This break leaves the switch case with mBound still true, so no
                                // unbind happens.
                                break;
                            }

                            mBound = false;
                            context.unbindService(mDefContainerConn);

                        }
                    }
                    break;
                case MSG_COMPLETED:
                    Log.d(TAG, "[KR] handleMessage() MSG_COMPLETED");
                    // The flag is set before posting the UI update, so a measure arriving
                    // meanwhile is ignored unless an invalidate comes first.
                    mMeasured = true;
                    mUiHandler.post(runnableUi);
                    break;
                case MSG_INVALIDATE:
                    Log.d(TAG, "[KR] handleMessage() MSG_INVALIDATE");
                    mMeasured = false;
                    break;
            }
        }

        private void onInternalMeasurementComplete() {
            sendEmptyMessage(MSG_COMPLETED);
        }

        private void measureApproximateStorage(IMediaContainerService imcs) {
            Log.d(TAG, "[KR] measureApproximateStorage()");

            try {
                // Index 0 is read as total bytes and index 1 as available bytes.
                final long[] stats = imcs.getFileSystemStats("/storage/usbotg");
                mTotalSize1 = stats[0];
                mAvailSize1 = stats[1];

                Log.d(TAG, "[KR] mTotalSize1 = " + mTotalSize1);
                Log.d(TAG, "[KR] mAvailSize1 = " + mAvailSize1);
            } catch (RemoteException e) {
                Log.w(TAG, "Problem in container service SD1", e);
            }

            // Completion is sent even after a RemoteException, so the UI always gets a report,
            // built from whatever sizes are stored.
            onInternalMeasurementComplete();
        }

        private final ServiceConnection mDefContainerConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "[KR] ServiceConnection::onServiceConnected()");

                // The binder is wrapped and stored so that later measure requests can skip
                // rebinding while mBound stays true.
                IMediaContainerService imcs = IMediaContainerService.Stub.asInterface(service);
                mDefaultContainer = imcs;
                mBound = true;
                sendMessage(obtainMessage(MSG_CONNECTED, imcs));
            }

            public void onServiceDisconnected(ComponentName name) {
                // Removes MSG_CONNECTED messages not yet handled, since they carry the interface
                // of the lost connection.
                mBound = false;
                removeMessages(MSG_CONNECTED);
            }
        };
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)
                    || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                Log.i(TAG, "OTGtest on receive " + action + " " + intent);
                // Eject and removal are only logged. A mount or unmount clears the buffer and
                // queues invalidate before measure, so the measured flag cannot block the new
                // reading.
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    sb.setLength(0);
                    invalidate();
                    measure();
                }
            }
        }
    };

    // Home ends the test with result 2; the listed hardware keys are consumed.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "destroy 2");
                    destroy(2);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return true;
    }
}
