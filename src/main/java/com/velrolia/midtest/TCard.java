/*
 * Checks two storage volumes and reports them as PASS or FAIL. A background HandlerThread runs
 * MeasurementHandler, which binds to the default container service and queries file system stats
 * for /storage/sdcard0 and /storage/sdcard1. Messages flow in order: MSG_MEASURE binds or reuses
 * the binder, MSG_CONNECTED measures, and MSG_COMPLETED posts runnableUi to the main thread.
 * invalidate must precede measure for a fresh reading, cleanUp unbinds, and onDestroy stops the
 * thread afterwards.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

public class TCard extends Activity {
	private final String TAG = "TCard";

	private TextView mMainView;
	/**
	 * Filled by runnableUi and shown in mMainView; it is appended to, never reset.
	 */
	StringBuilder sb = new StringBuilder();
	/**
	 * Stays null until storageMeasurementInit runs, and measure, cleanUp and invalidate all
	 * dereference it.
	 */
	private MeasurementHandler mHandler = null;
	/**
	 * Created during construction on the main thread, so runnables posted here update views
	 * safely.
	 */
	private Handler mUiHandler = new Handler();

	/**
	 * Written on the measurement thread and read by runnableUi; filesize treats them as bytes, and
	 * a zero total means that volume is reported unmounted.
	 */
	private long mTotalSize1 = 0;
	private long mAvailSize1 = 0;
	private long mTotalSize2 = 0;
	private long mAvailSize2 = 0;
	Button local_ok_button;
	private boolean mResult1 = false;
	private boolean mResult2 = false;

	private static final String DEFAULT_CONTAINER_PACKAGE = "com.android.defcontainer";
	public static final ComponentName DEFAULT_CONTAINER_COMPONENT = new ComponentName(
			DEFAULT_CONTAINER_PACKAGE,
			"com.android.defcontainer.DefaultContainerService");

	/**
	 * getLooper blocks until the started thread has prepared its looper, so the handler is bound
	 * to that thread.
	 */
	private void storageMeasurementInit(Context context) {
		final HandlerThread handlerThread = new HandlerThread("MemoryMeasurement");
		handlerThread.start();
		mHandler = new MeasurementHandler(context, handlerThread.getLooper());
	}

	/*
	 * Requests a storage measurement on the handler thread. The result is
	 * shown by runnableUi once the measurement completes.
	 */

	public void measure() {
        // Skips queueing when a measure request is already pending, avoiding duplicate binds.
        if (!mHandler.hasMessages(MeasurementHandler.MSG_MEASURE)) {
            mHandler.sendEmptyMessage(MeasurementHandler.MSG_MEASURE);
        }
    }

	/**
	 * Drops any pending measure and queues a disconnect, which unbinds on the measurement thread.
	 */
	public void cleanUp() {
        mHandler.removeMessages(MeasurementHandler.MSG_MEASURE);
        mHandler.sendEmptyMessage(MeasurementHandler.MSG_DISCONNECT);
    }

    /**
     * Clears mMeasured so the next MSG_MEASURE is not ignored.
     */
    public void invalidate() {
        mHandler.sendEmptyMessage(MeasurementHandler.MSG_INVALIDATE);
    }

	/**
	 * handleMessage runs on the measurement thread while ServiceConnection callbacks arrive on the
	 * main thread, hence the volatile flags and mLock.
	 */
	private class MeasurementHandler extends Handler {
		public static final int MSG_MEASURE = 1;
		public static final int MSG_CONNECTED = 2;
		public static final int MSG_DISCONNECT = 3;
		public static final int MSG_COMPLETED = 4;
		public static final int MSG_INVALIDATE = 5;

		/**
		 * Weak so the handler does not keep the context alive; a cleared reference makes measure
		 * and disconnect do nothing.
		 */
		private final WeakReference<Context> mContext;
		private IMediaContainerService mDefaultContainer;
        private Object mLock = new Object();
        private volatile boolean mBound = false;
        private volatile boolean mMeasured = false;
        private volatile boolean mBindRequested = false;

		public MeasurementHandler(Context context, Looper looper) {
			super(looper);

			mContext = new WeakReference<Context>(context);
		}

		/**
		 * Stores the binder and queues MSG_CONNECTED on this handler, moving the measurement off
		 * the main thread.
		 */
		final private ServiceConnection mDefContainerConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "[YH] ServiceConnection::onServiceConnected()");
				IMediaContainerService imcs = IMediaContainerService.Stub
						.asInterface(service);
                mDefaultContainer = imcs;
                mBound = true;
				sendMessage(obtainMessage(MSG_CONNECTED, imcs));
			}

			public void onServiceDisconnected(ComponentName name) {
                mBound = false;
				removeMessages(MSG_CONNECTED);
			}
		};

		@Override
		public void handleMessage(Message msg) {
			Context context = null;

			switch (msg.what) {
			case MSG_MEASURE: {

				// A completed measurement is not repeated until MSG_INVALIDATE clears the flag.
				if (mMeasured == true) {
                    Log.d(TAG, "[YH] handleMessage() MSG_MEASURE");
					break;
				}

				// Connect to the ContainerService
				context = mContext != null ? mContext.get() : null;

				// Context could have been garbage collected.
				if (context == null) {
					break;
				}

                // When already bound, the binder is reused and a pending disconnect cancelled;
                // otherwise binding starts, and onServiceConnected later sends MSG_CONNECTED.
                synchronized (mLock) {
                    if (mBound) {
                        TCard.MeasurementHandler.this.removeMessages(MSG_DISCONNECT);
                        this.sendMessage(obtainMessage(MSG_CONNECTED, mDefaultContainer));
                    } else {
                        Intent service = new Intent();
                        service.setComponent(DEFAULT_CONTAINER_COMPONENT);
                        context.bindService(service, mDefContainerConn,
                                Context.BIND_AUTO_CREATE);
                        mBindRequested = true;
                    }
                }

                break;
			}

			case MSG_CONNECTED: {
				Log.d(TAG, "[YH] handleMessage() MSG_CONNECTED");
				final IMediaContainerService imcs = (IMediaContainerService) msg.obj;

				measureApproximateStorage(imcs);
				break;
			}

			case MSG_DISCONNECT: {
                synchronized (mLock) {
                    Log.d(TAG, "[YH] handleMessage() MSG_DISCONNECT");

                    // Unbinds only when a bind is active or requested, and clears both flags so a
                    // second disconnect, as from destroy then onDestroy, does nothing.
                    if (mBound || mBindRequested) { // disconnect
                        // Context could have been garbage collected.
                        context = mContext != null ? mContext.get() : null;
                        if (context == null) {
                            break;
                        }

                        mBound = false;
                        mBindRequested = false;
                        context.unbindService(mDefContainerConn);
                    }
                }
				break;
			}
			case MSG_COMPLETED: {
				Log.d(TAG, "[YH] handleMessage() MSG_COMPLETED");
                // Marks the measurement done before posting runnableUi to the main thread.
                mMeasured = true;
				mUiHandler.post(runnableUi);
				break;
			}
			case MSG_INVALIDATE: {
                Log.d(TAG, "[YH] handleMessage() MSG_INVALIDATE");
				mMeasured = false;
				break;
			}
			}
		}

        private void onInternalMeasurementComplete() {
            sendEmptyMessage(MSG_COMPLETED);
        }

		/**
		 * Each path has its own try, so a failed query leaves that volume's sizes at their prior
		 * values (initially 0, reported unmounted); stats[0] is total and stats[1] available.
		 * Completion is signalled either way.
		 */
		private void measureApproximateStorage(final IMediaContainerService imcs) {
			Log.d(TAG, "[YH] measureApproximateStorage()");

			try {
				long[] stats = imcs.getFileSystemStats("/storage/sdcard0");
				mTotalSize1 = stats[0];
				mAvailSize1 = stats[1];
				Log.d(TAG, "[YH] mTotalSize1 = " + mTotalSize1);
				Log.d(TAG, "[YH] mAvailSize1 = " + mAvailSize1);
			} catch (RemoteException e) {
				Log.w(TAG, "Problem in container service SD1", e);
			}
			try {
				long[] stats = imcs.getFileSystemStats("/storage/sdcard1");
				mTotalSize2 = stats[0];
				mAvailSize2 = stats[1];
				Log.d(TAG, "[YH] mTotalSize2 = " + mTotalSize2);
				Log.d(TAG, "[YH] mAvailSize2 = " + mAvailSize2);
			} catch (RemoteException e) {
				Log.w(TAG, "Problem in container service SD2", e);
			}
			onInternalMeasurementComplete();
		}

	};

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

	/**
	 * A zero total marks a volume unmounted and failed; otherwise totals and free space are
	 * formatted by filesize. PASS needs both volumes, and only then is the OK button enabled.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {

			// update ui
			if (mTotalSize1 == 0) {
				sb.append(getString(R.string.SD_SDCard_unmounted).toString()
						+ "\n");
				mResult1 = false;
			} else {
				sb.append(getString(R.string.SD_SDCard_mounted).toString()
						+ "\n");
				String total_size[] = filesize(mTotalSize1);
				String available_size[] = filesize(mAvailSize1);
				sb.append(getString(R.string.SD_SDCard_total_size).toString()
						+ ":\t" + total_size[0] + total_size[1] + "\n");
				sb.append(getString(R.string.SD_SDCard_available_szie)
						.toString()
						+ ":\t"
						+ available_size[0]
						+ available_size[1] + "\n");
				mResult1 = true;
			}

			sb.append("\n");

			if (mTotalSize2 == 0) {
				sb.append(getString(R.string.SD2_SDCard_unmounted).toString()
						+ "\n");
				mResult2 = false;
			} else {
				sb.append(getString(R.string.SD2_SDCard_mounted).toString()
						+ "\n");
				String total_size[] = filesize(mTotalSize2);
				String available_size[] = filesize(mAvailSize2);
				sb.append(getString(R.string.SD_SDCard_total_size).toString()
						+ ":\t" + total_size[0] + total_size[1] + "\n");
				sb.append(getString(R.string.SD_SDCard_available_szie)
						.toString()
						+ ":\t"
						+ available_size[0]
						+ available_size[1] + "\n");
				mResult2 = true;
			}

			sb.append("\n");

			if (mResult1 && mResult2) {
				sb.append("PASS\n");
				local_ok_button.setEnabled(true);
			} else {
				sb.append("FAIL\n");
				local_ok_button.setEnabled(false);
			}

			mMainView.setText(sb);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);

		TextView TV = (TextView) findViewById(R.id.test);

		mMainView = (TextView) findViewById(R.id.testinfo);

		TV.setText(getString(R.string.SDCard).toString());
		TV.setTextColor(Color.RED);

		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		// invalidate and measure go to the same queue, so the flag is cleared before the measure
		// request is handled.
		storageMeasurementInit(getApplicationContext());
        invalidate();
		measure();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cleanUp();
		// Runs after any queued disconnect, then ends the measurement thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quit();
			}
		});
	}

	/**
	 * Unbinds before finishing; onDestroy will call cleanUp again, which is harmless once the
	 * flags are cleared.
	 */
	private void destroy(int res) {
		cleanUp();
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	/**
	 * Divides by 1024 while the integer part stays at least 1024, up to GB; temp keeps the
	 * fraction. For example, 1610612736 gives 1572864 (KB), then 1536 (MB), then GB with temp 1.5,
	 * returning {"1.5","GB"}. Below 1024, temp stays 0 and the unit is empty.
	 */
	String[] filesize(long size) {
		String unit = "";
		double temp = 0;
		if (size >= 1024) {
			unit = "KB";
			temp = ((double) size) / 1024;
			size = size / 1024;
			if (size >= 1024) {
				unit = "MB";
				temp = ((double) temp) / 1024;
				size = size / 1024;
				if (size >= 1024) {
					unit = "GB";
					temp = ((double) temp) / 1024;
					size = size / 1024;
				}
			}
		}
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingSize(3);
		String[] results = { formatter.format(temp), unit };
		return results;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Home on key release finishes with result 2 after unbinding; listed keys are consumed,
		// and the rest get default handling.
		boolean return_value = true;
		int keycode = event.getKeyCode();
		switch (keycode) {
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
			return_value = true;
			break;
		default:
			return_value = super.dispatchKeyEvent(event);
		}

		return return_value;
	}

}
