/*
 * Runs a combined output test. While the screen is up it vibrates in a repeating pattern, blinks
 * the button light, loops a test tune at full music volume through the speaker, and reports
 * whether external storage is mounted along with its total and free size. OK is enabled only when
 * storage is mounted. Both buttons and onDestroy go through stopAll, which stops the blink task,
 * the player and the vibration and restores the saved music volume. Most hardware keys are
 * swallowed so they cannot change the test.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;

public class Motor extends Activity
{
	static final String TAG = "Midtest";
	private TextView mTextView;
	private TextView mTextSD;
	private AlertDialog mDialog = null;
	Vibrator mVibrator;
	AudioManager am;
	public MediaPlayer myPlayer1;
	private static int mCount = 0;
	private final int NOTICE_ID = 101;
	/**
	 * Music volume read before it is forced to maximum, put back by stopAll.
	 */
	private int mSystemVol = 0;
	private boolean mIsHeadsetPlugged;
	Button local_ok_button;
	PowerManager mPM;
	/**
	 * Storage report text. SDcardTest appends to it and shows the whole builder each time.
	 */
	StringBuilder sb = new StringBuilder();

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motor);

		mTextView = (TextView) findViewById(R.id.tv);
		mTextSD = (TextView) findViewById(R.id.sdinfo);
		local_ok_button = (Button) findViewById(R.id.ok_button);
		// Stays disabled unless SDcardTest finds mounted storage, so without storage only the
		// error button ends the test.
		local_ok_button.setEnabled(false);
		Button local_error_button = (Button) findViewById(R.id.error_button);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try
		{
			// Light starts off. Failures of the light calls are logged and ignored so the rest of
			// the test still runs.
			mPM.setButtonLight(false);
		} catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		flag = false;

		mCount = 0;

		// The task posts itself again on each run, so it keeps going until stopAll removes it.
		handler.postDelayed(task, 1000);
		SDcardTest();

		myPlayer1 = MediaPlayer.create(this, R.raw.testmusic);
		try
		{
			am.setSpeakerphoneOn(true);
			am.setRouting(0, AudioManager.ROUTE_SPEAKER,
			        AudioManager.ROUTE_ALL);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			am.setMode(AudioManager.MODE_NORMAL);
			// Read before the next call raises the volume, so stopAll can put the earlier level
			// back.
			mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			 int vol_max = am
			 .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, (vol_max),
			        0);
		
			if (myPlayer1.isPlaying())
				myPlayer1.reset();
			myPlayer1.setLooping(true);
			myPlayer1.start();
			
			AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,
			               13);
		} catch (IllegalStateException e1)
		{
			e1.printStackTrace();
		}

	}

	View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			destroy(1); // result for OK
		}
	};

	View.OnClickListener listener2 = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			destroy(-1); // result for ERROR
		}
	};

	private void stopAll()
	{
		handler.removeCallbacks(task);
		// The null check and the reset to null let stopAll run twice, as it does when destroy is
		// followed by onDestroy.
		if (myPlayer1 != null)
		{
			myPlayer1.stop();
			myPlayer1.release();
			myPlayer1 = null;
		}
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,
		AudioSystem.FORCE_NONE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);

		mVibrator.cancel();
	}

	private void destroy(int res)
	{
		stopAll();
		Intent mIntent =new Intent();
		setResult(res,mIntent);
		finish();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// After a 100 ms pause it vibrates 300 ms, pauses 150 ms and vibrates 400 ms. Repeat index
		// 1 then loops back to the 300 ms step, so the two runs join, and it continues until
		// cancel() is called.
		mVibrator.vibrate(new long[]
		{ 100, 300, 150, 400 }, 1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		stopAll();
		super.onDestroy();
	}

	/**
	 * State the blink task sets next: false turns the light off, true turns it on. onCreate sets
	 * false, so the first run after 1 s switches it off.
	 */
	private boolean flag;

	// Toggles the button light every 500 ms
	private Runnable task = new Runnable()
	{
		public void run()
		{
			if (flag)
			{
				try
				{
					mPM.setButtonLight(true);
				} catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}
				flag = false;
			} else
			{
				try
				{
					mPM.setButtonLight(false);
				} catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}
				flag = true;
			}
			handler.postDelayed(this, 500);
		}
	};

	void SDcardTest()
	{
		if (android.os.Environment.getExternalStorageState().equals(
		        android.os.Environment.MEDIA_MOUNTED))
		{
			mTextSD.setTextColor(Color.GREEN);
			sb.append(getString(R.string.pass).toString() + "\n");
			sb.append(getString(R.string.SD_SDCard_mounted).toString() + "\n");
			mTextSD.setText(sb);
			File path = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(path.getPath());
			// Kept in long variables so the products below are computed in long and a large card
			// does not overflow int.
			long blocSize = sf.getBlockSize();
			long totalBlocks = sf.getBlockCount();
			long availaBlock = sf.getAvailableBlocks();
			String[] total = filesize(totalBlocks * blocSize);
			String[] available = filesize(availaBlock * blocSize);
			sb.append(getString(R.string.SD_SDCard_total_size).toString()
			        + ":\t" + total[0] + total[1] + "\n");
			sb.append(getString(R.string.SD_SDCard_available_szie).toString()
			        + ":\t" + available[0] + available[1] + "\n");
			mTextSD.setText(sb);
			local_ok_button.setEnabled(true);
		}

		else
		{
			mTextSD.setTextColor(Color.RED);
			sb.append(getString(R.string.Fail).toString() + "\n");
			sb.append(getString(R.string.SD_SDCard_unmounted).toString() + "\n");
			mTextSD.setText(sb);
		}
	}

	/**
	 * Divides by 1024 while the whole part is still at least 1024, at most three times, keeping
	 * the fraction in temp. Example: 1610612736 bytes gives 1572864 KB, then 1536 MB, then 1.5 GB,
	 * returned as the number text and the unit text. Sizes under 1024 get no unit.
	 */
	String[] filesize(long size)
	{
		double temp = size;
		String str = "";
		if (size >= 1024)
		{
			str = "KB";
			temp = size / 1024.0;
			size /= 1024;
			if (size >= 1024)
			{
				str = "MB";
				temp /= 1024.0;
				size /= 1024;
				if (size >= 1024)
				{
					str = "GB";
					temp /= 1024.0;
					size /= 1024;
				}
			}
		}
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingSize(3);
		String[] result = new String[2];
		result[0] = formatter.format(temp);
		result[1] = str;
		return result;
	}

	/**
	 * Consumes the listed keys so they neither leave the test nor change the volume. All other
	 * keys get the default handling.
	 */
	public boolean dispatchKeyEvent(android.view.KeyEvent event)
	{
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
