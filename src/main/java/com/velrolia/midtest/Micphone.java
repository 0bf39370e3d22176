/*
 * Runs a record-then-play microphone check and reports pass (1), fail (-1) or home-key exit (2) to
 * the caller through setResult. onCreate saves the music-stream volume, raises it to maximum,
 * registers a headset-plug receiver and starts a Recorder. A Runnable posted on mHandler 3000 ms
 * later stops the recording and plays it back. The Recorder calls back into onStateChanged and
 * onError, and updateUi sets the labels and which buttons are enabled from its state (0 idle, 1
 * recording, 2 playing) and its sample length. Plugging in a headset cancels the pending playback,
 * discards the recording and shows a start button that repeats the record-and-play cycle once the
 * headset is out.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Micphone extends Activity implements View.OnClickListener,
        Recorder.OnStateChangedListener {

    static final String TAG = "SoundRecorder";

    Button mPassBtn;
    Button mErrorBtn;
    Button mStartButton;
    Button mDiscardButton;

    TextView mMainView;
    TextView mTestAgain;
    Recorder mRecorder;

    boolean mSampleInterrupted = false;
    String mErrorUiMessage = null;
    /**
     * Registered in onCreate and unregistered by whichever of destroy or onDestroy runs first; it
     * is set back to null so the second call skips unregisterReceiver, which throws for a receiver
     * that is no longer registered.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Written only by the headset-plug broadcast; while true, updateUi keeps the pass button
     * disabled and the start button ignores clicks.
     */
    private boolean mIsHeadsetPlugged = false;
    /**
     * Music-stream volume read in onCreate before it is forced to maximum, and written back by
     * destroy.
     */
    private int mSystemVol = 0;
    /**
     * Created on the UI thread, so task runs there and shares views and mRecorder with the click
     * and broadcast handlers without locking.
     */
    private Handler mHandler = new Handler();
    AudioManager am;

    // Stops the recording and plays it back
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            // The 3000 ms delay used by both posters sets the recording length; the headset
            // receiver removes this task so a cancelled test is never played back.
            mRecorder.stop();
            mRecorder.startPlayback();
        }
    };

    /**
     * Shared exit for the pass, fail and home-key cases: unregisters the receiver, restores the
     * saved volume, then sets res as the result code before finish so the caller receives it.
     */
    private void destroy(int res) {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        am.setStreamVolume(3, mSystemVol, 0);
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.micphone_rp);

        mRecorder = new Recorder();
        mRecorder.setOnStateChangedListener(this);

        mPassBtn = (Button) findViewById(R.id.ok_button);
        mErrorBtn = (Button) findViewById(R.id.error_button);
        mStartButton = (Button) findViewById(R.id.start);
        mMainView = (TextView) findViewById(R.id.tv);
        mTestAgain = (TextView) findViewById(R.id.testagain);

        mPassBtn.setOnClickListener(this);
        mErrorBtn.setOnClickListener(this);
        mStartButton.setOnClickListener(this);
        // Runs while mIsHeadsetPlugged is still false, so it draws the unplugged layout for
        // whatever state the new Recorder reports.
        updateUi();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before forcing the maximum so destroy can put the previous level back.
        mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max, 0);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so a headset already plugged in is reported
        // soon after registration and cancels the test started below.
        mReceiver = new PhoneAppBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, intentFilter);
        mRecorder.startRecording(this);
        // Gives the recording about 3 seconds before task switches to playback.
        mHandler.postDelayed(task, 3000);
    }

    public void onClick(View button) {

        // Disabled buttons do nothing even if a click still arrives; this covers pass and fail
        // during recording or playback, and pass while a headset is plugged.
        if (!button.isEnabled())
            return;

        switch (button.getId()) {
            case R.id.ok_button: {
                // The recording is only a test sample, so it is deleted before the result is
                // reported.
                mRecorder.delete();
                destroy(1);
                break;
            }
            case R.id.error_button: {
                mRecorder.delete();
                destroy(-1);
                break;
            }
            case R.id.start: {
                // Ignored while a headset is plugged; otherwise it repeats the onCreate cycle and
                // hides the button until the next plug event shows it again.
                if (!mIsHeadsetPlugged) {
                    mRecorder.startRecording(this);
                    mHandler.postDelayed(task, 3000);
                    mStartButton.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    public void onStop() {

        mRecorder.stop();
        super.onStop();
    }

    protected void onPause() {

        // state 1: recording
        mSampleInterrupted = mRecorder.state() == 1;
        mRecorder.stop();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * In idle, pass is enabled only without a headset. A sample length of 0 shows the judge prompt
     * and, when unplugged, the test-again hint with focus on pass; otherwise it shows the recorded
     * message and an empty hint. Recording and playing disable both buttons, so no verdict can be
     * given mid-test.
     */
    private void updateUi() {

        Resources res = getResources();
        switch (mRecorder.state()) {
            case 0: // idle
                if (mRecorder.sampleLength() == 0) {
                    if (mIsHeadsetPlugged) {
                        mPassBtn.setEnabled(false);
                        mErrorBtn.setEnabled(true);
                    } else {
                        mPassBtn.setEnabled(true);
                        mPassBtn.setFocusable(true);
                        mErrorBtn.setEnabled(true);
                        mErrorBtn.setFocusable(true);
                        mPassBtn.requestFocus();
                        mTestAgain.setText(res.getString(R.string.testagain));
                    }
                    mMainView.setText(res.getString(R.string.play_over_and_judge));
                } else {
                    if (mIsHeadsetPlugged) {
                        mPassBtn.setEnabled(false);
                        mErrorBtn.setEnabled(true);
                    } else {
                        mPassBtn.setEnabled(true);
                        mPassBtn.setFocusable(true);
                        mErrorBtn.setEnabled(true);
                        mErrorBtn.setFocusable(true);
                    }
                    mMainView.setText(res.getString(R.string.message_recorded));
                    mTestAgain.setText("");
                }
                break;

            case 1: // recording
                mPassBtn.setEnabled(false);
                mPassBtn.setFocusable(false);
                mErrorBtn.setEnabled(false);
                mErrorBtn.setFocusable(false);
                mMainView.setText(res.getString(R.string.record_your_message));
                mTestAgain.setText("");
                break;

            case 2: // playing
                mPassBtn.setEnabled(false);
                mPassBtn.setFocusable(false);
                mErrorBtn.setEnabled(false);
                mErrorBtn.setFocusable(false);
                mMainView.setText(res.getString(R.string.record_and_play));
                mTestAgain.setText("");
                break;
        }
    }

    /**
     * Any move into recording or playing clears the interrupted flag and pending error text before
     * the redraw; a move to idle keeps them.
     */
    public void onStateChanged(int state) {

        if ((state == 2) || (state == 1)) {
            mSampleInterrupted = false;
            mErrorUiMessage = null;
        }

        updateUi();
    }

    /**
     * Codes 2 and 3 share one message. Any code outside 1 to 4 leaves message null, so no dialog
     * is shown. The dialog cannot be cancelled and closes only through its OK button, which has no
     * action of its own.
     */
    public void onError(int error) {

        Resources res = getResources();

        String message = null;
        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
            case 3:
                message = res.getString(R.string.error_app_internal);
                break;
            case 4:
                message = res.getString(R.string.error_app_unsupported);
                break;
        }

        if (message != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.micphone_test)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        int action = event.getAction();

        // The listed keys are consumed, so they cannot change volume, leave the screen or activate
        // a focused button; unlisted keys go to the default dispatch.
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
            // Finishes with result 2 only on key release while the recorder is idle, deleting the
            // sample first; during recording or playback HOME is consumed and ignored.
            case KeyEvent.KEYCODE_HOME:
                if (action == KeyEvent.ACTION_UP) {
                    if (mRecorder.state() == 0) {
                        mRecorder.delete();
                        destroy(2);
                    }
                }
                handled = true;
                break;
            default: {
                handled = super.dispatchKeyEvent(event);
                break;
            }
        }
        return handled;
    }

    /**
     * Acts only on a plug event (state extra 1). An unplug just clears mIsHeadsetPlugged and
     * leaves the start button for the user to press.
     */
    private class PhoneAppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.d(TAG, "Macle-get lock");
                mIsHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
                if (mIsHeadsetPlugged) {
                    // Removing the pending task stops a cancelled recording from being stopped and
                    // played back 3 s in.
                    mHandler.removeCallbacks(task);
                    mRecorder.stop();
                    mRecorder.delete();
                    mMainView.setText(getString(R.string.remove_headset_and_starttest).toString());
                    mMainView.setTextColor(0xff33cc33);
                    mStartButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
