/*
 * Plays the microphone straight back through the music stream so a tester can hear it live, then
 * reports pass (1), fail (-1) or home exit (2) through setResult. onCreate saves the music volume
 * and starts a Record thread, sharing two volatile flags with it. mIsRecording keeps the thread's
 * read-write loop running, and mIsCreatThread stays true until the thread has released its audio
 * objects. destroy clears mIsRecording and, while the thread is alive, polls every 200 ms through
 * timeout_exit so finish runs only after the audio is released.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MicphoneLoopBack extends Activity implements View.OnClickListener {

	static final String TAG = "SoundRecorder";
	Button mPassBtn;
	Button mErrorBtn;
	Button mStartButton;
	boolean mSampleInterrupted = false;
	private volatile boolean mIsCreatThread = false;
	private volatile boolean mIsRecording = false;
	/**
	 * Result code kept by destroy for the delayed finish in timeout_exit.
	 */
	private int mTestResult = 0;
	AudioManager am;
	private int mSystemVol = 0;

	private void destroy(int res) {
		mTestResult = res;
		// set volume as system volume
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		mIsRecording = false;
		// If the thread never started or has already ended, there is nothing to wait for, so the
		// result is set at once.
		if (mIsCreatThread) {
			timeout_handler.postDelayed(timeout_exit, 200);
		} else {
			Log.d(TAG, "destroy directly");
			Intent mIntent = new Intent();
			setResult(res, mIntent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.micphone_lb);
		
		mPassBtn = (Button) findViewById(R.id.ok_button);
		mErrorBtn = (Button) findViewById(R.id.error_button);

		mPassBtn.setOnClickListener(this);
		mErrorBtn.setOnClickListener(this);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// set max vol
		int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The Record thread later lowers this to a third of the maximum.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max, 0);

		// Both flags are set before start, so the loop condition is already true when run begins.
		if (!mIsCreatThread) {
			mIsCreatThread = true;
			mIsRecording = true;
			new Thread(new Record()).start();
		} else {
			mIsRecording = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag lets the loop end after its current read if the activity is destroyed
		// without destroy running.
		mIsRecording = false;
		super.onDestroy();
	}

	public void onClick(View button) {

		if (!button.isEnabled())
			return;

		switch (button.getId()) {
		case R.id.ok_button:
			destroy(1);
			break;
		case R.id.error_button:
			destroy(-1);
			break;

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
			handled = true;
			break;
		case KeyEvent.KEYCODE_HOME:
			destroy(2);
			handled = true;
			break;
		default: {
			handled = super.dispatchKeyEvent(event);
			break;
		}
		}
		return handled;
	}

	class Record implements Runnable {

		@Override
		public void run() {

			// mIsRecording is set before the thread starts. Clearing it from the UI thread is the
			// only way to end the loop.
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// All audio is 8000 Hz mono 16-bit; the minimum record buffer size also sizes the
			// track buffer and each read chunk.
			int recBufSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord arec = new AudioRecord(
					MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			AudioTrack atrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recBufSize,
					AudioTrack.MODE_STREAM);

			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			am.setMode(AudioManager.MODE_NORMAL);
			// set a third of max vol
			int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Integer division: a maximum of 15 gives 5, and a maximum of 7 gives 2.
			int vol_set = vol_max / 3;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_set, 0);
			Log.d(TAG, "volume = " + vol_set);

			// Bluetooth SCO, A2DP and speakerphone routing are turned off for the loopback.
			am.setBluetoothScoOn(false);
			// avoid make bluetooth a2dp on
			am.setBluetoothA2dpOn(false);
			am.setSpeakerphoneOn(false);

			atrack.setPlaybackRate(8000);

			byte[] buffer = new byte[recBufSize];

			// If recording cannot start, both objects are released and mIsCreatThread is cleared,
			// so a pending timeout_exit poll finishes the activity on its next run.
			try {
				arec.startRecording();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				arec.release();
				atrack.release();
				mIsCreatThread = false;
				return;
			} catch (Exception e) {
				e.printStackTrace();
				arec.release();
				atrack.release();
				mIsCreatThread = false;
				return;
			}

			atrack.play();

			// loop the microphone input back to the speaker
			while (mIsRecording) {
				// Each pass reads up to one buffer of bytes and writes back only the bytes read.
				int n = arec.read(buffer, 0, recBufSize);
				// A read that returns 0 or a negative error code writes nothing, and the loop
				// reads again.
				if (n > 0) {
					atrack.write(buffer, 0, n);
				}
			}
			// Both objects are stopped and released and the saved volume is restored;
			// mIsCreatThread is cleared last so timeout_exit does not finish until the rest is
			// done.
			arec.stop();
			atrack.stop();
			arec.release();
			atrack.release();
			mIsRecording = false;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
			am.setMode(AudioManager.MODE_NORMAL);
			mIsCreatThread = false;
		}

	}

	/**
	 * Created on the UI thread, so timeout_exit and the finish it calls run there.
	 */
	private Handler timeout_handler = new Handler();
	// Waits for the loopback thread to exit before finishing
	private Runnable timeout_exit = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "run--200 ms for thread exit");
			// Re-posts itself every 200 ms, with no limit, until the thread has cleared
			// mIsCreatThread.
			if (!mIsCreatThread) {
				Intent mIntent = new Intent();
				setResult(mTestResult, mIntent);
				finish();
			} else {
				timeout_handler.postDelayed(timeout_exit, 200);
			}
		}
	};
}
