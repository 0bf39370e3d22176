/*
 * Runs a hardware key test screen and returns pass, fail or home as the activity result. onCreate
 * shows the key layout, calls readFromXml to build the TEST_OK bit mask from the keytest XML and
 * show one image per listed key, and schedules timeout_exit for 30 seconds. dispatchKeyEvent turns
 * each pressed key's image green and ORs its bit into mTestResult. Once that mask equals TEST_OK
 * exactly, timeout_exit is posted again after 500 ms. timeout_exit swaps in the pass/fail layout,
 * whose buttons call destroy, and turns HOME into an exit key.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class Keyboard extends Activity {
    /**
     * Key images. readFromXml makes the ones named in the XML visible, and dispatchKeyEvent paints
     * them green when their key is pressed.
     */
    private ImageView mPower;
    private ImageView mVolumeUp;
    private ImageView mVolumeDown;
    private ImageView mUp;
    private ImageView mDown;
    private ImageView mLeft;
    private ImageView mRight;
    private ImageView mCenter;
    private ImageView mHome;
    private ImageView mMenu;
    private ImageView mBack;
    private ImageView mSearch;
    private ImageView mCall;
    private ImageView mcamera;
    private ImageView mEndcall;
    private ImageView mPlayPause;
    private ImageView mNext;
    private ImageView mPrevious;
    private ImageView mAppSwitch;
    private AudioManager mAudioManager;
    /**
     * Bits of the keys pressed so far, one per keys constant. It is static, so it outlives this
     * instance, and onCreate sets it back to 0.
     */
    private static int mTestResult =0;    
    private final String TAG = "keyboard";
    /**
     * Mask of the keys the XML marks for testing, built by readFromXml. The test passes only when
     * mTestResult equals it exactly, not when it merely contains it.
     */
    private int TEST_OK = 0;
    /**
     * Delay in milliseconds before the result screen shows, once every required key has been
     * pressed.
     */
    private final int TIME_EXIT = 500;
    /**
     * False while HOME counts as a test key. True once the result screen is up, when releasing
     * HOME ends the activity with result 2.
     */
    private boolean home_key_enable = false;
    private long m_keyEventTime = 0;
    private int m_keyTempView = -1; 
    private Handler timeout_handler = new Handler();
    /**
     * Builds the result screen. It runs either from the 30-second post in onCreate or from the 500
     * ms post made when all required keys are in.
     */
    private Runnable timeout_exit = new Runnable(){
        @Override
        public void run() {
            // Each complete key event can post this again, and the 30-second post may still be
            // pending, so the copies still queued are dropped here and do not rebuild the screen.
            timeout_handler.removeCallbacks(timeout_exit);
            setContentView(R.layout.passorfail);
            home_key_enable = true;
            TextView info = (TextView) findViewById(R.id.info);
            Button pass = (Button)findViewById(R.id.ok_button);
            Button fail = (Button)findViewById(R.id.error_button);
            pass.setOnClickListener(pass_listener);
            fail.setOnClickListener(fail_listener);
            Log.d(TAG,"anney::mTestResult=="+mTestResult+",TEST_OK=="+TEST_OK);
            // Example: TEST_OK 0x201 (POWER and BACK) with mTestResult 0x201 gives Pass. 0x001
            // (BACK never pressed) or 0x203 (VOLUME_UP also pressed) gives Fail, with the Pass
            // button disabled.
            if(mTestResult == TEST_OK){
                info.setText(getString(R.string.test_result).toString()+":"+"Pass"+"\n"+getString(R.string.testagain).toString());
                pass.setEnabled(true);
            }else{
                info.setText(getString(R.string.test_result).toString()+":"+"Fail"+"\n"+getString(R.string.testagain).toString());
                pass.setEnabled(false);
            }
            }};
        
    /**
     * Sets the result the calling activity receives and closes: 1 for pass, -1 for fail, 2 for
     * HOME on the result screen.
     */
    private void destroy(int res){
    	Intent mIntent = new Intent();
    	setResult(res, mIntent);
    	finish();
    }
    
    View.OnClickListener pass_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            destroy(1);
        }
        };
    View.OnClickListener fail_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	destroy(-1);
        }
        };


    /**
     * One distinct bit per key, so any set of keys fits in one int. readFromXml ORs them into
     * TEST_OK and dispatchKeyEvent ORs them into mTestResult.
     */
    public interface keys{
        public static final int KEY_POWER        = 0x00000001;
        public static final int KEY_VOLUME_UP    = 0x00000002;
        public static final int KEY_VOLUME_DOWN  = 0x00000004;
        public static final int KEY_UP           = 0x00000008;
        public static final int KEY_DOWN         = 0x00000010;
        public static final int KEY_LEFT         = 0x00000020;
        public static final int KEY_RIGHT        = 0x00000040;
        public static final int KEY_CENTROL      = 0x00000080;
        public static final int KEY_HOME         = 0x00000100;
        public static final int KEY_BACK         = 0x00000200;
        public static final int KEY_SEARCH       = 0x00000400;
        public static final int KEY_CALL         = 0x00000800;
        public static final int KEY_MENU         = 0x00001000;
        public static final int KEY_ENDCALL      = 0x00002000;
        public static final int KEY_CAMERA		 = 0x00004000;
        public static final int KEY_MEDIA_PLAY_PAUSE	= 0x00008000;
        public static final int KEY_MEDIA_NEXT			= 0x00010000;
        public static final int KEY_MEDIA_PREVIOUS		= 0x00020000;
        public static final int KEY_APP_SWITCH			= 0x00040000;
        public static final int KEY_KEY                 = 0x00080000;
          
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Used by onResume and onDestroy to register and unregister the media button receiver.
        mAudioManager = (android.media.AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        
        setContentView(R.layout.keyboard);
        
        mPower = (ImageView)this.findViewById(R.id.power);
        mVolumeUp = (ImageView)this.findViewById(R.id.volume_up);
        mVolumeDown = (ImageView)this.findViewById(R.id.volume_down);
        mUp = (ImageView)this.findViewById(R.id.up);
        mDown = (ImageView)this.findViewById(R.id.down);
        mLeft = (ImageView)this.findViewById(R.id.left);
        mRight = (ImageView)this.findViewById(R.id.right);
        mCenter = (ImageView)this.findViewById(R.id.center);
        mHome = (ImageView)this.findViewById(R.id.home);
        mMenu = (ImageView)this.findViewById(R.id.menu);
        mBack = (ImageView)this.findViewById(R.id.back);
        mSearch = (ImageView)this.findViewById(R.id.search);
        mCall = (ImageView)this.findViewById(R.id.call);
        mcamera = (ImageView)this.findViewById(R.id.camera);
        mEndcall = (ImageView)this.findViewById(R.id.endcall);
        mPlayPause = (ImageView)this.findViewById(R.id.play_pause);
        mNext = (ImageView)this.findViewById(R.id.next);
        mPrevious = (ImageView)this.findViewById(R.id.previous);
        mAppSwitch = (ImageView)this.findViewById(R.id.app_switch);
        // Cleared on each create because the field is static and may still hold bits from an
        // earlier run.
        mTestResult = 0;
        
     	// Must come after the findViewById calls, since it sets visibility on those views.
     	readFromXml();
     	
     	m_keyEventTime = 0;
     	// Without enough key input, the result screen appears after 30 seconds and judges whatever
     	// was pressed by then.
     	timeout_handler.postDelayed(timeout_exit, 30000);
     	m_keyTempView = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume but unregistered only in onDestroy.
        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName()));
        Log.d("xiaowei","onResume registerMediaButtonEventReceiver: " + MediaButtonIntentReceiver.class.getName());
    }
    
    @Override
	public void onStart() {
        super.onStart();
        // HOME goes back to being a test key on a start, unless the result screen is already
        // showing.
        if (findViewById(R.id.ok_button) == null) {
            home_key_enable = false;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps a pending timeout from building the result screen after the activity is gone.
        timeout_handler.removeCallbacks(timeout_exit);
        mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName()));
        Log.d("xiaowei","onDestroy unregisterMediaButtonEventReceiver: " + MediaButtonIntentReceiver.class.getName());
    }

    /**
     * Reads the keytest XML resource. For each testkeytype element whose second attribute is
     * "yes", it maps the first attribute's key name to its bit and image. Names that match no
     * branch still add to itemCount but change no bit. The return inside finally makes it return 0
     * on every path.
     */
    public int readFromXml(){
    
    	Resources r = this.getResources();
    	Log.d("Macle","Build.LCT_HARDWARE_PLATFORM:"+Build.LCT_HARDWARE_PLATFORM);
    		XmlResourceParser xrp = r.getXml(R.xml.keytest);
        	Log.d("Macle", "lancong keytest");
  
    
    int itemCount = 0;
    try {
        // Walks the pull parser one event at a time. Only start tags are inspected, and next()
        // advances past every event type.
        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if(xrp.getEventType() == XmlResourceParser.START_TAG) {
                // Attributes are read by position, not by name, so each element must list the key
                // name first and the yes/no flag second.
                if(xrp.getName().equals("testkeytype") && xrp.getAttributeValue(1).equals("yes")){
                        if(xrp.getAttributeValue(0).equals("KEY_POWER")){
                        	TEST_OK = TEST_OK | keys.KEY_POWER;
                        	mPower.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_POWER");
                        }else if(xrp.getAttributeValue(0).equals("KEY_VOLUME_UP")){
                        	TEST_OK = TEST_OK | keys.KEY_VOLUME_UP;
                        	mVolumeUp.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_VOLUME_UP");
                        }else if(xrp.getAttributeValue(0).equals("KEY_VOLUME_DOWN")){
                        	TEST_OK = TEST_OK | keys.KEY_VOLUME_DOWN;
                        	mVolumeDown.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_VOLUME_DOWN");
                        }else if(xrp.getAttributeValue(0).equals("KEY_UP")){
                       	 Log.d("Macle", "lancong KEY_UP:");
                        	TEST_OK = TEST_OK | keys.KEY_UP;
                        	mUp.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_DOWN")){
                        	TEST_OK = TEST_OK | keys.KEY_DOWN;
                           	 Log.d("Macle", "lancong KEY_DOWN:");
                        	mDown.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_LEFT")){
                        	TEST_OK = TEST_OK | keys.KEY_LEFT;
                        	mLeft.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_RIGHT")){
                        	TEST_OK = TEST_OK | keys.KEY_RIGHT;
                        	mRight.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_CENTROL")){
                        	TEST_OK = TEST_OK | keys.KEY_CENTROL;
                        	mCenter.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_HOME")){
                        	TEST_OK = TEST_OK | keys.KEY_HOME;
                        	mHome.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_HOME");
                        }else if(xrp.getAttributeValue(0).equals("KEY_BACK")){
                        	TEST_OK = TEST_OK | keys.KEY_BACK;
                        	mBack.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_BACK");
                        }else if(xrp.getAttributeValue(0).equals("KEY_SEARCH")){
                        	TEST_OK = TEST_OK | keys.KEY_SEARCH;
                        	mSearch.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_SEARCH");
                        }else if(xrp.getAttributeValue(0).equals("KEY_MENU")){
                        	TEST_OK = TEST_OK | keys.KEY_MENU;
                        	mMenu.setVisibility(View.VISIBLE);
                       	 	Log.d(TAG, "read from KEY_MENU");
                        }else if(xrp.getAttributeValue(0).equals("KEY_CAMERA")){
                        	TEST_OK = TEST_OK | keys.KEY_CAMERA;
                        	mcamera.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_CALL")){
	                        TEST_OK = TEST_OK | keys.KEY_CALL;
	                        mCall.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_ENDCALL")){
                        	TEST_OK = TEST_OK | keys.KEY_ENDCALL;
                        	mEndcall.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_MEDIA_PLAY_PAUSE")){
                        	TEST_OK = TEST_OK | keys.KEY_MEDIA_PLAY_PAUSE;
                        	mPlayPause.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_MEDIA_NEXT")){
                        	TEST_OK = TEST_OK | keys.KEY_MEDIA_NEXT;
                        	mNext.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_MEDIA_PREVIOUS")){
                        	TEST_OK = TEST_OK | keys.KEY_MEDIA_PREVIOUS;
                        	mPrevious.setVisibility(View.VISIBLE);
                        }else if(xrp.getAttributeValue(0).equals("KEY_APP_SWITCH")){
                        	TEST_OK = TEST_OK | keys.KEY_APP_SWITCH;
                        	mAppSwitch.setVisibility(View.VISIBLE);
                        }
                        itemCount ++;
                    }
            }else if(xrp.getEventType() == XmlResourceParser.END_TAG) {
            } else if(xrp.getEventType() == XmlResourceParser.TEXT) {
            }
            xrp.next();
            Log.d(TAG, "TEST_OK = " + TEST_OK);
            Log.d(TAG, "read from xml item count = " + itemCount);
        }
        
    } catch (XmlPullParserException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }finally{
    	// Closes the parser whether or not parsing failed.
    	xrp.close();
    	return 0;
    }
    }

    /**
     * Handles each key event itself, so most keys never reach the default handling. The down and
     * the up event of a press both arrive here and set the same bit. The return value is true
     * unless a branch calls super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        long mCurEventTime = event.getEventTime();
        Log.d(TAG, "--" + event.getKeyCode());
        Log.d(TAG, "--eventtime" + event.getEventTime()+",TAST_OK=="+TEST_OK+",mTestResult is : " + mTestResult);
	        switch (event.getKeyCode()) {
	        // Each case follows one pattern: paint the key's image green, OR in its bit, and post
	        // the result screen once the mask equals TEST_OK. Bits only accumulate, so after a key
	        // not listed in the XML is pressed, mTestResult can no longer equal TEST_OK in this
	        // run.
	        case KeyEvent.KEYCODE_POWER:
	            mPower.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_POWER;
	            // Example: with TEST_OK 0x201, POWER alone gives 0x001 and nothing is posted. A
	            // later BACK gives 0x201, and the 500 ms post is made.
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_POWER;
	            break;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            mVolumeUp.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_VOLUME_UP;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_VOLUME_UP;
	            break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            mVolumeDown.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_VOLUME_DOWN;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_VOLUME_DOWN;
	            break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	            mDown.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_DOWN;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_DOWN;
	            break;
	        case KeyEvent.KEYCODE_DPAD_UP:
	            mUp.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_UP;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_UP;
	            break;
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	            mLeft.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_LEFT;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_LEFT;
	            break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	            mRight.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_RIGHT;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_RIGHT;
	            break;
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	            mCenter.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_CENTROL;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_CENTROL;
	            break;
	        // home_key_enable selects HOME's role: a test key before the result screen, and the
	        // exit key once that screen is showing.
	        case KeyEvent.KEYCODE_HOME:
	            if(!home_key_enable){
	                mHome.setBackgroundColor(Color.GREEN);
	                mTestResult |= keys.KEY_HOME;
	                if(mTestResult == TEST_OK)
	                {
	                	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	                }
	            }else{
	                // Only the release ends the activity, so the press that precedes it does
	                // nothing here.
	                if(event.getAction() == KeyEvent.ACTION_UP){
	                	destroy(2);
	                }
	            }
	            m_keyTempView = keys.KEY_HOME;
	            break;
	        case KeyEvent.KEYCODE_MENU:
	            mMenu.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_MENU;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_MENU;
	            break;
	        case KeyEvent.KEYCODE_CAMERA:
	            mcamera.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_CAMERA;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_CAMERA;
	            break;
	        case KeyEvent.KEYCODE_BACK:
	            mBack.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_BACK;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_BACK;
	            break;
	        case KeyEvent.KEYCODE_SEARCH:
	            mSearch.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_SEARCH;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_SEARCH;
	            break;
	        case KeyEvent.KEYCODE_CALL:
	            mCall.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_CALL;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_CALL;
	            break;
	        case KeyEvent.KEYCODE_ENDCALL:
	            mEndcall.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_ENDCALL;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_ENDCALL;
	            // also passed on to the default handling
	            result = super.dispatchKeyEvent(event);
	            break;
	        // Media keys are recorded like the others and then handed to the default handling,
	        // whose return value becomes the result.
	        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	            mPlayPause.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_MEDIA_PLAY_PAUSE;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_MEDIA_PLAY_PAUSE;
	            result = super.dispatchKeyEvent(event);
	            break;
	        case KeyEvent.KEYCODE_MEDIA_NEXT:
	            mNext.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_MEDIA_NEXT;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_MEDIA_NEXT;
	            result = super.dispatchKeyEvent(event);
	            break;
	        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	            mPrevious.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_MEDIA_PREVIOUS;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_MEDIA_PREVIOUS;
	            result = super.dispatchKeyEvent(event);
	            break;
	        case KeyEvent.KEYCODE_APP_SWITCH:
	            mAppSwitch.setBackgroundColor(Color.GREEN);
	            mTestResult |= keys.KEY_APP_SWITCH;
	            if(mTestResult == TEST_OK)
	            {
	            	timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
	            }
	            m_keyTempView = keys.KEY_APP_SWITCH;
	            break;
	        // FOCUS and ENTER are consumed without being recorded.
	        case KeyEvent.KEYCODE_FOCUS:
	        case KeyEvent.KEYCODE_ENTER:
	            break;
	        // Keys without a case keep their normal behavior, and the default handling decides the
	        // return value.
	        default:
	            result = super.dispatchKeyEvent(event);
	        }
       return result;
    }
    
    /**
     * Receiver registered in onResume for media button broadcasts. It only logs each one. It is
     * static, so it can be created without an activity instance.
     */
    static public class MediaButtonIntentReceiver extends BroadcastReceiver{
        
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("xiaowei", "Receive MediaButtonIntent");
			return;
		}
    }
}
