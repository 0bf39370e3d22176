/*
 * Runs a factory hardware test menu. onCreate turns airplane mode off, waits for Wi-Fi and
 * Bluetooth to settle and may switch them on, loads the test list from an XML resource into
 * Config, then lays out one button per item in rows of three. Tapping an item starts the activity
 * in this package whose class name Config holds for that index, and the exit button undoes the
 * setup. The window-manager test flag, backlight level and full wake lock set in onCreate are
 * reverted both on exit and in onDestroy, using the brightness saved in the static mBrightness.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class HardwareTest extends Activity implements View.OnClickListener {

	private final String TAG = "HardwareTest";  
	private static final int  DIALOG_YES = 1;
        private static final int  DIALOG_NO = 2;

	/**
	 * Item count taken from Config after readFromXml; it bounds both the button grid and the click
	 * search in onClick.
	 */
	private static int  mTestCount = 0; 
	private final int 	WC = ViewGroup.LayoutParams.MATCH_PARENT;
    PowerManager.WakeLock mWakeLock = null;
    IWindowManager mWm;
    PowerManager mPM;
	
	Button mBtn[],  mExitBtn;	

	/**
	 * Brightness setting read before the backlight is forced to 100; -1 marks a failed read, so
	 * the restore step is skipped.
	 */
	static int    mBrightness;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MIDTEST:", "onCreate");
		// Airplane mode is cleared and the radios are prepared before the item list is read and
		// the grid is built.
		setAirplaneModeOn(false);
		FactorytestInit();
		readFromXml();		
		// readFromXml must run first so Config holds the items counted here.
		mTestCount = Config.get_count();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screen_height = dm.heightPixels;  
		int screen_width  = dm.widthPixels;   
		// Each button gets a third of the width less a 2% margin: on a 1080 px screen, (1080 - 21)
		// / 3 = 353 px.
		int widget_width = (screen_width - screen_width/50)/3;
		// Rows are rounded up: 7 items give (7+2)/3 = 3 rows, and item_mode = 7 % 3 = 1 button on
		// the last row; 0 items give no rows.
		int line = (mTestCount+2)/3;
		int widget_height = screen_height / (line+2) - 10;
		setContentView(R.layout.hardwaretest);		
		TableLayout tl = (TableLayout) this.findViewById(R.id.tablelayout);

		int item_mode = mTestCount %3;
		mBtn = new Button[mTestCount+1];
		
		TableRow [] in_table = new TableRow [line];

		// Three buttons per row; the last row holds the remainder
		for (int i = 1; i <= line; i++)
		{
			in_table[i-1] = new TableRow(this);
			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT); 
			tl.addView(in_table[i-1], new TableLayout.LayoutParams(  
					TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT)); 
			if( i == line &&  item_mode != 0 )
			{
				for (int j = 0; j < item_mode; j++) 
				{
					mBtn[(i-1)*3+j] = new Button(this);
					// Item names pass through convert, so a name in the XML may be either a string
					// resource name or literal text.
					mBtn[(i-1)*3+j].setText( convert(Config.get_item_name((i-1) * 3 + j)));		
					mBtn[(i-1)*3+j].setWidth (widget_width);
					mBtn[(i-1)*3+j].setOnClickListener(this);
					in_table[i-1].addView(mBtn[(i-1)*3+j]);
				}					
			} else 
			{
				for (int j = 0; j < 3; j++) 
				{
					mBtn[(i-1)*3+j] = new Button(this);
					mBtn[(i-1)*3+j].setText( convert(Config.get_item_name((i-1) * 3 + j)));	
					mBtn[(i-1)*3+j].setWidth (widget_width);
					mBtn[(i-1)*3+j].setOnClickListener(this);
					in_table[i-1].addView(mBtn[(i-1)*3+j]);
				}
			}
		}
   		mExitBtn = (Button) findViewById(R.id.exit);
		mExitBtn.setOnClickListener(this);

		// The test flag is set through the window manager's binder interface and cleared again on
		// exit and in onDestroy; failures are only logged.
		mWm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		try {
			 mWm.setTestFlag(true);
			Log.d(TAG,"set test flag");
    	} catch (SecurityException e) 
	    {
	           Log.e(TAG, "unexpected security exception");
		} catch (RemoteException e)  // Nothing to do, if the window manager dead
	    {
    	    Log.e(TAG, "unexpected remote exception");
	    }
