/*
 * Runs a receiver-and-vibration check. onCreate saves the current audio mode and the music and
 * voice-call volumes, switches to MODE_IN_CALL, raises both streams to their maximum and starts
 * the test music looping. onResume adds a repeating vibration. Either button calls destroy, which
 * stops the player, writes the saved mode and volumes back, cancels the vibration, sets the result
 * code and finishes. The same listed hardware keys are swallowed here as in the other test
 * screens.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MotorReceiver extends Activity {
	static final String TAG = "Midtest-MotorReceiver";
	private TextView mTextView;
	public MediaPlayer myPlayer1;
	Vibrator mVibrator;
	AudioManager am;
	private boolean mIsHeadsetPlugged;
	/**
	 * These values are read in onCreate before being overwritten and are written back in destroy.
	 * They keep their initial 0 if onCreate fails before reading them.
	 */
	private int mSystemVol_music = 0;
	private int mSystemVol_voice = 0;
	private int mPreMode = 0;

	/**
	 * Stops and releases the player first, and nulls it so a second call skips that step. It then
	 * restores the volumes and mode. No onDestroy is declared, so this is the only place they are
	 * put back. Result code 1 comes from the ok button and -1 from the error button.
	 */
	private void destroy(int res) {
		if (myPlayer1 != null) {
			myPlayer1.stop();
			myPlayer1.release();
			myPlayer1 = null;
		}
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, 0);

		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSystemVol_voice, 0);

		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol_music, 0);
		
		am.setMode(mPreMode);
		mVibrator.cancel();
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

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
		TextView mInfo = (TextView) findViewById(R.id.info);
		mInfo.setText(getString(R.string.motor_receive_info).toString());
		Button okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		// create returns an already-prepared player, or null on failure, so start needs no
		// prepare().
		myPlayer1 = MediaPlayer.create(this, R.raw.testmusic);
		try {
			// The mode is saved before switching to MODE_IN_CALL, so destroy can return to it with
			// setMode.
			mPreMode = am.getMode();
            setVolumeControlStream(AudioManager.STREAM_RING);
            am.setMode(AudioManager.MODE_IN_CALL);
                        
			// Both streams are raised to their maximum with flags 0, so no volume panel appears.
			// Their previous levels are kept for destroy.
			mSystemVol_music = am
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			int vol_max_music = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max_music, 0);
			
			mSystemVol_voice = am
					.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int vol_max_voice = am
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol_max_voice, 0);
			if (myPlayer1.isPlaying()) {
				myPlayer1.reset();
			}
			// Looping keeps the music playing until destroy stops it.
			myPlayer1.setLooping(true);
			myPlayer1.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeating from index 1 plays the 100 ms lead-in once and then loops the rest until
		// cancel is called in destroy.
		mVibrator.vibrate(new long[] { 100, 300, 150, 400 }, 1);
	}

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
