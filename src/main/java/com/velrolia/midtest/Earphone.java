/*
 * Runs a wired-headset test screen. A headset-plug broadcast starts a worker thread that plays
 * microphone audio back through the earphone, and releasing the headset hook key turns the hook
 * image green and enables the OK button. The activity, its receiver and the worker share volatile
 * flags: mIsHeadsetPlugged follows the plug state, mIsRecording keeps the loop running, and
 * mIsCreatThread marks a live worker so the receiver does not start a second one. Leaving through
 * OK, error or HOME goes through destroy, which stops the loop and waits in 200 ms steps for the
 * worker to clear its flag before returning a result code and finishing.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Earphone extends Activity {

    static final String TAG = "Midtest-earphone";

    /**
     * Loop condition of the worker. Unplug, onStop and destroy clear it, and a plug-in event sets
     * it. It is volatile so the worker sees writes made on the main thread.
     */
    private volatile boolean mIsRecording;
    /**
     * Last plug state taken from the broadcast. The worker moves no audio while it is false.
     */
    private volatile boolean mIsHeadsetPlugged;
    /**
     * True from the moment a worker is started until that worker has released its audio objects.
     * timeout_exit polls it so the result is returned only after the worker ends.
     */
    private volatile boolean mIsCreatThread;
    private TextView mTextView;
    private ImageView mHookKey;
    private BroadcastReceiver mReceiver = null;
    /**
     * Music-stream volume saved by the worker before it sets half volume, and restored when the
     * loop ends.
     */
    private int mSystemVol = 0;

    /**
     * Result code that timeout_exit hands to setResult: 1 for OK, -1 for error and 2 for HOME, as
     * passed to destroy.
     */
    private int mTestResult = 0;

    AudioManager am;
    Button okButton;

    @Override
    public void onStop() {
        // Nulling mReceiver here also tells the worker's restart runnable not to start a new
        // thread. Clearing mIsRecording ends the loopback while the screen is hidden.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mIsRecording = false;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreate already registers a receiver, so the null check keeps the first onStart from
        // registering a second one. After onStop it registers again.
        if (mReceiver == null) {
            mReceiver = new PhoneAppBroadcastReceiver();
            registerReceiver(mReceiver, new IntentFilter(
                    Intent.ACTION_HEADSET_PLUG));
        }
    }

    private Handler timeout_handler = new Handler();
    // Waits until the recording thread has finished before returning the result
    private Runnable timeout_exit = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "run--200 ms for thread exit");
            if (!mIsCreatThread) {
                Intent mIntent = new Intent();
                setResult(mTestResult, mIntent);
                finish();
            } else {
                // The worker is still alive, so check again in 200 ms. This repeats until Record
                // clears mIsCreatThread.
                timeout_handler.postDelayed(timeout_exit, 200);
            }

        }
    };

    /**
     * Shared exit path for both buttons and HOME. Unregistering the receiver first means no plug
     * event can restart the worker, and the worker's post-loop runnable sees mReceiver null.
     * Example: OK is pressed during loopback, so mTestResult becomes 1 and mIsRecording false. The
     * loop exits, the worker releases audio and posts a runnable that clears mIsCreatThread. The
     * next 200 ms poll then finishes with result 1.
     */
    private void destroy(int res) {
        mTestResult = res;

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Counterpart of the '1' written in onCreate.
        WriteFacoryFalg('0');

        mIsRecording = false;
        if (mIsCreatThread) {
            timeout_handler.postDelayed(timeout_exit, 200);
        } else {
            Log.d(TAG, "destroy directly");
            Intent mIntent = new Intent();
            setResult(res, mIntent);
            finish();
        }
    }

    /**
     * Listener for the OK button. The button starts disabled and is enabled by a hook-key release;
     * it reports 1.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            destroy(1);
        }

    };

    /**
     * Listener for the error button; it reports -1.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            destroy(-1);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WriteFacoryFalg('1');

        setContentView(R.layout.earphone);
        mTextView = (TextView) findViewById(R.id.tv);
        mHookKey = (ImageView) findViewById(R.id.hotkey);
        okButton = (Button) findViewById(R.id.ok_button);
        Button errorButton = (Button) findViewById(R.id.error_button);
        okButton.setOnClickListener(listener);
        errorButton.setOnClickListener(listener2);
        // Stays disabled until dispatchKeyEvent sees the headset hook key released.
        okButton.setEnabled(false);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mIsCreatThread = false;

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current state
        // right away. A headset that is already plugged in therefore starts the loopback without a
        // new plug event.
        mReceiver = new PhoneAppBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Writes one character to the factory_flag file under the Accdet_Driver sysfs directory. An
     * IOException is printed and ignored, so the test goes on even if the file cannot be opened.
     */
    private void WriteFacoryFalg(char flag) {
        Log.v(TAG, "asmith:WriteFacoryFalg==");
        try {
            BufferedWriter writer = new BufferedWriter(
                    new FileWriter(
                            "sys/bus/platform/drivers/Accdet_Driver/factory_flag"),
                    2);
            Log.v(TAG, "asmith:writer==" + writer);
            try {
                writer.write(flag);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts a pause command to the music service and a stop command to the sound recorder,
     * then blocks the calling thread for 400 ms.
     */
    private void stopAudioPlayback() {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);

        Intent intent1 = new Intent(
                "com.android.soundrecorder.soundrecordercommand");
        intent1.putExtra("command", "stop");
        sendBroadcast(intent1);

        try {
            Thread.currentThread().sleep(400);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Worker body. It builds an 8 kHz mono 16-bit recorder and player, routes music output to the
     * wired headset at half volume, and copies microphone buffers to the player while mIsRecording
     * holds. It then releases both objects, restores the volume and asks the main thread to clear
     * mIsCreatThread.
     */
    class Record implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, "asmith::Record::run==" + mIsCreatThread);
            // Urgent-audio priority keeps the read/write loop from being starved, which would make
            // the loopback stutter.
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            AudioRecord arec;
            AudioTrack atrack;
            byte buffer[];
            Log.v("", "jdoeplugg31:");
            // Example: a 640-byte minimum gives 1280 bytes, which is 640 16-bit samples or 80 ms
            // of audio at 8000 Hz. The same size serves the recorder, the player and every read.
            int buffersize = AudioRecord.getMinBufferSize(8000, // 8K sample
                                                                // rate
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, // one-channel
                    AudioFormat.ENCODING_PCM_16BIT) * 2; // twice the minimum
            Log.v("", "jdoeplugg32:");
            try {
                Log.v("", "jdoeplugg34:");
                arec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buffersize);
                Log.v("", "jdoeplugg35:");
                Log.v(TAG, "asmith::Record::arec==" + mIsCreatThread);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Clearing the flag lets a waiting timeout_exit finish and lets the next plug
                // event start a fresh worker.
                mIsCreatThread = false;
                return;
            }

            Log.v(TAG, "asmith::Record::buffersize==" + buffersize);

            Log.v("", "jdoeplugg33:");
            atrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buffersize,
                    AudioTrack.MODE_STREAM);

            Log.v("", "jdoeplugg4:");

            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            am.setMode(AudioManager.MODE_NORMAL);
            // Saved so the end of the loop can restore the user's level.
            mSystemVol = am
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer division: a maximum of 15 gives 7.
            int vol_set = (int) (vol_max / 2);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_set,
                    0);
            Log.d(TAG, "volume = " + vol_set);
            // Turning off Bluetooth SCO, A2DP and the speaker keeps the loopback on the wired
            // headset.
            am.setBluetoothScoOn(false);
            am.setBluetoothA2dpOn(false);
            am.setSpeakerphoneOn(false);

            atrack.setPlaybackRate(8000);

            buffer = new byte[buffersize];
            Log.v("", "jdoeplugg5:");
            try {
                Log.v("", "jdoeplugg51:");
                arec.startRecording();
                Log.v("", "jdoeplugg52:");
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
            Log.v("", "jdoeplugg53:");
            atrack.play();
            Log.v("", "jdoeplugg54:");
            // Loop microphone input back to the earphone while plugged in
            while (mIsRecording) {
                // Audio moves only while the headset is plugged in. An unplug event also clears
                // mIsRecording, which ends the loop.
                if (mIsHeadsetPlugged) {
                    arec.read(buffer, 0, buffersize);
                    Log.v("", "jdoeplugg54++:");
                    atrack.write(buffer, 0, buffer.length);
                }

            }
            Log.v("", "jdoeplugg6:");
            arec.release();
            atrack.release();
            mIsRecording = false;
            am.setStreamVolume(
                    AudioManager.STREAM_MUSIC, mSystemVol,
                    0);

            am.setMode(AudioManager.MODE_NORMAL);
            // The flag is cleared on the main thread, which also runs the receiver and
            // timeout_exit. A plug-in that arrived during teardown only set mIsRecording, because
            // a worker still existed, so it is caught here and a new worker is started. After
            // destroy or onStop, mReceiver is null and nothing restarts.
            timeout_handler.post(new Runnable() {
                @Override
                public void run() {
                    mIsCreatThread = false;
                    if (mReceiver != null && mIsHeadsetPlugged) {
                        mIsRecording = true;
                        mIsCreatThread = true;
                        new Thread(new Record()).start();
                    }
                }
            });

            Log.v("", "jdoeplugg7:");
        }
    }