/////brightness
    	mPM =  (PowerManager)this.getSystemService(Context.POWER_SERVICE);
    	try 
	    {  
	        mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);   
			Log.e(TAG,"brightness : " + mBrightness);
	    }
	    catch (Exception e) 
	    {
	         mBrightness =	-1; 
	         Log.e(TAG, e.toString());
	    } 
		// Forces the backlight to 100 and the button light off; the full wake lock keeps the
		// screen on until it is released on exit or in onDestroy.
		mPM.setBacklightBrightness(100);
		mPM.setButtonLight(false);
		mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		mWakeLock.acquire();  
	}

	@Override
	public void onClick(View v) {

		// The exit path tears down in order: wake lock, test flag, brightness, radios and
		// location. It then ends the whole process with System.exit(0).
		if(v.equals(mExitBtn))
		{
			mWakeLock.release();
			mWakeLock = null;
			try 
		 	{
				 mWm.setTestFlag(false);
			} catch (SecurityException e) 
		    {
				Log.e(TAG, "unexpected security exception");
			} catch (RemoteException e)	// Nothing to do, if the window manager dead
		    {
				Log.e(TAG, "unexpected remote exception");
			}
			try
			{
				if (mBrightness != -1)
					mPM.setBacklightBrightness(mBrightness);
				mPM.setButtonLight(false);
			} catch (Exception e) 
			{
				Log.e(TAG,e.toString());

			}
			// Turns off the radios and the location mode that setup switched on, before the
			// process ends.
			FactorytestUnInit();
			super.onDestroy();
			System.exit(0);	
		} else
		{
			// A linear scan maps the tapped view back to its item index, which is also passed as
			// the request code.
			for (int i = 0; i < mTestCount; i++) {
		      	if (v.equals(mBtn[i])) {
					try
					{
						// The configured name must be a simple class name inside this package; a
						// missing class is only printed, and nothing starts.
						Class<?> itemclass = Class.forName("com.velrolia.midtest." + Config.get_item_classname(i));
						Intent in = new Intent(this, itemclass);
						startActivityForResult(in,i);
					}catch (ClassNotFoundException e) 
					{	
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Results from item activities, such as the 1 or -1 set by Hotknot, are not inspected;
			// only the button light is turned off again.
			mPM.setButtonLight(false);
		} catch (Exception e) 
		{
			Log.e(TAG,e.toString());
		}
	}
	
	public int readFromXml()
	{
		XmlResourceParser xrp = this.getResources().getXml(R.xml.hardware); //定义一个XmlResourceParser
		String pname = null;
		int number = 0;
		// Config's items are cleared before indices are reassigned from 0.
		Config.Clear_testitem();
		 
		try
		{
			// Walks the pull-parser events until END_DOCUMENT. Each testitem start tag stores its
			// first two attributes under the next index, taken by position and not by name, so
			// attribute order in the XML matters.
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) 
			{	if (xrp.getEventType() == XmlResourceParser.START_TAG)
				{					
					pname = xrp.getName();
					if(pname.equals("testitem"))
					{
						Config.Set_item(number , xrp.getAttributeValue(0) ,xrp.getAttributeValue(1));						
						number++;
					}
				} else if (xrp.getEventType() == XmlResourceParser.END_TAG)
				{

				} else if (xrp.getEventType() == XmlResourceParser.TEXT) 
				{					
				}
				xrp.next();
			}
			Log.d(TAG,"read from xml item count = " + number);
		}
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Throwable e) 
		{
		}
		xrp.close();
		// Always returns 0; the count is only logged, and onCreate reads it back from Config
		// instead.
		return 0;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"this is Destory");
		// Repeats the exit button's restore steps for a normal destruction of the activity.
		mWakeLock.release();
		mWakeLock = null;
		try 
	 	{
			 mWm.setTestFlag(false);
		} catch (SecurityException e) 
	    {
			Log.e(TAG, "unexpected security exception");
		} catch (RemoteException e)	// Nothing to do, if the window manager dead
	    {
			Log.e(TAG, "unexpected remote exception");
		}
		try
		{
			if (mBrightness != -1)
				mPM.setBacklightBrightness(mBrightness);
			mPM.setButtonLight(false);
		} catch (Exception e) 
		{
			Log.e(TAG,e.toString());
		}
		super.onDestroy();
	}
	
	private void FactorytestInit()
	{
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
        WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Polls every 200 ms while Wi-Fi is disabling or Bluetooth is turning off, and gives up
        // after 11 sleeps (once x reaches 11), about 2.2 s.
        int x = 0;	//time out count
        while( mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING || (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF))
        {
             Log.d(TAG, "Alex---WIFI_STATE_DISABLING /BT_STATE_TURNING_OFF ");
             try{
                     Thread thread = Thread.currentThread();
                     thread.sleep(200);
             }catch(InterruptedException e){
                     Log.e(TAG, e.toString());
             }
             x++;
             if(x > 10)
                 break;
        }     
		// isLocationEnabled is true for any mode other than sensors-only. In that case the mode is
		// set to sensors-only, and Bluetooth and Wi-Fi are switched on within this same branch.
		if(isLocationEnabled())
		{
           	setLocationEnabled(true);
			//enable bt
	        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() != true )
	        {
	             Log.d(TAG, "Alex===enable BT");
	             mBluetoothAdapter.enable();
	        }
	        //enable wifi
	        try{
	             int wifiState = mWifiManager.getWifiState();
	             // Wi-Fi is requested on when it is disabled or still enabling; an exception from
	             // the Wi-Fi service is only logged.
	             if(wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLING ){
	                     Log.d(TAG, "Alex===enable WIFI");
	                     mWifiManager.setWifiEnabled(true);
	             }
	        }catch(Exception e){
	             Log.e(TAG, e.toString());
	        }
		}
	}
	
	private void FactorytestUnInit()
	{
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();  
        WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        int x = 0;	//time out count
        // Uses the same 200 ms polling while Wi-Fi is enabling or Bluetooth is turning on, capped
        // at 20 sleeps, about 4 s.
        while( mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING || (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON))
        {
             Log.d(TAG, "Alex---WIFI_STATE_DISABLING /BT_STATE_TURNING_OFF ");
             try{
                     Thread thread = Thread.currentThread();
                     thread.sleep(200);
             }catch(InterruptedException e){
                     Log.e(TAG, e.toString());
             }
             x++;
             if(x >= 20)
                 break;
        }
		// Location is switched off only when its mode is sensors-only, the value FactorytestInit
		// writes.
		if(isLocationEnabled() != true )
		{
           	setLocationEnabled(false);
		} 
		if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == true )
        {
             Log.d(TAG, "Alex===now disable BT");
             mBluetoothAdapter.disable();
        }
        try{
             // Only the ENABLED state is turned off; a Wi-Fi state still changing after the wait
             // is left as it is.
             if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ){
                     Log.d(TAG, "Alex===now disable wifi");
                     mWifiManager.setWifiEnabled(false);
             }
        }catch(Exception e){
             Log.e(TAG, e.toString());
        }				
	}
	
	public void setAirplaneModeOn(boolean enabling) 
	{
        Log.d(TAG, "[Alex] setAirplaneModeOn");
        // Change the system setting
        Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                                enabling ? 1 : 0);            
        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Receivers read the new airplane state from the boolean extra "state".
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
	}

   	@Override
   	public boolean dispatchKeyEvent(KeyEvent event) {
   		// The listed keys return true without being dispatched, so they never reach the activity's
   		// default handling and leave the exit button as the way off this screen.
   		boolean dispatch = true;
   		switch( event.getKeyCode()) {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_POWER:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_ENTER:
      break;
          default:
           dispatch =  super.dispatchKeyEvent(event);
   		}
           return dispatch;
    }
   	
   	String convert(String i){
		String temp;	
		try{
			// Looks up a string resource named by i. If none exists, getIdentifier gives 0,
			// getString throws and the raw name is returned, so an item with no matching resource
			// shows its name as written.
			temp = getString(getResources().getIdentifier(
					i, "string", "com.velrolia.midtest"));
		}catch(Exception e){
			temp = i;
		}
		return temp;
		}
   	private boolean setLocationEnabled(boolean enabled) 
   	{
        // Returns false without writing when the current user has DISALLOW_SHARE_LOCATION.
        // Otherwise it returns the result of writing sensors-only or off for that user.
        boolean value = false;   
        int currentUserId = ActivityManager.getCurrentUser();
        if (!isUserLocationRestricted(currentUserId)) {
        	Log.d(TAG, "robin setLocationEnabled enabled=" + enabled);
            ContentResolver cr = getContentResolver();
            
            value = Settings.Secure.putIntForUser(cr, Settings.Secure.LOCATION_MODE,
            		enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY : Settings.Secure.LOCATION_MODE_OFF, currentUserId);
        }
        return value;
    }
   	
    // True while the location mode differs from the one set by setLocationEnabled(true)
    public boolean isLocationEnabled() {
    	int off = Settings.Secure.LOCATION_MODE_OFF;
    	ContentResolver resolver = getContentResolver();
    	// An unset mode reads as off, which also makes this method return true.
    	int ret = Settings.Secure.getIntForUser(
                resolver, Settings.Secure.LOCATION_MODE, off, ActivityManager.getCurrentUser());
    	Log.d(TAG, "robin isLocationEnabled mode=" + ret);
    	return ret != Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }
    private boolean isUserLocationRestricted(int userId) {
        final UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION, new UserHandle(userId));
    }

}
