/*
 * Wraps a MediaRecorder and a MediaPlayer around one sample file in the app's cache directory.
 * startRecording and startPlayback each call stop first, so at most one of the two runs at a time.
 * stop releases whichever is active and, after a recording, measures the sample length. The
 * listener hears state changes through setState, which reports only real changes, and failures
 * through setError. delete removes the file and zeroes the length, so the next recording makes a
 * new temp file.
 */
package com.velrolia.midtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records one sample from the mic into a file and plays it back, as Micphone and Mic1Loopback
 * ask. States: 0 idle, 1 recording, 2 playing. Errors: 1 storage access, 2 and 3 internal,
 * 4 unsupported.
 */
public class Recorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String TAG = "SoundRecorder";

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;

    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int START_ERROR = 3;
    public static final int UNSUPPORTED_ERROR = 4;

    public interface OnStateChangedListener {
        public void onStateChanged(int state);
        public void onError(int error);
    }

    private OnStateChangedListener mOnStateChangedListener = null;
    private int mState = IDLE_STATE;
    /**
     * elapsedRealtime in ms when the current recording started; stop turns the gap into whole
     * seconds.
     */
    private long mSampleStart = 0;
    private int mSampleLength = 0;
    /**
     * Made on the first recording and then reused, so a new recording overwrites the previous
     * sample until delete clears the field.
     */
    private File mSampleFile = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public int state() {
        return mState;
    }

    /** Length of the recorded sample in seconds; 0 when there is none. */
    public int sampleLength() {
        return mSampleLength;
    }

    public void startRecording(Context context) {
        // Ends any playback or earlier recording first. When already idle, the
        // setState(IDLE_STATE) inside stop stays silent.
        stop();
        if (mSampleFile == null) {
            try {
                mSampleFile = File.createTempFile("recording", ".3gpp", context.getCacheDir());
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                setError(SDCARD_ACCESS_ERROR);
                return;
            }
        }
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, e.toString());
            // A failed setup releases the recorder and nulls the field, so a later stop() never
            // calls stop on a recorder that did not start.
            setError(INTERNAL_ERROR);
            mRecorder.release();
            mRecorder = null;
            return;
        }
        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            // the mic is busy, e.g. in a call
            Log.e(TAG, e.toString());
            setError(START_ERROR);
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // The start time is taken only after start succeeded, so a failed start leaves
        // mSampleLength as it was.
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RECORDING_STATE);
    }

    public void startPlayback() {
        stop();
        // With no sample recorded yet, playback does nothing and the state stays idle.
        if (mSampleFile == null) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, e.toString());
            // Any failure to load, prepare or start the file is reported as UNSUPPORTED_ERROR.
            setError(UNSUPPORTED_ERROR);
            mPlayer.release();
            mPlayer = null;
            return;
        }
        setState(PLAYING_STATE);
    }

    /** Ends a recording or a playback; nothing happens when idle. */
    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }
            mRecorder.release();
            mRecorder = null;
            // Integer division truncates, so a 3.9 s recording gives 3. Only a running recorder
            // updates the length; stopping a playback keeps it.
            mSampleLength = (int) ((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        setState(IDLE_STATE);
    }

    /** Drops the sample, so that sampleLength() is 0 again. */
    public void delete() {
        stop();
        if (mSampleFile != null) {
            mSampleFile.delete();
        }
        mSampleFile = null;
        mSampleLength = 0;
        // Sent directly because stop already set IDLE_STATE, and setState skips an unchanged
        // state. The listener needs this call to learn that the sample is gone.
        signalStateChanged(IDLE_STATE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player reached its end; stop releases it and reports IDLE_STATE.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(UNSUPPORTED_ERROR);
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called on
        // top of it.
        return true;
    }

    private void setState(int state) {
        // Repeated stop() calls therefore notify the listener only once.
        if (state == mState) {
            return;
        }
        mState = state;
        signalStateChanged(mState);
    }

    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    private void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }
}
