/*
 * Measures the total and available space of the "/storage/sdcard0" file system through the default
 * container service and shows the sizes with a PASS or FAIL verdict. onCreate starts a background
 * MeasurementHandler thread and queues MSG_INVALIDATE and then MSG_MEASURE. MSG_MEASURE binds the
 * service, the connection callback sends MSG_CONNECTED, and that handler reads the stats into
 * mTotalSize1 and mAvailSize1 and sends MSG_COMPLETED. MSG_COMPLETED posts runnableUi to the main
 * thread, which formats the sizes with filesize and enables the OK button only when the total is
 * nonzero. The OK button, the error button and a Home key release finish with result 1, -1 or 2
 * after queuing an unbind.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

public class TCard_Internal extends Activity {
	private final String TAG = "TCard";
	private static final String DEFAULT_CONTAINER_PACKAGE = "com.android.defcontainer";
	/**
	 * Explicit target of the bindService call in MSG_MEASURE.
	 */
	public static final ComponentName DEFAULT_CONTAINER_COMPONENT = new ComponentName(DEFAULT_CONTAINER_PACKAGE, "com.android.defcontainer.DefaultContainerService");
	Button local_ok_button;
	private TextView mMainView;
	/**
	 * Report text that runnableUi appends to before showing it in mMainView.
	 */
	StringBuilder sb = new StringBuilder();
	
	private MeasurementHandler mHandler = null;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnableUi
	 * posted here may touch views.
	 */
	private Handler mUiHandler = new Handler();
	/**
	 * Written on the measurement thread and read by runnableUi on the main thread; a total still
	 * at 0 is reported as unmounted.
	 */
	private long mTotalSize1 = 0;
	private long mAvailSize1 = 0;
	private boolean mResult1 = false;
	
	/**
	 * Must run before measure, cleanUp or invalidate, because each of them dereferences mHandler,
	 * which is null until this point.
	 */
	private void storageMeasurementInit(Context context) {
        HandlerThread handlerThread = new HandlerThread("MemoryMeasurement");
        handlerThread.start();
        mHandler = new MeasurementHandler(context, handlerThread.getLooper());
    }

    /**
     * Skips queuing when an MSG_MEASURE is already pending, so repeated calls do not stack bind
     * attempts.
     */
    public void measure() {
        if (!mHandler.hasMessages(MeasurementHandler.MSG_MEASURE)) {
            mHandler.sendEmptyMessage(MeasurementHandler.MSG_MEASURE);
        }
    }

    /**
     * Drops any pending measurement before the unbind, so a bind cannot be queued behind the
     * disconnect.
     */
    public void cleanUp() {
        mHandler.removeMessages(MeasurementHandler.MSG_MEASURE);
        mHandler.sendEmptyMessage(MeasurementHandler.MSG_DISCONNECT);
    }

    /**
     * Clears mMeasured on the handler thread so that the next MSG_MEASURE is not short-circuited.
     */
    public void invalidate() {
        mHandler.sendEmptyMessage(MeasurementHandler.MSG_INVALIDATE);
    }
	
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(1);
		}
	};
	
	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			destroy(-1);
		}
	};
	
	Runnable runnableUi=new  Runnable(){  
	    @Override  
	     public void run() {  
	        //update ui
	    	if (mTotalSize1 == 0) {
				sb.append(getString(R.string.SD_SDCard_unmounted).toString() + "\n");
				mResult1 = false;
			} else {
				sb.append(getString(R.string.SD_SDCard_mounted).toString() + "\n");

				// Each array holds the formatted number and its unit, for example {"1.5", "KB"}.
				String total[] = filesize(mTotalSize1);
				String available[] = filesize(mAvailSize1);

				sb.append(getString(R.string.SD_SDCard_total_size).toString()
						+ ":" + "\t" + total[0] + total[1] + "\n");
				sb.append(getString(R.string.SD_SDCard_available_szie).toString()
						+ ":" + "\t" + available[0] + available[1] + "\n");

				mResult1 = true;
			}
			
			sb.append("\n");
			if (mResult1) {
				sb.append("PASS\n");
				// The OK button stays usable only on a pass, so a failed check can only be closed
				// through the error button or a key.
				local_ok_button.setEnabled(true);
			} else {
				sb.append("FAIL\n");
				local_ok_button.setEnabled(false);
			}

			mMainView.setText(sb);
	     }  
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Present a view on the screen
        setContentView(R.layout.led);
        	        
        // Define the TextView that we will use to report our status
        TextView TV = (TextView) findViewById(R.id.test);
        mMainView = (TextView) findViewById(R.id.testinfo);

        TV.setText( getString(R.string.SDCard).toString()  );
        TV.setTextColor(0xffff0000);
        local_ok_button = (Button) findViewById(R.id.ok_button);
        Button local_error_button = (Button) findViewById(R.id.error_button);
        
        local_ok_button.setOnClickListener(listener);
        local_error_button.setOnClickListener(listener2);
        
        // The same context is used later to bind and to unbind in the handler.
        storageMeasurementInit(getApplicationContext());
        // Both messages go to one FIFO queue, so mMeasured is already false when MSG_MEASURE is
        // handled.
        invalidate();
        measure();
    }
    
    /**
     * Queues the unbind, then returns the result code with an empty intent to the caller.
     */
    private void destroy(int result){
    	cleanUp();
		Intent mIntent = new Intent();
		setResult(result, mIntent);
		finish();
	}

    @Override
    protected void onDestroy() {
        // A second cleanUp after destroy does nothing harmful, because MSG_DISCONNECT unbinds only
        // while mBound is true.
        cleanUp();
        // The quit runs on the measurement thread, so Looper.myLooper() is that thread's looper.
        // It is queued after the disconnect, so the unbind happens first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
        super.onDestroy();
    }
    
	/**
	 * Scales by 1024 up to GB. For example, 1536 gives l2 = 1.5 and unit "KB", returned as {"1.5",
	 * "KB"}. 3221225472 goes through 3145728 KB and 3072 MB to {"3", "GB"}.
	 */
	String[] filesize(long n) {
		double l2 = 0;
		long l1 = n;

		String unit = "";

		if (l1 >= 1024) {
			unit = "KB";
			l2 = n / 1024.0;
			l1 = n / 1024;

			if (l1 >= 1024) {
				unit = "MB";
				l2 = l2 / 1024.0;
				l1 = l1 / 1024;

				if (l1 >= 1024) {
					unit = "GB";
					l2 = l2 / 1024.0;
				}
			}
		}

		// The default DecimalFormat uses the locale's separators and shows at most three fraction
		// digits.
		DecimalFormat mFormat = new DecimalFormat();
		mFormat.setGroupingSize(3);

		String size[] = { mFormat.format(l2), unit };

		return size;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The listed keys are consumed and ignored by returning true. Home finishes on release
		// only, and every other key takes the default path.
		boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.d(TAG, "destroy 2");
				destroy(2);
		     }
		     break;
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:  
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
	
	/**
	 * Handles messages on the HandlerThread's looper, so measuring, binding and unbinding run one
	 * at a time off the main thread.
	 */
	private class MeasurementHandler extends Handler {

        public static final int MSG_MEASURE = 1;

        public static final int MSG_CONNECTED = 2;

        public static final int MSG_DISCONNECT = 3;

        public static final int MSG_COMPLETED = 4;

        public static final int MSG_INVALIDATE = 5;

        /**
         * If the context has been collected, MSG_MEASURE and MSG_DISCONNECT return without binding
         * or unbinding.
         */
        private final WeakReference<Context> mContext;

        /**
         * Serialises the bind and unbind decisions that are based on mBound.
         */
        private Object mLock = new Object();

        /**
         * Volatile because the connection callbacks, which run on the main thread, also write it.
         */
        private volatile boolean mBound = false;

        private IMediaContainerService mDefaultContainer;

        /**
         * Set on completion and cleared by MSG_INVALIDATE; while it is true, MSG_MEASURE does
         * nothing.
         */
        private volatile boolean mMeasured = false;

        public MeasurementHandler(Context context, Looper looper) {
            super(looper);
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MEASURE:
                    if (mMeasured) {
                        Log.d("TCard", "[YH] handleMessage() MSG_MEASURE");
                        return;
                    }

                    Context context = null;
                    WeakReference<Context> weakContext = mContext;
                    if (weakContext != null) {
                        context = weakContext.get();
                    }

                    if (context == null) {
                        return;
                    }

                    synchronized (mLock) {
                        // When not yet bound, the bind result is recorded now and the binder
                        // arrives later through the connection callback. When already bound, any
                        // pending unbind is cancelled and the cached binder is measured again.
                        if (!mBound) {
                            final Intent service = new Intent().setComponent(DEFAULT_CONTAINER_COMPONENT);
                            mBound = context.bindService(service, mDefContainerConn, Context.BIND_AUTO_CREATE);
                        } else {
                            removeMessages(MSG_DISCONNECT);
                            if (mDefaultContainer != null) {
                                sendMessage(obtainMessage(MSG_CONNECTED, mDefaultContainer));
                            }
                        }
                    }
                    break;

                case MSG_CONNECTED:
                    Log.d("TCard", "[YH] handleMessage() MSG_CONNECTED");
                    // The binder comes either from the connection callback or from the cached
                    // mDefaultContainer.
                    final IMediaContainerService imcs = (IMediaContainerService) msg.obj;

                    measureApproximateStorage(imcs);
                    break;

                case MSG_DISCONNECT:
                    synchronized (mLock) {

                        Log.d("TCard", "[YH] handleMessage() MSG_DISCONNECT");

                        if (mBound) {
                            context = null;

                            weakContext = mContext;
                            if (weakContext != null) {
                                context = weakContext.get();
                            }

                            if (context == null) {
                                return;
                            }

                            // Cleared before unbinding, so a second queued MSG_DISCONNECT skips
                            // this block.
                            mBound = false;

                            context.unbindService(mDefContainerConn);
                        }
                    }
                    break;

                case MSG_COMPLETED:
                    Log.d("TCard", "[YH] handleMessage() MSG_COMPLETED");

                    // Set before posting the UI update, so later MSG_MEASURE messages are ignored
                    // until the next invalidate.
                    mMeasured = true;

                    mUiHandler.post(runnableUi);
                    break;

                case MSG_INVALIDATE:
                    Log.d("TCard", "[YH] handleMessage() MSG_INVALIDATE");

                    mMeasured = false;
                    break;
            }
        }

        private void onInternalMeasurementComplete() {

            sendEmptyMessage(MSG_COMPLETED);
        }

        /**
         * stats[0] is taken as the total and stats[1] as the available size. On RemoteException
         * the fields keep their earlier values, yet completion is still signalled, so the UI
         * always gets updated.
         */
        private void measureApproximateStorage(IMediaContainerService imcs) {

            Log.d("TCard", "[YH] measureApproximateStorage()");

        	try {
        		long[] stats = imcs.getFileSystemStats("/storage/sdcard0");
            	mTotalSize1 = stats[0];
            	mAvailSize1 = stats[1];
        		
                Log.d("TCard", "[YH] mTotalSize1 = " + mTotalSize1);
                Log.d("TCard", "[YH] mAvailSize1 = " + mAvailSize1);
            } catch (RemoteException e) {
                Log.w("TCard", "Problem in container service SD1", e);
            }

            onInternalMeasurementComplete();
        }

        /**
         * The callbacks only cache the binder and post work, so the stats query runs on the
         * measurement thread.
         */
        private final ServiceConnection mDefContainerConn = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder service) {

                Log.d("TCard", "[YH] ServiceConnection::onServiceConnected()");

                final IMediaContainerService imcs = IMediaContainerService.Stub.asInterface(service);

                mDefaultContainer = imcs;

                mBound = true;

                sendMessage(obtainMessage(MSG_CONNECTED, imcs));
            }

            public void onServiceDisconnected(ComponentName name) {

                mBound = false;

                // Drops any MSG_CONNECTED not yet handled, so a binder from the lost connection is
                // not queried.
                removeMessages(MSG_CONNECTED);
            }
        };
    }
	
}
