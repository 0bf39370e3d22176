/*
 * Runs a hardware key test. On creation it reads an XML resource that lists the keys to test,
 * builds a required bit mask from it and shows the matching key icons. Each key event turns its
 * icon green and sets that key's bit in a result mask, while an event under 30 ms after the
 * previous one undoes the last mark. When every required bit is set, or after 30 seconds, a posted
 * runnable swaps in a pass/fail screen whose buttons, or HOME, finish the activity with result 1,
 * -1 or 2.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MidKeyboard extends Activity
{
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
    private final String TAG = "midkeyboard";
	/**
	 * Bits of the keys pressed so far, one per keys constant. It is static, so it outlives the
	 * activity instance, which is why onCreate zeroes it at each launch.
	 */
	private static int mTestResult = 0;
	/**
	 * Mask of the keys the XML marks for testing. It starts at 0 and readFromXml ORs bits into it,
	 * so if the XML enables no key, isTestResultOk is true from the first press on.
	 */
	private int TEST_OK = 0x0000;
	  /**
	   * Delay in ms between the press that completes the mask and the result screen.
	   */
	  private final int TIME_EXIT =500;
    /**
     * Each key has its own single bit, so a key can be set with |= and cleared with &= ~ without
     * touching the others. dispatchKeyEvent also stores these values in m_keyTempView to remember
     * the last key it marked.
     */
    public interface keys{
        int KEY_POWER = 0x0001;				 
        int KEY_VOLUME_UP = 0x0002;				  
        int KEY_VOLUME_DOWN = 0x0004;
        int KEY_UP = 0x0008;				  
        int KEY_DOWN = 0x0010;
        int KEY_LEFT = 0x0020;				 
        int KEY_RIGHT = 0x0040;				  
        int KEY_CENTROL = 0x0080;
        int KEY_HOME = 0x0100;				 
        int KEY_BACK = 0x0200;				  
        int KEY_SEARCH = 0x0400;
        int KEY_MENU = 0x1000;				  
        int KEY_ENDCALL = 0x2000;
        int KEY_CALL = 0x0800;	
        int KEY_CAMERA = 0x4000;
		int KEY_KEY = 0x8000;
     }
    /**
     * False while HOME counts as a test key. timeout_exit sets it true, and from then on a
     * released HOME finishes the activity with result 2.
     */
    private boolean home_key_enable = false;
    /**
     * Event time that opens the current 30 ms window. Its start value of 0 makes the first real
     * event take the normal path.
     */
    private long m_keyEventTime = 0;
    /**
     * Bit of the last key marked by dispatchKeyEvent, or -1 before any. The short-press branch
     * uses it to pick which mark to undo.
     */
    private int m_keyTempView = -1;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard);
        
		mPower = (ImageView)findViewById(R.id.power);	  
        mVolumeUp = (ImageView)findViewById(R.id.volume_up);
        mVolumeDown = (ImageView)findViewById(R.id.volume_down);
		mUp = (ImageView)findViewById(R.id.up);
        mDown = (ImageView)findViewById(R.id.down);
        mLeft = (ImageView)findViewById(R.id.left);
        mRight = (ImageView)findViewById(R.id.right);
        mCenter = (ImageView)findViewById(R.id.center);
		mHome = (ImageView)findViewById(R.id.home);
        mMenu = (ImageView)findViewById(R.id.menu);
        mBack = (ImageView)findViewById(R.id.back);
        mSearch = (ImageView)findViewById(R.id.search);
		mCall = (ImageView)findViewById(R.id.call);
		mcamera=(ImageView)findViewById(R.id.camera);
		mEndcall  = (ImageView)findViewById(R.id.endcall);
		mTestResult = 0;
       
        // Must come after the findViewById calls, because it changes the visibility of those
        // icons. It must also come before any key is handled, because it fills TEST_OK.
        readFromXml();
        m_keyEventTime = 0;
        
        // Fallback: if the required keys are not all pressed within 30 seconds, the result screen
        // appears anyway and reports Fail.
        timeout_handler.postDelayed(timeout_exit, 30000);
        m_keyTempView = -1;

    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	// HOME goes back to being a test key on a start, unless the result screen is already
    	// showing.
    	if (findViewById(R.id.ok_button) == null) {
    		home_key_enable = false;
    	}
    }
    
    @Override
    protected void onDestroy(){
    	// Drops the pending runnable so it cannot call setContentView on a finished activity.
    	timeout_handler.removeCallbacks(timeout_exit);
    	super.onDestroy();
    }
    
    private Handler timeout_handler = new Handler();
    /**
     * Can be queued many times: once from onCreate, and again on every key press that finds the
     * mask complete.
     */
    private Runnable timeout_exit = new Runnable() {
          public void run() {
              // Clears the copies still queued, so they do not rebuild the screen right after this
              // one runs.
              timeout_handler.removeCallbacks(timeout_exit);
          	  setContentView(R.layout.passorfail);
          	
          	home_key_enable = true;
              final TextView info = (TextView)findViewById(R.id.info);
              final Button pass = (Button)findViewById(R.id.ok_button);
              final Button fail = (Button)findViewById(R.id.error_button);
              pass.setOnClickListener(pass_listener);
              fail.setOnClickListener(fail_listener);
              // Pass is enabled only when every required key was pressed. Otherwise only Fail, or
              // HOME with result 2, can end the test.
              if (isTestResultOk()) {
                  info.setText(getString(R.string.test_result).toString() + ":Pass\n" + getString(R.string.testagain).toString());
                  pass.setEnabled(true);
              } else {
                  info.setText(getString(R.string.test_result).toString() + ":Fail\n" + getString(R.string.testagain).toString());
                  pass.setEnabled(false);
              }
          	
          }
      };
      
      View.OnClickListener pass_listener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          	destroy(1); // result for OK
          }
      };
      
      View.OnClickListener fail_listener = new View.OnClickListener() {
      	@Override
      	public void onClick(View v) {
      		destroy(-1); // result for ERROR
      	}
      };

	/**
	 * Hands the caller a bare result code in an empty Intent and closes: 1 from pass, -1 from
	 * fail, 2 from HOME on the result screen.
	 */
	private void destroy(int res) {
    	Intent mIntent =new Intent();
		setResult(res,mIntent);
		finish();
	}

    /**
     * Walks the midkeytest XML resource event by event. A start tag named testkeytype counts when
     * its second attribute equals "yes"; its first attribute then names the key. Attributes are
     * read by position, not by name, so their order in the XML matters. For example, tags for
     * KEY_UP and KEY_DOWN set to yes give TEST_OK = 0x0008 | 0x0010 = 0x0018 and show both arrows.
     */
    public int readFromXml(){
    	Resources r = getResources();
    	Log.d("Jorvik", "Build.LCT_HARDWARE_PLATFORM:" + 
    			Build.LCT_HARDWARE_PLATFORM);
    	XmlResourceParser xrp = r.getXml(R.xml.midkeytest);
    	Log.d("Jorvik", "tesmo keytest");
    	try{
    	    int item_count = 0;
               // next() at the bottom runs for every event type, so END_TAG and TEXT events are
               // passed over.
               while(xrp.getEventType()!=XmlPullParser.END_DOCUMENT ){
            	   if(xrp.getEventType()==XmlPullParser.START_TAG){
            		   if(xrp.getName().equals("testkeytype") && xrp.getAttributeValue(1).equals("yes")){
            			   if(xrp.getAttributeValue(0).equals("KEY_POWER")  ){
            				  TEST_OK |= keys.KEY_POWER; 
            				   mPower.setVisibility(View.VISIBLE);
            			   }
            			   else if(xrp.getAttributeValue(0).equals("KEY_VOLUME_UP")  ){
            				   TEST_OK |= keys.KEY_VOLUME_UP; 
            				   mVolumeUp.setVisibility(View.VISIBLE);
            				   Log.d(TAG,"read from KEY_VOLUME_UP");
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_VOLUME_DOWN")  ){
            				   TEST_OK |= keys.KEY_VOLUME_DOWN; 
            				   mVolumeDown.setVisibility(View.VISIBLE);
            				   Log.d(TAG,"read from KEY_VOLUME_DOWN");
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_UP")  ){
            				   Log.d("Jorvik", "tesmo KEY_UP:");
            				   TEST_OK |= keys.KEY_UP; 
            				   mUp.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_DOWN")  ){
            				    TEST_OK |= keys.KEY_DOWN; 
            				    Log.d("Jorvik", "tesmo KEY_DOWN:");
                   				mDown.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_LEFT")  ){
            				   TEST_OK |= keys.KEY_LEFT; 
            				   mLeft.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_RIGHT")  ){
            				   TEST_OK |= keys.KEY_RIGHT; 
            				   mRight.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_CENTROL")  ){
            				   TEST_OK |= keys.KEY_CENTROL; 
            				   mCenter.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_HOME")  ){
            				   TEST_OK |=  keys.KEY_HOME;
            				   mHome.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_BACK")  ){
            				   TEST_OK |= keys.KEY_BACK; 
            				   mBack.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_SEARCH")  ){
            				   TEST_OK |= keys.KEY_SEARCH; 
            				   mSearch.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_MENU")  ){
            				   TEST_OK |= keys.KEY_MENU; 
            				   mMenu.setVisibility(View.VISIBLE);
                   			}
            			   else if(xrp.getAttributeValue(0).equals("KEY_CAMERA")  ){
            				   TEST_OK |= keys.KEY_CAMERA;
            				   mcamera.setVisibility(View.VISIBLE) ;
            			   }
            			   else if(xrp.getAttributeValue(0).equals("KEY_CALL")  ){
            				   TEST_OK |= keys.KEY_CALL; 
            				   mCall.setVisibility(View.VISIBLE);
            			   }
            			   else if(xrp.getAttributeValue(0).equals("KEY_ENDCALL")  ){
            				   TEST_OK |= keys.KEY_ENDCALL; 
            				   mEndcall.setVisibility(View.VISIBLE);
                   			}
            			   // Counts every enabled tag, even one whose name matched no branch. The
            			   // count only goes to the log.
            			   item_count++;
            		   } 
            	   } else if( xrp.getEventType()==XmlPullParser.END_TAG)   
                   {       
                   }else if( xrp.getEventType()==XmlPullParser.TEXT)   
                   {       
                   }

                    xrp.next();

                }
            Log.d(TAG,"read from xml item count = " + item_count);
            return 0;
             

    	}catch(XmlPullParserException e){
    		e.printStackTrace();
    	}catch(IOException e2){
   		e2.printStackTrace();
   	}finally{
    		xrp.close();
    		// Because this return sits in finally, the method returns 0 on every path, and any
    		// exception from the try is dropped once the parser is closed. A parse error therefore
    		// just stops reading, and the keys read before it stay required.
    		return 0;
    	}
    	
    }
  
    /**
     * Sees both the down and the up event of every key before normal dispatch.
     */
    public boolean dispatchKeyEvent(android.view.KeyEvent event)
    {
    	long eventtime = event.getEventTime();
    	Log.d("keycode: " ,"--"+event.getKeyCode());
    	// An event under 30 ms after the window start is taken as a too-short press and undoes the
    	// last mark. Example: a down at 1000 ms takes the normal path, sets m_keyEventTime to 1000
    	// and marks BACK. An up at 1020 ms is within 30 ms, so BACK turns transparent and its bit
    	// is cleared. The window start is not moved here, and the event is consumed by the final
    	// return true.
    	if(eventtime - m_keyEventTime < 30){
    		Log.d("keycode: " ,"eventtime is : " + eventtime);
    		Log.d("keycode: " ,"m_keyEventTime is : " + m_keyEventTime);
    		Log.d("keycode: " ,"m_keyTempView is : " + m_keyTempView);
    		// The case labels are keys values (1 is KEY_POWER, 0x100 is KEY_HOME and so on). The
    		// direction pad, center, end-call and camera keys hit default, so their marks are not
    		// undone.
    		switch(m_keyTempView){
    		case 1:
    			mPower.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_POWER;
    			break;
    		case 2:
    			mVolumeUp.setBackgroundColor(Color.TRANSPARENT);
     		    mTestResult &= ~keys.KEY_VOLUME_UP;
     		    break;
    		case 4:
    			mVolumeDown.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_VOLUME_DOWN;
    			break;
    		case 0x100:
    			mHome.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_HOME;
    			break;
    		case 0x200:
    			mBack.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_BACK;
    			break;
    		case 0x400:
    			mSearch.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_SEARCH;
    			break;
    		case 0x800:
    			mCall.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_CALL;
    			break;
    		case 0x1000:
    			mMenu.setBackgroundColor(Color.TRANSPARENT);
    			mTestResult &= ~keys.KEY_MENU;
    			break;
    		default:
    			break;
    		}
    		
    	}
    	else{
    		// Starts a new 30 ms window before the switch, so even keys that the switch ignores or
    		// passes on move it. A normal-length press reaches here on both down and up, setting
    		// the same bit twice, which |= allows.
    		m_keyEventTime = eventtime;    		
    	    switch (event.getKeyCode())
    	    {
    	    case KeyEvent.KEYCODE_DPAD_UP:
    	    {
    	        mUp.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_UP;
    	        // Once the mask is complete, every further press posts timeout_exit again. The
    	        // runnable clears the extra copies when it runs.
    	        if(isTestResultOk())
    		   	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_UP;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_DPAD_DOWN:
    	    {
    	        mDown.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_DOWN;
    	        // 如果测试通过，延迟退出
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_DOWN;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_DPAD_LEFT:
    	    {
    	        mLeft.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_LEFT;
    	        if(isTestResultOk())
    			   timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_LEFT;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_DPAD_RIGHT:
    	    {
    	        mRight.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_RIGHT;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_RIGHT;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_DPAD_CENTER:
    	    {
    	        mCenter.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_CENTROL;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_CENTROL;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_VOLUME_UP:
    	    {
    	        mVolumeUp.setBackgroundColor(Color.GREEN);
     		    mTestResult |= keys.KEY_VOLUME_UP;
     		    if(isTestResultOk())
     			   timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
     		    m_keyTempView = keys.KEY_VOLUME_UP;
     		    return true;
    	    }
    	    case KeyEvent.KEYCODE_VOLUME_DOWN:
    	    {
    	        mVolumeDown.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_VOLUME_DOWN;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_VOLUME_DOWN;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_POWER:
    	    {
    	        mPower.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_POWER;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_POWER;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_HOME:
    	    {
    	        // During the test HOME is marked like the other keys. On the result screen only
    	        // its ACTION_UP finishes, so the down event alone does not close the activity
    	        // before release.
    	        if(!home_key_enable)
    	        {
    	            mHome.setBackgroundColor(Color.GREEN);
    	            mTestResult |= keys.KEY_HOME;
    	            // 如果以上按键测试完成,退出
    		        if(isTestResultOk())
    		    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        }
    	        else
    	        {
    	        	if (event.getAction()==KeyEvent.ACTION_UP ){
    	        		  destroy(2); // result for HOME
    	        	}     	        		
    	        }
    	        m_keyTempView = keys.KEY_HOME;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_MENU:
    	    {
    	        mMenu.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_MENU;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_MENU;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_BACK:
    	    {
    	        mBack.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_BACK;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_BACK;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_SEARCH:
    	    {
    	    	mSearch.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_SEARCH;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_SEARCH;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_CALL:
    	    {
    	        mCall.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_CALL;
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_CALL;
    	        return true;
    	    }
    	    case KeyEvent.KEYCODE_ENDCALL:
    	    {
    	        mEndcall.setBackgroundColor(Color.GREEN);
    	        mTestResult |= keys.KEY_ENDCALL; 
    	        if(isTestResultOk())
    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	        m_keyTempView = keys.KEY_ENDCALL;
    	        break;
    	    }
    	    
    	    case KeyEvent.KEYCODE_CAMERA://27
    	    {
    	    	mcamera.setBackgroundColor(Color.GREEN);
    	    	mTestResult |=keys.KEY_CAMERA;
    	    	  if(isTestResultOk())
    	    	    	  timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
    	    	        m_keyTempView = keys.KEY_CAMERA;
    	    	    	return true;
    	    }
    	    // These set no bit. m_keyTempView still names the previous key, although the window
    	    // was already restarted above.
    	    case KeyEvent.KEYCODE_FOCUS:
    	    case KeyEvent.KEYCODE_ENTER:
    	        // 忽略不接收这几个键
    	        return true;
    	    }
    	    		return super.dispatchKeyEvent(event);
    	}
    	// Reached only from the short-press branch, which consumes the event.
    	return true;
      
    }
    
    /**
     * Checks only the required bits. Example: TEST_OK 0x0018 with UP and BACK pressed gives
     * mTestResult 0x0208, and 0x0208 & 0x0018 = 0x0008 ≠ 0x0018, so the result is false: extra
     * keys never count, missing ones block.
     */
    private boolean isTestResultOk() {    
        return (mTestResult&TEST_OK) == TEST_OK;  
    } 
 


}
