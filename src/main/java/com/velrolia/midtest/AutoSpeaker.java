/*
 * Runs a speaker check. On each resume it picks three distinct random digits from 1 to 9 and plays
 * the first at once from a raw sound resource. A handler then replays the digit at the current
 * position every three seconds. The user presses the digit buttons in the order heard: isValidId
 * advances the shared position mIndexPlay, shows a fail text on any wrong pick, and enables OK
 * once every flag holds. A headset-plug receiver hides the digit buttons and keeps new playback
 * from starting while a headset is in. The OK button, the fail button and the Home key each finish
 * the activity with a different result code.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

//Play spoken numbers through the speaker and let the user pick them
public class AutoSpeaker extends Activity implements View.OnClickListener {
    private static final String TAG = "AutoSpeaker";

    private static final int WAIT_INIT_EVENT = 161;
	/**
	 * What-code of the repeating playback tick; myHandler handles it and onPause cancels it.
	 */
	private static final int TEST_MESSAGE_EVENT = 336;
	private static final int TEST_MUSIC_STEP1 = 1;
	private static final int TEST_MUSIC_STEP2 = 2;
    /**
     * Delay in milliseconds between one playback and the next tick.
     */
    private static final int TEST_AUDIO_TIME = 3000;
	/**
	 * Set at the end of onCreate; dispatchKeyEvent only acts on Home once it is true.
	 */
	private boolean mInitOver;
    /**
     * When false, playNum still creates the player but does not start it; the headset receiver
     * clears it while a headset is plugged.
     */
    private boolean mStart;

    private TextView mTextView;
    private Button mBtnFail;

    /**
     * Raw sound for each digit, indexed by the digit itself; slot 0 holds 0 and is never played
     * because playNum rejects numbers outside 1 to 9.
     */
    private int[] mNumerVoice = {0, R.raw.num1, R.raw.num2, R.raw.num3, R.raw.num4, R.raw.num5,
                           R.raw.num6, R.raw.num7, R.raw.num8, R.raw.num9};
    private Button mBtnOk;
    private Button mBtnNum1;
    private Button mBtnNum2;
    private Button mBtnNum3;
    private Button mBtnNum4;
    private Button mBtnNum5;
    private Button mBtnNum6;
    private Button mBtnNum7;
    private Button mBtnNum8;
    private Button mBtnNum9;

    /**
     * The three digits to find; onResume regenerates them so that they are pairwise distinct.
     */
    private int mNumber[] = {1, 1, 1};
	/**
	 * Per-position match flags; the third starts true, so the pass check in isValidId holds as
	 * soon as the first two digits are picked in order.
	 */
	private boolean mFlag[] = {false, false, true};
	/**
	 * Position of the digit currently expected and replayed: 0 or 1 keeps the tick going, and 3
	 * after a wrong pick stops it.
	 */
	private int mIndexPlay = 0;
    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Last plug state from the headset broadcast; onResume uses it to choose the prompt text.
     */
    private boolean mIsHeadsetPlugged;
    private BroadcastReceiver mReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_music);

        mTextView = (TextView) findViewById(R.id.auto_import);
        mTextView.setText(R.string.auto_import);

        mBtnFail = (Button) findViewById(R.id.music_fail);
        mBtnFail.setOnClickListener(this);

        mBtnOk = (Button) findViewById(R.id.ok_button);
        mBtnOk.setOnClickListener(this);
        mBtnOk.setEnabled(false);

        mBtnNum1 = (Button) findViewById(R.id.num1);
        mBtnNum1.setOnClickListener(this);
        mBtnNum2 = (Button) findViewById(R.id.num2);
        mBtnNum2.setOnClickListener(this);
        mBtnNum3 = (Button) findViewById(R.id.num3);
        mBtnNum3.setOnClickListener(this);
        mBtnNum4 = (Button) findViewById(R.id.num4);
        mBtnNum4.setOnClickListener(this);
        mBtnNum5 = (Button) findViewById(R.id.num5);
        mBtnNum5.setOnClickListener(this);
        mBtnNum6 = (Button) findViewById(R.id.num6);
        mBtnNum6.setOnClickListener(this);
        mBtnNum7 = (Button) findViewById(R.id.num7);
        mBtnNum7.setOnClickListener(this);
        mBtnNum8 = (Button) findViewById(R.id.num8);
        mBtnNum8.setOnClickListener(this);
        mBtnNum9 = (Button) findViewById(R.id.num9);
        mBtnNum9.setOnClickListener(this);

 		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Raise the music stream to its maximum so the spoken digits play at full volume.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_PLAY_SOUND);

        // set init_event over.
        mInitOver = true;

        //control play music or not , false if headseton.
        mStart = true;

     // register phoneapp receiver
        mReceiver = new PhoneAppBroadcastReceiver();
        // Headset plug broadcasts arrive through PhoneAppBroadcastReceiver; destroy or onDestroy
        // unregisters it, whichever runs first.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // OK is enabled only after a pass, so it finishes with RESULT_FIRST_USER.
                destroy(Activity.RESULT_FIRST_USER);
                break;
            case R.id.num1:
            case R.id.num2:
            case R.id.num3:
            case R.id.num4:
            case R.id.num5:
            case R.id.num6:
            case R.id.num7:
            case R.id.num8:
            case R.id.num9:
                // All nine digit buttons go through the same matcher, which maps the id back to
                // its digit.
                isValidId(v.getId());
                break;
            case R.id.music_fail:
                destroy(-1);
                break;
			default:
                Log.e(TAG, "Error!");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

		// Math.random() lies in [0,1), so value*9+1 lies in [1,10) and the cast gives 1 to 9; for
		// example 0.95 gives 9.55 and thus 9.
		mNumber[0] = (int) (Math.random() * 9. + 1.);
		// Redraw until the digit differs from the first; the third loop below also avoids the
		// second, so all three end up distinct.
		do {
			mNumber[1] = (int) (Math.random() * 9. + 1.);
		} while (mNumber[1] == mNumber[0]);
		do {
			mNumber[2] = (int) (Math.random() * 9. + 1.);
		} while ((mNumber[2] == mNumber[0]) || (mNumber[2] == mNumber[1]));

        // set 0 to step1
		mIndexPlay = 0;
		// Reset progress so that a resume after a pause starts a fresh round, with the digit
		// buttons enabled and OK disabled.
		mFlag[0] = false;
		mFlag[1] = false;
		mFlag[2] = true;
		mBtnOk.setEnabled(false);
		for (Button btn : new Button[] {mBtnNum1, mBtnNum2, mBtnNum3, mBtnNum4, mBtnNum5,
				mBtnNum6, mBtnNum7, mBtnNum8, mBtnNum9}) {
			btn.setEnabled(true);
		}
		// Keep the headset prompt if a headset was reported plugged before this resume.
		mTextView.setText(mIsHeadsetPlugged ? R.string.auto_import_headset : R.string.auto_import);
		// Play the first digit now; the delayed message starts the repeat cycle in myHandler.
		playNum(mNumber[mIndexPlay]);
		Message msg = new Message();
		msg.what = TEST_MESSAGE_EVENT;
		myHandler.sendMessageDelayed(msg, TEST_AUDIO_TIME);
    }

	@Override
	protected void onPause() {
		// Cancel pending ticks so that no playback starts while paused; onResume posts a new one.
		myHandler.removeMessages(WAIT_INIT_EVENT);
		myHandler.removeMessages(TEST_MESSAGE_EVENT);

        // release
        if(mMediaPlayer != null) {
            // Stop and free the player so the sound does not go on in the background; playNum
            // creates a new one on the next play.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
		super.onPause();
	}

	@Override
	protected void onDestroy() {
        // destroy may already have unregistered and cleared the receiver, so the null check avoids
        // unregistering it twice.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back are consumed by returning true; other keys get the default handling.
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}
    /**
     * On each tick while mIndexPlay is 0 or 1, it replays the digit at that position and schedules
     * the next tick 3000 ms later, so a digit repeats until the user picks it.
     */
    Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TEST_MESSAGE_EVENT: {
					Log.v("","debugmIndexPlay:"+mIndexPlay);
					if (mIndexPlay <= 1) {
						playNum(mNumber[mIndexPlay]);
						Message msg1 = new Message();
						msg1.what = TEST_MESSAGE_EVENT;
						myHandler.sendMessageDelayed(msg1,TEST_AUDIO_TIME);
						break;
					}
					// A position of 2 or more, including 3 after a wrong pick, returns without
					// rescheduling, which ends the cycle.
					return;
				}
				default:
					break;
			}
			super.handleMessage(msg);
		}
    };

    private void playNum(int number) {
        // Guards the sound table lookup; digits outside 1 to 9 play nothing.
        if ((number < 1) || (number > 9)) {
                return;
        }

        // Release the previous player before creating the next, so only one player is held at a
        // time.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // MediaPlayer.create returns null when the resource cannot be prepared, and the steps
        // below are then skipped.
        mMediaPlayer = MediaPlayer.create(this, this.mNumerVoice[number]);
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(1, 1);
            // With a headset plugged, mStart is false and the prepared player stays silent.
            if (mStart)
                mMediaPlayer.start();
            mMediaPlayer.setLooping(false);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden digit buttons give up their layout space.
     */
    private void setButtonsVisible(boolean visible) {
            mBtnNum1.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum2.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum3.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum4.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum5.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum6.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum7.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum8.setVisibility(visible?View.VISIBLE:View.GONE);
            mBtnNum9.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Swaps between the two prompt texts only when the current text is the other prompt, so a fail
     * or success message already shown stays in place.
     */
    private void showHeadsetText(boolean show) {
            if (show) {
                    if (getString(R.string.auto_import).equals(mTextView.getText().toString())) {
                            mTextView.setText(R.string.auto_import_headset);
                    }
            } else {
                    if (getString(R.string.auto_import_headset).equals(mTextView.getText().toString())) {
                            mTextView.setText(R.string.auto_import);
                    }
            }
    }

    /**
     * A plugged headset hides the digit buttons and keeps playNum from starting sound; unplugging
     * restores both.
     */
    private class PhoneAppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                Log.d(TAG,"debug headset on");
                // Headsets
                mIsHeadsetPlugged=(intent.getIntExtra("state", 0)==1);

                // The state extra is 1 when plugged; a missing extra counts as 0, which means
                // unplugged.
                if(mIsHeadsetPlugged)
                {
                    setButtonsVisible(false);
                    mStart = false;
                    showHeadsetText(true);
				}
                else
                {
                    setButtonsVisible(true);
                    mStart = true;
                    showHeadsetText(false);
				}
            }
        }
    }

    /**
     * Maps the button id to its digit and accepts it only if it equals the digit at the current
     * position; a match sets that position's flag and advances mIndexPlay, while anything else
     * shows the fail text, disables every digit and sets the position to 3.
     */
    private void isValidId(int id) {
        // An unknown id leaves num at 0, which matches no generated digit and so counts as a wrong
        // pick.
        int num=0;
        switch (id) {
            case R.id.num1:
		   	   num=1;
                break;
            case R.id.num2:
		   	   num=2;
                break;
            case R.id.num3:
		   	   num=3;
                break;
            case R.id.num4:
		   	   num=4;
                break;
            case R.id.num5:
		   	   num=5;
                break;
            case R.id.num6:
		   	   num=6;
                break;
            case R.id.num7:
		   	   num=7;
                break;
            case R.id.num8:
		   	   num=8;
                break;
            case R.id.num9:
		   	   num=9;
                break;
			default:
                Log.e(TAG, "Error!");
                break;
        }
		// Example with digits 4, 7, 2 and mIndexPlay 0: pressing 4 advances to 1 and then pressing
		// 7 advances to 2, but pressing 7 first fails.
		if((num==mNumber[0])&&( mIndexPlay == 0)){
			mFlag[0] = true;
			mIndexPlay ++;
		} else if((num == mNumber[1]) && (mIndexPlay == 1)) {
			mFlag[1] = true;
			mIndexPlay ++;
		} else if((num == mNumber[2]) && (mIndexPlay == 2)){
			mFlag[2] = true;
			mIndexPlay ++;
		}else {
			mTextView.setText(R.string.auto_import_fail);
		 
			 mBtnNum1.setEnabled(false);
			 mBtnNum2.setEnabled(false);
			 mBtnNum3.setEnabled(false);
			 mBtnNum4.setEnabled(false);
			 mBtnNum5.setEnabled(false);
			 mBtnNum6.setEnabled(false);
			 mBtnNum7.setEnabled(false);
			 mBtnNum8.setEnabled(false);
			 mBtnNum9.setEnabled(false);
			 mIndexPlay = 3;
		}
		// The pressed button is disabled after every pick.
		Button BtnNum=(Button) findViewById(id);
		BtnNum.setEnabled(false);
		// Because mFlag[2] starts true, this holds after the second correct pick; all digits are
		// then disabled and OK is enabled.
		if (mFlag[0] && mFlag[1] && mFlag[2]) {
			Log.i(TAG, "PASS");
			mTextView.setText(R.string.auto_import_success);
			mBtnOk.setEnabled(true);
			 mBtnNum1.setEnabled(false);
			 mBtnNum2.setEnabled(false);
			 mBtnNum3.setEnabled(false);
			 mBtnNum4.setEnabled(false);
			 mBtnNum5.setEnabled(false);
			 mBtnNum6.setEnabled(false);
			 mBtnNum7.setEnabled(false);
			 mBtnNum8.setEnabled(false);
			 mBtnNum9.setEnabled(false);
        }

    }

	/**
	 * Unregisters the headset receiver before finishing, so onDestroy later finds it null, then
	 * reports the result with an empty intent.
	 */
	private void destroy(int result) {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
		Intent mIntent = new Intent();
		setResult(result, mIntent);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME: {
				// Action 1 is ACTION_UP, so Home finishes with result 2 on release, not on the
				// press.
				if (event.getAction() == 1 && mInitOver) {
					destroy(2);
				}
				break;
			}
			// These keys are swallowed by returning true, so they have no effect in this activity.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				break;
			default:
				handled = super.dispatchKeyEvent(event);
				break;
		}
		return handled;
	}
}
