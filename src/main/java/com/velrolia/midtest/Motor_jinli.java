/*
 * Runs a loudspeaker, vibration and button-backlight check. onCreate turns the button light off
 * and starts a 500 ms toggle loop after one second. It then saves the speakerphone state, routing,
 * mode and music volume, sends audio to the speaker at full music volume and loops the test music.
 * onResume starts a repeating vibration. Either button calls destroy, which stops the loop and the
 * player and restores the saved audio state before finishing. filesize is a separate helper that
 * scales a byte count to KB, MB or GB text.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

public class Motor_jinli extends Activity {
	static final String TAG = "Midtest";

	private TextView mTextView;
	public MediaPlayer myPlayer1;
	private AlertDialog mDialog = null;

	/**
	 * This is set false in onCreate, so the first toggle turns the light off and later ones
	 * alternate every 500 ms.
	 */
	private boolean flag;
	Vibrator mVibrator;
	PowerManager mPM;
	AudioManager am;
	private boolean mIsHeadsetPlugged;
	private int mSystemVol = 0;
	// Speakerphone, routing and mode before onCreate changes them, restored in destroy.
	private boolean mSpeakerOn;
	private int mRouting;
	private int mMode;
	Button okButton;

	private Handler handler = new Handler();
	// Toggles the button backlight every 500 ms
	private Runnable task = new Runnable() {
		public void run() {
			if (flag) {
				try {
					mPM.setButtonLight(true);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				flag = false;
			} else {
				try {
					mPM.setButtonLight(false);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				flag = true;
			}
			// Reposting keeps the toggle going until removeCallbacks is called in destroy or
			// onDestroy. A failed setButtonLight is only logged.
			handler.postDelayed(task, 500);
		}
	};

	/**
	 * The loop is removed first so the light stops changing. The player is then stopped, released
	 * and nulled before the audio settings saved in onCreate are applied again. Result code 1
	 * comes from the ok button and -1 from the error button.
	 */
	private void destroy(int res) {
		handler.removeCallbacks(task);
		if (myPlayer1 != null) {
			myPlayer1.stop();
			myPlayer1.release();
			myPlayer1 = null;
		}
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, 0);
		// Restores the music volume, speakerphone, routing and mode saved in onCreate.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		am.setSpeakerphoneOn(mSpeakerOn);
		am.setRouting(AudioManager.MODE_NORMAL, mRouting, AudioManager.ROUTE_ALL);
		am.setMode(mMode);
		mVibrator.cancel();
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	final private int NOTICE_ID = 101;
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motor_jinli);
		mTextView = (TextView) findViewById(R.id.tv);
		okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);

		mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			mPM.setButtonLight(false);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		flag = false;
		// mCount is static, so this reset clears any count kept from an earlier instance.
		mCount = 0;

		handler.postDelayed(task, 1000);

		myPlayer1 = MediaPlayer.create(this, R.raw.testmusic);
		try {
			// The previous values are captured before any change, because destroy writes them
			// back.
			mSpeakerOn = am.isSpeakerphoneOn();
			mRouting = am.getRouting(AudioManager.MODE_NORMAL);
			mMode = am.getMode();
			am.setSpeakerphoneOn(true); 
			am.setRouting(AudioManager.MODE_NORMAL,  
			AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL );   
			setVolumeControlStream(AudioManager.STREAM_MUSIC); 
			// Mode 0 is AudioManager.MODE_NORMAL, the same mode the speaker routing above was set
			// for.
			am.setMode(0); 
			mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			int vol_max = am
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max, 0);
			if (myPlayer1.isPlaying()) {
				myPlayer1.reset();
			}
			myPlayer1.setLooping(true);
			myPlayer1.start();
			// This runs after start, and destroy sets FOR_MEDIA back to 0.
			AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, 13);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVibrator.vibrate(new long[] { 100, 300, 150, 400 }, 1);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * This releases the player, stops the loop and stops the vibration, but leaves the audio
	 * settings alone; those are only restored through destroy.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(task);
		mVibrator.cancel();
		if (myPlayer1 != null) {
			myPlayer1.stop();
			myPlayer1.release();
			myPlayer1 = null;
		}
		super.onDestroy();
	}

	private TextView mTextSD;
	StringBuilder sb = new StringBuilder();
	private static int mCount = 0;

	/**
	 * Divides by 1024 up to three times. Integer size decides each step while temp keeps the
	 * fraction. For example, 1536 becomes {"1.5", "KB"}. 3145728 gives temp 3072.0 after one step
	 * and 3.0 after two, so it returns {"3", "MB"}. For 1048575, integer division gives 1023, so
	 * it stays in KB and formats as "1,023.999" in an English locale.
	 */
	String[] filesize(long size) {
		String str = "";
		double temp = 0;
		if (size >= 1024) {
			str = "KB";
			temp = size / 1024.0;
			size = size / 1024;
		}
		if (size >= 1024) {
			str = "MB";
			temp /= 1024.0;
			size = size / 1024;
		}
		if (size >= 1024) {
			str = "GB";
			temp /= 1024.0;
			size = size / 1024;
		}
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingSize(3);
		String status[] = { formatter.format(temp), str };
		return status;
	}

	/**
	 * The listed keys return true for both down and up events and never reach default handling.
	 * Other keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean bKey = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_POWER:
			break;
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_CALL:
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_FOCUS:
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			break;
		case KeyEvent.KEYCODE_ENTER:
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			bKey = false;
		}
		if (bKey) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
}
