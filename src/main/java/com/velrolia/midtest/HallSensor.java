/*
 * Screen for a key-driven test. Until certain key codes arrive, the pass button stays disabled.
 * When one of them is pressed, a sound plays through the speaker at the maximum music volume, the
 * pass button is enabled, and for some codes the background turns blue or black. onCreate saves
 * the music volume and then raises it to the maximum; onDestroy releases the player, restores that
 * volume and undoes the speaker routing. The buttons end the screen with result 1 or -1.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HallSensor extends Activity
{
	static final String TAG="Midtest-HallSensor";
	private AlertDialog mDialog = null ;
	private TextView mTextView;

	private Button local_ok_button;
	private Button local_error_button;
	private LinearLayout mLayout;
	public MediaPlayer myPlayer1=null;
	AudioManager am;
	private int mSystemVol = 0;
	private boolean mpower = false;
    private boolean mIsHeadsetPlugged = false;
	
	View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		        destroy (1);
            }
    	};
	View.OnClickListener listener2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		        destroy (-1);
        }
    	};
	
	private void destroy(int res){
	Log.d(TAG,"Jorin this is destroy");
	Intent mIntent = new Intent();
	setResult(res,mIntent);
	finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
        {
            	super.onCreate(savedInstanceState);
       		Log.d(TAG,"onCreate!!!!");

		setContentView(R.layout.hallsensor);

		mTextView = (TextView)findViewById(R.id.main_textview);
		local_ok_button = (Button)findViewById(R.id.ok_button);
		local_error_button = (Button)findViewById(R.id.error_button);
		mLayout=(LinearLayout)findViewById(R.id.widget31);

		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);
		// Enabled only from dispatchKeyEvent, when one of the watched key codes arrives.
		local_ok_button.setEnabled(false);
		am = (AudioManager)this.getSystemService(this.AUDIO_SERVICE);

		am.setSpeakerphoneOn(true);
		am.setRouting(AudioManager.MODE_NORMAL,
			AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am.setMode(AudioManager.MODE_NORMAL);
		// The music volume is saved before it is raised to the maximum, so that onDestroy can put
		// it back.
		mSystemVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int vol_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol_max, 0);
		Log.d(TAG,"onCreate end!!!!");
	}

	/**
	 * Releases any earlier player first, so repeated key presses do not pile up players.
	 */
	public void toneMediaPlayer(Context context,int resId){ 
		Log.d(TAG,"toneMediaPlayer!!!!");
		if(myPlayer1!=null)
		myPlayer1.release();
		myPlayer1 = MediaPlayer.create(context, resId);
		try
    		{
       			// create() returns a player that is already prepared; stop followed by prepare
       			// brings it back to the prepared state before start. Any exception from these
       			// steps is printed and the sound is skipped.
       			myPlayer1.stop();
			myPlayer1.prepare();
		        myPlayer1.start();
			AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, 13);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
	}

	@Override
	protected void onDestroy() {	
		Log.d(TAG,"Jorin this is onDestroy");
 		// Stops and releases the player, then restores the saved volume and the speaker and media
 		// routing changed in onCreate and toneMediaPlayer.
 		if(myPlayer1!=null)
       		{
          		myPlayer1.stop();
          		myPlayer1.release();
          		myPlayer1=null;
       		}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVol, 0);
		am.setSpeakerphoneOn(false);
        	AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
		super.onDestroy();
	}
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG,"dispatchKeyEvent getKeyCode="+event.getKeyCode()+" ,getAction="+event.getAction());
			// Runs only on key down (action 0). Codes 131, 252 and 254 turn the background blue
			// and 132 turns it black; all four play the sound and enable the pass button.
			if((event.getKeyCode()== 131 || event.getKeyCode()== 132|| event.getKeyCode()== 252|| event.getKeyCode()== 254)&&event.getAction()==0) {
				toneMediaPlayer(HallSensor.this,R.raw.smsmusic);
				local_ok_button.setEnabled(true);
				if (event.getKeyCode()== 131 || event.getKeyCode()== 252|| event.getKeyCode()== 254)
				{
					mpower = true;
				}
				else {
					mpower = false;
				}
				if(mpower)
				{	
					mLayout.setBackgroundColor(Color.BLUE);
				}
				else
				{
					mLayout.setBackgroundColor(Color.BLACK);
				}
			} 
		
		boolean handled = true;
		// The listed keys are consumed; the numbered codes also play the sound and enable the
		// button, on both press and release. For 252 or 254 on key down, both blocks run, so the
		// sound starts twice and the second call releases the first player.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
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
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case 26:
			case 251:
			case 252:
			case 253:
			case 254:
				toneMediaPlayer(HallSensor.this,R.raw.smsmusic);
				local_ok_button.setEnabled(true);
				break;
			default: 
				handled = super.dispatchKeyEvent(event);
		}
          	return handled;
        }
}
