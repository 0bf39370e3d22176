/*
 * Plays a bundled sound on loop through the speaker at full music volume so a tester can judge it
 * and press pass or error. onCreate saves the current music volume, forces speaker routing and
 * starts the player. destroy undoes that routing and volume, sets the activity result (1 pass, -1
 * error, 2 home) and finishes. Hardware keys are swallowed, so only the on-screen buttons or home
 * end the test.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MediaSpeaker extends Activity {

	private TextView mTextView;
	private boolean mIsHeadsetPlugged;
	private AlertDialog mDialog=null;
	static final String TAG="Midtest-MediaSpeaker";

	public MediaPlayer myPlayer1;
	AudioManager am;
	/**
	 * Music-stream volume read in onCreate before it is raised to maximum; destroy writes it back.
	 */
	private int mSystemVol=0; 


	private void destroy(int res){
		// The player is nulled after release, so a second call to destroy skips stop and release.
		if (myPlayer1 != null) {
			myPlayer1.stop();
			myPlayer1.release();
			myPlayer1 = null;
		}
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE); 
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		am.setSpeakerphoneOn(false);
		Intent mIntent = new Intent();
		MediaSpeaker.this.setResult(res,mIntent);
		MediaSpeaker.this.finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaspeaker);
		mTextView = (TextView) findViewById(R.id.main_textview);
		Button local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		myPlayer1=MediaPlayer.create(this, R.raw.water);
		try {
			am.setSpeakerphoneOn(true); 
			am.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			am.setMode(AudioManager.MODE_NORMAL);

			// Must be read before setStreamVolume below, or destroy would restore the maximum
			// instead of the user's level.
			mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC); 
			final int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Target is the full range of the stream, e.g. a maximum of 15 gives volume 15.
			final int vol_set = vol_max;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_set, 0);
			Log.d(TAG,"mSystemVol = " + mSystemVol);
			Log.d(TAG,"volume = " + vol_set);

			if (myPlayer1.isPlaying()) {
				myPlayer1.reset();
			}
			myPlayer1.setLooping(true);
			// Left channel at full gain, right channel muted.
			myPlayer1.setVolume(1, 0);
			myPlayer1.start();
			// Forced speaker route for media; destroy resets it to FORCE_NONE.
			AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	//按键响应
	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) { 
		switch (event.getKeyCode()) { 
			// destroy(2) ends the test, then control falls through to return true, so the key is
			// consumed.
			case KeyEvent.KEYCODE_HOME: 
				destroy(2);
			case KeyEvent.KEYCODE_DPAD_RIGHT: 
			case KeyEvent.KEYCODE_DPAD_LEFT: 
			case KeyEvent.KEYCODE_DPAD_UP: 
			case KeyEvent.KEYCODE_DPAD_DOWN: 
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH: 
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_FOCUS:
				// Listed keys are consumed with no action, so back, volume and the rest can't
				// leave or change the test.
				return true;  
			default: 
				return super.dispatchKeyEvent(event); 
		}
	}

	//确认按钮响应函数 
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Pass button ends the test with result 1.
			destroy(1);
		}
	};

	//取消按钮响应函数 
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			// Error button ends the test with result -1.
			destroy(-1);
		}
	};
}
