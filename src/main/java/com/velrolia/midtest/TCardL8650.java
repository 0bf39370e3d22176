/*
 * Runs a storage check screen that watches the device's volumes and reports whether an SD-backed
 * public volume is mounted, along with its total and free size. A storage listener is registered
 * while the activity is in the foreground. Each volume state change triggers refresh, and refresh
 * rescans all volumes, stores the SD totals in fields and calls display. display rebuilds the
 * report, writes PASS or FAIL, and enables the OK button only on PASS. The buttons return result 1
 * or -1, and HOME returns 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class TCardL8650 extends Activity {

	private final String TAG = "TCard";
	private TextView mMainView;
	private DiskInfo disk;
	private StorageManager mStorageManager;
	private TextView TV;
    StringBuilder sb = new StringBuilder();
        
	private long mTotalSize1 = 0;
	private long mAvailSize1 = 0;
    private boolean mResult1 = false;
	Button local_ok_button;	
	private long mSdUsedBytes = 0;
	private long mSdTotalBytes = 0;
	private long mSdFreeBytes = 0;
	private long mUsbUsedBytes = 0;
	private long mUsbTotalBytes = 0;
	private long mUsbFreeBytes = 0;
	/**
	 * Records whether a qualifying SD volume was found. refresh sets it and display reads it to
	 * choose PASS or FAIL.
	 */
	private boolean mIsSd = false;
	private boolean mIsUsb = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);
		// This StorageManager serves both the listener registration and the volume list in
		// refresh.
		mStorageManager = getSystemService(StorageManager.class);
		
		mStorageManager.registerListener(mStorageListener);
		
		TV = (TextView) findViewById(R.id.test);
		mMainView = (TextView) findViewById(R.id.testinfo);
		TV.setText(getString(R.string.SDCard).toString());
		TV.setTextColor(Color.RED);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);		
	}	
	
	/**
	 * On every volume state change it records that volume's state and then rescans everything, so
	 * the report matches the current set of volumes.
	 */
	private final StorageEventListener mStorageListener = new StorageEventListener() {
        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            Log.d("otg", "mStorageListener");
			onPublicVolumeStateChangedInternal(vol);
            refresh();
        }
    };
	
	/**
	 * OK ends the test with result 1, and the error button ends it with -1.
	 */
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
	 * Maps the volume state onto mIsSd. Only MOUNTED and MOUNTED_READ_ONLY count as present. Every
	 * other state clears it, including unknown states through the default case.
	 */
	private void onPublicVolumeStateChangedInternal(VolumeInfo vol) {
        Log.d(TAG, "Notifying about public volume: " + vol.toString());
		Log.d(TAG, "Notifying about public getState: " + vol.getState());
        switch (vol.getState()) {
			case VolumeInfo.STATE_UNMOUNTED:
				mIsSd = false;
				break;
			case VolumeInfo.STATE_CHECKING:
				mIsSd = false;
				break;
			case VolumeInfo.STATE_MOUNTED:
				mIsSd = true;
				break;
			case VolumeInfo.STATE_MOUNTED_READ_ONLY:
				mIsSd = true;
				break;
			case VolumeInfo.STATE_FORMATTING:
				mIsSd = false;
				break;
			case VolumeInfo.STATE_EJECTING:
				mIsSd = false;
				break;
			case VolumeInfo.STATE_UNMOUNTABLE:
				mIsSd = false;
				break;
			case VolumeInfo.STATE_REMOVED:
				mIsSd = false;
				break;
			case VolumeInfo.STATE_BAD_REMOVAL:
				mIsSd = false;
				break;
			default:
				mIsSd = false;
				break;
				}
		}
    private void refresh() {
        long usedBytes;
        long totalBytes;
        long freeBytes;
        // Sums and mIsSd start fresh on each call, so repeated refreshes never add to earlier
        // values. With no matching volume, display reports unmounted.
        usedBytes = totalBytes = freeBytes = 0;
        mIsSd = false;
        final List<VolumeInfo> volumes = mStorageManager.getVolumes();
        // Sorting changes only the order of visits. The sums come out the same in any order.
        Collections.sort(volumes, VolumeInfo.getDescriptionComparator());
        for (VolumeInfo vol : volumes) {
            // Counts only public volumes that are mounted readable and whose disk is an SD card.
            // Volumes with no disk, or with a non-SD disk such as USB, are skipped.
            if (vol.getType() == VolumeInfo.TYPE_PUBLIC) {
				Log.d(TAG, "refresh vol=" + vol + ", isMountedReadable=" + vol.isMountedReadable()); 
				if (vol.isMountedReadable()) {
                    disk = vol.getDisk();
					if (disk != null) {
						Log.d(TAG, "isSd=" + disk.isSd());
						if (disk.isSd()) {
							File path = vol.getPath();
							Log.d(TAG, "refresh path=" + path + " ,disk=" + disk + " ,path=" + vol.path);
							// Sums run across all matching volumes. For example, an 8 GB volume
							// with 2 GB free plus a 4 GB volume with 1 GB free give a 12 GB total
							// and 9 GB used.
							usedBytes += path.getTotalSpace() - path.getFreeSpace();
							totalBytes += path.getTotalSpace();
							freeBytes += path.getFreeSpace();
							Log.d(TAG, "refresh privateUsedBytes=" + usedBytes + " ,privateTotalBytes=" + totalBytes + " ,privateFreeBytes=" + freeBytes);

							mSdTotalBytes = totalBytes;
							// Total minus used equals the summed free space. In the example above,
							// 12 GB minus 9 GB gives 3 GB.
							mSdFreeBytes = totalBytes - usedBytes;
							Log.d(TAG, "refresh mSdTotalBytes=" + mSdTotalBytes + " ,mSdFreeBytes=" + mSdFreeBytes);
							mIsSd = true;
						}
					}					
                }
            }
        }
		// Runs even when nothing matched, so the view always shows either the sizes or the
		// unmounted FAIL text.
		display();
		Log.d(TAG, "refresh end");		
    }

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The listener is removed in onPause. Changes made while paused are picked up by the
		// refresh that runs here.
		mStorageManager.registerListener(mStorageListener);
		refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		mStorageManager.unregisterListener(mStorageListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	/**
	 * There is no service to release here, so it only stores the result code and closes the
	 * activity.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();		
	}
	
	/**
	 * Scales by 1024 up to GB. For example, 8589934592 bytes gives 8 with GB. Values under 1024
	 * bytes come out as "0" with no unit.
	 */
	String[] filesize(long size) {
		String str = "";
		double temp = 0;
		if (size >= 1024) {// 大于1K
			str = "KB";
			temp = size / 1024.0;
			size = size / 1024;
			if (size >= 1024) {// 大于1M
				str = "MB";
				temp = temp / 1024.0;
				size = size / 1024;
				if (size >= 1024) { // 大于1G
					str = "GB";
					temp = temp / 1024.0;
					size = size / 1024;
				}
			}
		}
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(3);
		String result[] = { df.format(temp), str };
		return result;
	}
	
    private void display() {
		// Empties the buffer first, so each call rewrites the whole report instead of appending to
		// the last one.
		sb.delete(0, sb.length());
        Log.d(TAG, "display mIsSd=" + mIsSd);
        if (!mIsSd) {
			sb.append(getString(R.string.SD_SDCard_unmounted).toString() + "\n");
            mResult1 = false;
        } else {
			String tmp[]=filesize(mSdTotalBytes);
			String tmp1[]=filesize(mSdFreeBytes);
			sb.append(getString(R.string.SD_SDCard_mounted).toString() + "\n");
			sb.append(getString(R.string.SD_SDCard_total_size).toString() + ":\t" + tmp[0] + tmp[1] + "\n");
			sb.append(getString(R.string.SD_SDCard_available_szie).toString() + ":\t" + tmp1[0] + tmp1[1] + "\n");
			mResult1 = true;
        }
		sb.append("\n");
		// PASS, and with it the OK button, depends only on whether refresh found an SD volume.
		if(mResult1){
			sb.append("PASS\n");
			local_ok_button.setEnabled(true);
		}
		else{
			sb.append("FAIL\n");
			local_ok_button.setEnabled(false);
		}
		
        mMainView.setText(sb);
    }

	// Swallows the hardware keys during the test; HOME ends it with result 2.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 							
	{
		switch (event.getKeyCode()) {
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
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_HOME:
				// Acts only on key release, so one HOME press ends the test once.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Log.d(TAG,  "destroy 2");
					destroy(2);
				}
				break;
			default:
				// Unlisted keys get normal dispatch. Listed keys fall through to return true and
				// are swallowed.
				return super.dispatchKeyEvent(event);
			}
	return true;
	}
	
}
