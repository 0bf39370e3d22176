/*
 * Runs an earpiece listening check: in in-call audio mode it plays spoken digits, and the user
 * must tap the matching digit buttons in order. onCreate saves the music and voice-call volumes
 * and raises both to maximum, and onDestroy writes the saved levels back. onResume draws new
 * digits and starts playback, and a Handler loop replays the digit at mIndexPlay every three
 * seconds. isValidId moves mIndexPlay forward on each correct tap and ends the round on a wrong
 * one. A headset-plug receiver hides the digit buttons and holds back playback while a headset is
 * in, and destroy() sets a result code and finishes.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AutoReceive extends Activity implements
View.OnClickListener{

	private static final String TAG = "AutoReceive";   
	private static final int TEST_MUSIC_STEP1			=	1;
	private static final int TEST_MUSIC_STEP2			=	2;
	private static final int WAIT_INIT_EVENT			=	161;
	private static final int TEST_MESSAGE_EVENT			=	336;
	/**
	 * Delay in milliseconds between replays of the current digit.
	 */
	private static final int TEST_AUDIO_TIME			=	3000;
	/**
	 * Indexed by digit value, so mNumerVoice[n] is the clip for n; slot 0 is a placeholder,
	 * because playNum only accepts 1 to 9.
	 */
	private int[] mNumerVoice   = new int[]{0,R.raw.num1,R.raw.num2,R.raw.num3,R.raw.num4,R.raw.num5,R.raw.num6,
		R.raw.num7,R.raw.num8,R.raw.num9};
	/**
	 * Set only at the end of onCreate; dispatchKeyEvent acts on HOME only once it is true.
	 */
	private boolean mInitOver 			= 	 false;
	private MediaPlayer mMediaPlayer     =    null;
	private Button	 mBtnFail;
	private Button	 mBtnOk;
	private Button  mBtnNum1;
	private Button  mBtnNum2;
	private Button  mBtnNum3;
	private Button  mBtnNum4;
	private Button  mBtnNum5;
	private Button  mBtnNum6;
	private Button  mBtnNum7;
	private Button  mBtnNum8;
	private Button  mBtnNum9;
	private AudioManager mAudioManager;
	/**
	 * The digits to be heard, in order; onResume redraws them as three distinct values.
	 */
	private int[] mNumber = new int[] {1,1,1};
	/**
	 * One entry per digit, set true once that digit is tapped correctly. onResume resets only the
	 * first two and the third starts true, so two correct taps complete the round.
	 */
	private boolean[] mFlag = new boolean[] {false, false, true};
	/**
	 * Index of the digit being asked for: at 0 or 1 the replay loop keeps going, 2 stops it, and 3
	 * marks a failed round.
	 */
	private int mIndexPlay = 0;
	private TextView mTextView;
	private boolean mIsHeadsetPlugged;
	/**
	 * Volume levels from before onCreate raised them; onDestroy restores these.
	 */
	private int mSystemVol_music = 0;
	private int mSystemVol_voice = 0;
	/**
	 * False while a headset is plugged; playNum then creates the player but does not start it.
	 */
	private boolean mStart;
	private BroadcastReceiver mReceiver=null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_receive);
		Log.v(TAG, "onCreate:");

		mTextView=(TextView)findViewById(R.id.auto_import);
		mTextView.setText(R.string.auto_import);
		mBtnFail = (Button)this.findViewById(R.id.music_fail);
		mBtnFail.setOnClickListener(this);

		mBtnOk = (Button)this.findViewById(R.id.ok_button);
		mBtnOk.setOnClickListener(this);
		mBtnOk.setEnabled(false);
		mBtnNum1 = (Button)this.findViewById(R.id.num1);
		mBtnNum1.setOnClickListener(this);
		mBtnNum2 = (Button)this.findViewById(R.id.num2);
		mBtnNum2.setOnClickListener(this);
		mBtnNum3 = (Button)this.findViewById(R.id.num3);
		mBtnNum3.setOnClickListener(this);
		mBtnNum4 = (Button)this.findViewById(R.id.num4);
		mBtnNum4.setOnClickListener(this);
		mBtnNum5 = (Button)this.findViewById(R.id.num5);
		mBtnNum5.setOnClickListener(this);
		mBtnNum6 = (Button)this.findViewById(R.id.num6);
		mBtnNum6.setOnClickListener(this);
		mBtnNum7 = (Button)this.findViewById(R.id.num7);
		mBtnNum7.setOnClickListener(this);
		mBtnNum8 = (Button)this.findViewById(R.id.num8);
		mBtnNum8.setOnClickListener(this);
		mBtnNum9 = (Button)this.findViewById(R.id.num9);
		mBtnNum9.setOnClickListener(this);

		// Each stream's level is read before it is forced to maximum, so onDestroy can put it
		// back.
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mSystemVol_music = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int vol_max_music = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max_music, 0);
		mSystemVol_voice = mAudioManager.getStreamVolume(AudioSystem.STREAM_VOICE_CALL);
		int vol_max_voice = mAudioManager.getStreamMaxVolume(AudioSystem.STREAM_VOICE_CALL);
		mAudioManager.setStreamVolume(AudioSystem.STREAM_VOICE_CALL, vol_max_voice, 0);
		mInitOver = true;
		mStart = true;
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver also gets the current plug
		// state right after it registers.
		mReceiver = new PhoneAppBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(mReceiver, intentFilter);
	}

	public void onClick(View v)
	{
		int id = v.getId();
		switch(id)
		{
		case R.id.music_fail:
			// Result codes passed back: -1 for fail and 1 for pass; a HOME release sends 2.
			destroy(-1);
			break;
		case R.id.ok_button:
			destroy(1);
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
			isValidId(id);
			break;
		default:
			Log.e(TAG,"Error!");
		break;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Marks the receiver test as active; onPause sets the property back to "0".
		SystemProperties.set("sys.midtest_receiver.vol", "1");
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		Log.v("","jdoesetvol:11");
		// Math.random() lies in [0,1), so this yields 1 to 9; for example 0.95*9+1 = 9.55
		// truncates to 9.
		mNumber[0] = (int)(Math.random()*9 + 1);
		// Redraw until distinct, because each tapped button stays disabled and so can answer only
		// one step.
		do
		{
			mNumber[1] = (int)(Math.random()*9 + 1);
		}while(mNumber[1] == mNumber[0]);
		do
		{
			mNumber[2] = (int)(Math.random()*9 + 1);
		}while(mNumber[2] == mNumber[0] || mNumber[2] == mNumber[1]);
		mIndexPlay = 0;
		mFlag[0] = false;
		mFlag[1] = false;
		mBtnNum1.setEnabled(true);
		mBtnNum2.setEnabled(true);
		mBtnNum3.setEnabled(true);
		mBtnNum4.setEnabled(true);
		mBtnNum5.setEnabled(true);
		mBtnNum6.setEnabled(true);
		mBtnNum7.setEnabled(true);
		mBtnNum8.setEnabled(true);
		mBtnNum9.setEnabled(true);
		mBtnOk.setEnabled(false);
		mTextView.setText(mIsHeadsetPlugged ? R.string.auto_import_headset : R.string.auto_import);
		// The first digit plays at once; the delayed message then replays mNumber[mIndexPlay]
		// every 3 s until the user passes the second digit or fails.
		playNum(mNumber[mIndexPlay]);
		Message msg = new Message();
		msg.what = TEST_MESSAGE_EVENT;
		myHandler.sendMessageDelayed(msg, TEST_AUDIO_TIME);
	}

	@Override
	protected void onPause(){
		SystemProperties.set("sys.midtest_receiver.vol", "0");
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		Log.v("","jdoesetvol:00");
		// Pending replays are dropped before the player is released, so no playNum runs after the
		// pause.
		myHandler.removeMessages(WAIT_INIT_EVENT);
		myHandler.removeMessages(TEST_MESSAGE_EVENT);
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onPause();
	}   	
 
	@Override
	protected void onDestroy(){
		Log.d(TAG, "asmith this is onDestroy");
		// destroy() may already have unregistered and nulled the receiver; this check stops a
		// second unregister, which would throw IllegalArgumentException.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSystemVol_voice, 0);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol_music, 0);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch(keyCode) {
		// HOME and BACK are consumed here, so these presses do not leave the test.
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		boolean result;

		switch(event.getKeyCode()){

		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_DPAD_CENTER:

			result = true;
			break;
		// Acts only on key release and only after onCreate has finished, so one press gives one
		// destroy(2).
		case KeyEvent.KEYCODE_HOME:
				if(event.getAction() == KeyEvent.ACTION_UP && mInitOver == true){
					destroy(2);
				}
			result = true;
			break;   
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}
   
	Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case TEST_MESSAGE_EVENT:
				Log.v("AutoReceive","jdoemIndexPlay:"+mIndexPlay);
				// While mIndexPlay is 0 or 1 the same digit is replayed and the loop is
				// rescheduled; at 2 or 3 it returns without rescheduling, which ends the loop.
				if(mIndexPlay <= 1)
				{
					playNum(mNumber[mIndexPlay]);
					Message msg1 = new Message();
					msg1.what = TEST_MESSAGE_EVENT;
					myHandler.sendMessageDelayed(msg1, TEST_AUDIO_TIME);
				}
				else
				{
					return;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};	
	private void playNum(int num)
	{ 
		// In-call mode is set again before each clip, and any earlier player is released below, so
		// only one clip exists at a time.
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		
		// Values outside 1 to 9 are ignored, which also keeps slot 0 of mNumerVoice from being
		// used.
		if(num >= 1 && num <= 9)
		{
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			// create returns null if the clip cannot be prepared; nothing plays for that step, but
			// the handler loop still reschedules.
			mMediaPlayer = MediaPlayer.create(this, mNumerVoice[num]);
			if (mMediaPlayer != null){
				mMediaPlayer.setVolume((float)15,(float)15);
				// With a headset plugged, the player is created but never started.
				if (mStart)
				mMediaPlayer.start();
				mMediaPlayer.setLooping(false);
			}
		}
	}
	/**
	 * Shows the nine digit buttons when insert is true and sets them GONE otherwise; the receiver
	 * passes false while a headset is plugged.
	 */
	private void setButtonsVisible(boolean insert)
	{
		if(insert)
		{
			mBtnNum1.setVisibility(View.VISIBLE);
			mBtnNum2.setVisibility(View.VISIBLE);
			mBtnNum3.setVisibility(View.VISIBLE);
			mBtnNum4.setVisibility(View.VISIBLE);
			mBtnNum5.setVisibility(View.VISIBLE);
			mBtnNum6.setVisibility(View.VISIBLE);
			mBtnNum7.setVisibility(View.VISIBLE);
			mBtnNum8.setVisibility(View.VISIBLE);
			mBtnNum9.setVisibility(View.VISIBLE);
		}
		else
		{
			mBtnNum1.setVisibility(View.GONE);
			mBtnNum2.setVisibility(View.GONE);
			mBtnNum3.setVisibility(View.GONE);
			mBtnNum4.setVisibility(View.GONE);
			mBtnNum5.setVisibility(View.GONE);
			mBtnNum6.setVisibility(View.GONE);
			mBtnNum7.setVisibility(View.GONE);
			mBtnNum8.setVisibility(View.GONE);
			mBtnNum9.setVisibility(View.GONE);
		}
	}
	/**
	 * Switches only between the two prompt texts; if the view shows the success or fail text, it
	 * stays as it is, so a plug event cannot hide the result.
	 */
	private void showHeadsetText(boolean insert)
	{
		if(insert)
		{
			if(getString(R.string.auto_import).equals(mTextView.getText().toString()))
			{
				mTextView.setText(R.string.auto_import_headset);
			}
		}
		else
		{
			if(getString(R.string.auto_import_headset).equals(mTextView.getText().toString()))
			{
				mTextView.setText(R.string.auto_import);
			}
		}
	}

	/**
	 * Maps the button id to its digit and checks it against mNumber at the current index. Example:
	 * with mNumber {4,7,2}, tapping 4 at index 0 sets mFlag[0] and moves to index 1; the loop
	 * replays 7; tapping 7 sets mFlag[1] and moves to index 2, and with mFlag[2] already true the
	 * round passes.
	 */
	private void isValidId(int id)
	{
		int num = 0;
		
		switch(id)
		{
		case R.id.num1:
			num = 1;
			break;
		case R.id.num2:
			num = 2;
			break;
		case R.id.num3:
			num = 3;
			break;
		case R.id.num4:
			num = 4;
			break;
		case R.id.num5:
			num = 5;
			break;
		case R.id.num6:
			num = 6;
			break;
		case R.id.num7:
			num = 7;
			break;
		case R.id.num8:
			num = 8;
			break;
		case R.id.num9:
			num = 9;
			break;
		default:
			Log.e(TAG,"Error!");
			break;
		}
		if(num == mNumber[0] && mIndexPlay == 0)
		{
			mFlag[0] = true;
			mIndexPlay ++;
		}
		else if(num == mNumber[1] && mIndexPlay == 1)
		{
			mFlag[1] = true;
			mIndexPlay ++;
		}
		else if(num == mNumber[2] && mIndexPlay == 2)
		{
			mFlag[2] = true;
			mIndexPlay ++;
		}
		else
		{
			// On a wrong tap every digit button is disabled and mIndexPlay becomes 3, so no branch
			// can match again and the replay loop stops.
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
		// The tapped button is disabled whether the tap was right or wrong.
		Button BtnNum = (Button)findViewById(id);
		BtnNum.setEnabled(false);
		// All three flags set means a pass, and only then is the OK button enabled.
		if(mFlag[0] && mFlag[1] && mFlag[2])
		{
			Log.i(TAG,"PASS");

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
	private class PhoneAppBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				Log.d(TAG,"jdoe headset on");
				// The "state" extra is 1 when a headset is plugged; a missing extra counts as
				// unplugged.
				mIsHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
				if (mIsHeadsetPlugged) {
					setButtonsVisible(false);
					mStart = false;
					showHeadsetText(true);
				}else{
					setButtonsVisible(true);
					mStart = true;
					showHeadsetText(false);
				}
			}
		}
	};
	/**
	 * Unregisters early and nulls the field, so onDestroy's check skips a second unregister; the
	 * result carries an empty intent.
	 */
	private void destroy(int res) {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}
}
