/*
 * Erases the internal storage directory named by the internal_sd_path system property, apart from
 * one protected folder, and then broadcasts a master-clear request. A start intent with the
 * DELETE_AND_FACTORY_RESET action shows a progress dialog and starts a worker thread that deletes
 * each top-level entry. The worker then sends FINISH to mHandle, which dismisses the dialog, sends
 * the broadcast and stops the service. A partial wake lock held from onCreate to onDestroy keeps
 * the CPU running during the erase.
 */
package com.velrolia.midtest;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.WindowManager;

import com.mediatek.storage.StorageManagerEx;

import java.io.File;

public class StorageFormatterService extends Service implements
        DialogInterface.OnCancelListener {
    private static final String TAG = "StorageFormatterService";
    public static final String DELETE_AND_FACTORY_RESET = "com.android.phone.DELETE_AND_FACTORY_RESET";
    private ProgressDialog mProgressDialog = null;
    private PowerManager.WakeLock mWakeLock;
    private boolean mFactoryReset = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager p = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = p.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // With no intent there is nothing to do, and START_NOT_STICKY tells the system not to
        // recreate the service for this start.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
		Log.d(TAG, "onStartCommand1111111111");
        if (DELETE_AND_FACTORY_RESET.equals(intent.getAction())) {
            mFactoryReset = true;
			Log.d(TAG, "onStartCommand22222222");
			EraseSDExceptSpecialFile();
        }

        // Asks the system to restart the service with this same intent if it is killed before
        // stopping, which runs the erase again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        dismissProgressIndication();
        mWakeLock.release();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCancel(DialogInterface dialog) {
        dismissProgressIndication();
        stopSelf();
    }

    public void updateProgressDialog(int msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            // A service has no activity window, so the dialog uses the system-alert window type;
            // cancelling it calls onCancel, which stops the service.
            mProgressDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mProgressDialog.setOnCancelListener(this);
            mProgressDialog.setMessage(getString(msg));
            mProgressDialog.show();
        } else {
            // Later calls only replace the message of the dialog already shown.
            mProgressDialog.setMessage(getString(msg));
        }
    }

    private void dismissProgressIndication() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, and a directory
     * whose listing is empty or null is deleted directly. A path that is neither a file nor a
     * directory is left alone, and failed deletes are not reported.
     */
    private void DeleAllFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        } else if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                DeleAllFile(childFiles[i]);
            }
            file.delete();
        }
    }

	
	private final static int FINISH = 1001;
	/**
	 * Created when the service is constructed on the main thread, so FINISH sent from the worker
	 * is handled there, where the dialog can be dismissed.
	 */
	private Handler mHandle = new Handler() {
        public void handleMessage(Message msg) {
            Log.v("StorageFormatterService", "handleMessage msg is " + msg);
            switch (msg.what) {
            case FINISH:
                dismissProgressIndication();
                Intent newIntent = new Intent("android.intent.action.MASTER_CLEAR");
		newIntent.putExtra("7777", true);
                sendBroadcast(newIntent);
                stopSelf();
                break;
                
                default:
                    break;
            }
        }
    };

	private String getErasePath() {
		// Stays null only when the property read throws IllegalArgumentException, which is logged.
		String internal_path = null;

		try {
			internal_path = SystemProperties.get("internal_sd_path");
			Log.i(TAG, "getInternalStoragePath from Property path="+internal_path);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException when getInternalStoragePath:"+ e);
		}
		Log.d(TAG, "carol internal_path : " + internal_path);
		return internal_path;
	}    
    
    private boolean isRootDir(String path) {
        Log.d(TAG, "isRootDir path : " + path);
        String rootpath = null;
        try {
            rootpath = SystemProperties.get("internal_sd_path");
            Log.i(TAG, "getInternalStoragePath from Property path="+rootpath);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException when getInternalStoragePath:"+ e);
        }
        // Builds the one protected path: the property value followed by a fixed subfolder name.
        rootpath = rootpath+"/LenovoResource";
        Log.d(TAG, "isRootDir rootpath : " + rootpath);
        return path.equals(rootpath);
    }

	private boolean isExSdcardInserted() {
		boolean isExSdcardInserted = StorageManagerEx.getSdSwapState();
		Log.d(TAG, "isExSdcardInserted : " + isExSdcardInserted);
		return isExSdcardInserted;
	}
    public void EraseSDExceptSpecialFile() {
        final File sdFile = new File(getErasePath());
		Log.d(TAG, "carol internal_path : EraseSDExceptSpecialFile");		
		if (sdFile != null) {
			Log.v(TAG, "sdFile is " + sdFile + ", isDirectory " + sdFile.isDirectory());
			updateProgressDialog(R.string.progress_erasing);
		}
		
		// If the path is not a directory, no worker starts and FINISH is never sent, so the dialog
		// stays up until it is cancelled.
		if (sdFile != null && sdFile.isDirectory()) {
			Log.v(TAG, "begin Thread ");
			new Thread(new Runnable() {
				@Override
				public void run() {
					File FileList[] = sdFile.listFiles();
					if (FileList != null) {
						Log.v(TAG, "FileList is " + FileList + ", FileList.length " + FileList.length);
					} else {
						Log.v(TAG, "FileList is null");
					}

					if (FileList != null && FileList.length > 0) {
						for (int i = 0; i < FileList.length; i++) {
							String tempName = FileList[i].getName();
							Log.v(TAG, "FileList[i].getName() is " + FileList[i].getName());
							String[] fileNames = getResources().getStringArray(R.array.keep_filename_list);
							boolean isDelete = true;
							for (int j = 0; j < fileNames.length; j++) {
								// Every entry sits directly under the erase path, so isRootDir
								// matches only the entry named with the fixed subfolder; any other
								// listed name is deleted like an unlisted one. With a property of
								// /mnt/sdcard, only /mnt/sdcard joined with that subfolder name is
								// kept, and only if that name is also in the list.
								if (tempName.equals(fileNames[j])) {
									Log.v(TAG, " fileNames" + fileNames[j]);
									// a listed name is only kept when it is the resource folder of the root
									if(isRootDir(FileList[i].getPath())) {
										isDelete = false;
									}
									break;
								}
							}
							Log.v(TAG, "isDelete is " + isDelete);
							if (isDelete) {
								DeleAllFile(FileList[i]);
							}
						}
					}
					
					// Sent after the loop whether or not any entries existed, so an empty
					// directory still leads to the broadcast.
					Message msg = mHandle.obtainMessage(FINISH);
					msg.sendToTarget();					
				}
			}).start();
		}
	}

  

}