/**
 * Runs on the main thread for each headset plug change. A plug-in starts a worker unless one is
 * alive, in which case it only sets mIsRecording again so the restart runnable picks it up.
 */
private class PhoneAppBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

				Log.d(TAG, "Clark-get lock");
				// A state extra of 1 means plugged in. A missing extra defaults to 0 and counts as
				// unplugged.
				mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
				if (mIsHeadsetPlugged) {
					Log.v("", "jdoeplugg1:");
					mTextView.setText(getString(R.string.headset_plug_in)
							.toString());
					mTextView.setTextColor(0xff33ff33);
					if (!mIsCreatThread) {
						mIsCreatThread = true;
						mIsRecording = true;
						Log.v(TAG, "asmith::onReceive==" + mIsCreatThread);
						new Thread(new Record()).start();
					} else {
						mIsRecording = true;
					}
					Log.v("", "jdoeplugg3:");
				} else {
					Log.v("", "jdoeplugg2:");
					mIsRecording = false;
					mTextView.setText(getString(R.string.headset_plug_out)
							.toString());
					mTextView.setTextColor(0xffff0000);
				}
			}
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("", "jdoekeydown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v("", "jdoeevent1:" + event.getKeyCode());
        // HOME ends the test with result 2. The listed keys are consumed so they do nothing here,
        // and other keys get default handling.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                destroy(2);
                return true;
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
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                return true;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                Log.v("", "jdoeevent2:" + event.getKeyCode());
                // Only the release enables OK, but the down event is consumed as well.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.v("", "jdoeevent3:" + event.getKeyCode());
                    mHookKey.setBackgroundColor(0xff00ff00);
                    okButton.setEnabled(true);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
