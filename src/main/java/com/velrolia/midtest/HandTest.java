/*
 * Runs a factory hardware test menu. onCreate turns airplane mode off, loads the test list from an
 * XML resource chosen by hardware platform, powers up Bluetooth and Wi-Fi when the parsed list
 * calls for them, and lays the items out as a three-column grid of buttons. Each button starts its
 * test activity by class name, with its list index as the request code. While the menu runs it
 * holds a full wake lock, sets the window manager test flag and overrides the backlight. The exit
 * button and onDestroy undo these, and only the exit button also switches Wi-Fi and Bluetooth back
 * off.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.wifi.WifiManager;
import android.os.Build;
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
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HandTest extends Activity implements View.OnClickListener
{
    /**
     * Buttons indexed by their position in the test list; onClick compares the clicked view
     * against the first mTestCount entries.
     */
    Button[] mBtn;
    Button mExitBtn;
    private final String TAG = "HandTest";
    /**
     * Equals the framework match-parent value and is used for both width and height of each table
     * row.
     */
    private final int WC = -1;

    private static final int DIALOG_YES = 1;
    private static final int DIALOG_NO = 2;
    /**
     * Set true at the very end of onCreate and false again only when the exit button is pressed.
     */
    public static boolean mIsRunning = false;

    
    /**
     * Number of test items, read from Config after readFromXml has filled it; bounds both the grid
     * and the click search.
     */
    private static int mTestCount = 0;
    PowerManager mPM;
    PowerManager.WakeLock mWakeLock = null;
    IWindowManager mWm;
    /**
     * Brightness saved before the override, or -1 when it could not be read, which tells the
     * restore code to leave brightness alone.
     */
    static int mBrightness;
    BGWCheck mcheck;
    /**
     * These flags are copied from mcheck after parsing and decide whether FactorytestInit and
     * FactorytestUnInit touch Bluetooth and Wi-Fi.
     */
    private boolean mTestBT = false;
    private boolean mTestWIFI = false;
    private boolean mTestGPS = false;
    private boolean mTestSDCARD = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("MIDTEST:", "onCreate");
        
        // Airplane mode is written off before FactorytestInit tries to enable any radio.
        setAirplaneModeOn(false);
        
        /* enable BT and WIFI */
        mcheck = new BGWCheck();
        // Must run before the Get calls below, because mcheck is fed every item during parsing and
        // Config is refilled here.
        readFromXml();

        mTestBT = mcheck.GetTestBT();
        mTestWIFI = mcheck.GetTestWIFI();
        mTestGPS = mcheck.GetTestGPS();
        mTestSDCARD = mcheck.GetTestSDCARD();
        
        // Runs only after the four flags are copied, since it reads mTestBT and mTestWIFI.
        FactorytestInit();
        
        mTestCount = Config.get_count();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screen_height = dm.heightPixels;
        int screen_width = dm.widthPixels;
        // Three columns share the screen minus a small margin; a 480 pixel wide screen gives (480
        // - 9) / 3 = 157 pixels per button.
        int widget_width = (screen_width - (screen_width / 50)) / 3;
        // Rounds up to whole rows of three: 7 items give (7 + 2) / 3 = 3 rows, 6 items give 2.
        int line =  (mTestCount+2) / 3;
        int widget_height = screen_height / (line + 2) - 10;
        setContentView(R.layout.hardwaretest);
        TableLayout maintab = (TableLayout) findViewById(R.id.tablelayout);
        // Buttons on the last row; 0 means the last row is full, so the full-row branch handles
        // it.
        int item_mode = mTestCount % 3;
        mBtn = new Button[mTestCount + 1];
        TableRow[] in_table = new TableRow[line];

        for (int i = 1; i <= line; i++)
        {
            in_table[i - 1] = new TableRow(this);
            TableLayout.LayoutParams tl = new TableLayout.LayoutParams(WC, WC);
            maintab.addView(in_table[i - 1], new TableLayout.LayoutParams(WC, WC));

            // Only a partial last row takes this branch and creates item_mode buttons instead of
            // three.
            if ((( i == line ) && ( item_mode != 0 )))
            {
                for (int j=0; j < item_mode; j++) {
                    // Index is row-major, (i - 1) * 3 + j, so with 7 items the single button on
                    // row 3 gets index 6.
                    mBtn[( i - 1) * 3 + j] = new Button(this);
                    mBtn[(i - 1) * 3 + j].setText(convert(Config.get_item_name((i - 1) * 3 + j)));
                    mBtn[(i - 1) * 3 + j].setWidth(widget_width);
                    mBtn[(i - 1) * 3 + j].setOnClickListener(this);
                    in_table[i - 1].addView(mBtn[(i - 1) * 3 + j]);

                }
            }
            else
            {
                for (int j = 0; j < 3; j++)
                {
                    mBtn[(i - 1) * 3 + j] = new Button(this);
                    mBtn[(i - 1) * 3 + j].setText(convert(Config.get_item_name((i - 1) * 3 + j)));
                    mBtn[(i - 1) * 3 + j].setWidth(widget_width);
                    mBtn[(i - 1) * 3 + j].setOnClickListener(this);
                    in_table[i - 1].addView(mBtn[(i - 1) * 3 + j]);
                }
            }
        }
        mExitBtn = (Button) findViewById(R.id.exit);
        mExitBtn.setOnClickListener(this);

        mWm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            // The test flag stays set until the exit button or onDestroy clears it.
            mWm.setTestFlag(true);
            Log.d(TAG, "set test flag");
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            // Current brightness is captured before setBacklightBrightness overrides it so it can
            // be restored later.
            mBrightness = Settings.System.getInt(getContentResolver(),
                                                 Settings.System.SCREEN_BRIGHTNESS);
            Log.e(TAG, "brightness : " + mBrightness);
        } catch (Exception e) {
            // -1 marks a failed read; both restore paths skip setBacklightBrightness in that case.
            mBrightness = -1;
            Log.e(TAG, e.toString());
        }
        mPM.setBacklightBrightness(100);
        mPM.setButtonLight(false);
        // A full wake lock keeps the screen on while the menu is open; it is released on exit or
        // in onDestroy.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "HandTest");
        mWakeLock.acquire();
        mIsRunning = true;
    }

    @Override
    public void onClick(View v)
    {
        if (v.equals(mExitBtn))
        {
		
            // Nulling after release keeps onDestroy, which follows finish, from releasing the same
            // lock a second time.
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            
            try {
                mWm.setTestFlag(false);
            } catch (SecurityException e) {
                Log.e(TAG, "unexpected security exception");
            } catch (RemoteException e) {
                Log.e(TAG, "unexpected remote exception");
            }

            try {
                // Brightness is restored only when the saved value is real.
                if (mBrightness != -1)
                    mPM.setBacklightBrightness(mBrightness);
                mPM.setButtonLight(false);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }		
               
            // Wi-Fi and Bluetooth are switched back off only on this path; onDestroy does not do
            // it.
            FactorytestUnInit();
            
            mIsRunning = false;
            finish();
        }
        else
        {
            // The loop position i doubles as the request code passed to startActivityForResult.
            for (int i = 0; i < mTestCount; i++) 
            {
                if (v.equals(mBtn[i])) 
                {
                    try {
                        // The class name from Config is resolved inside this package; a missing
                        // class only prints a stack trace and nothing starts.
                        Class<?> itemclass = Class.forName("com.velrolia.midtest." + Config.get_item_classname(i));
                        Intent in = new Intent(this,itemclass);
                        startActivityForResult(in, i);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A returning test only causes the button light to be switched off again; the request
            // code, result code and data are ignored.
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Picks the test list resource from the hardware platform string, falling back to
     * R.xml.midtest when no name matches, then copies every testitem element into Config in
     * document order.
     */
    public int readFromXml()
    {
	 int i = 0;
        Resources r = getResources();
        XmlResourceParser xrp;
	  if (Build.LCT_HARDWARE_PLATFORM.equals("msm7x27a_qrd_pcb")) 
		{	
		xrp = r.getXml(R.xml.midmsm7x27a_qrd);	
	        }
	 else if(Build.LCT_HARDWARE_PLATFORM.equals("ae760_pcb")) 
		{		
		xrp = r.getXml(R.xml.midae760_lx);
		}
	else if (Build.LCT_HARDWARE_PLATFORM.equals("aw551_pcb")) 
		{	
		Log.d(TAG, "read from xml aw551_pcb ");
		xrp = r.getXml(R.xml.midhandaw551);
		}
	else if(Build.LCT_HARDWARE_PLATFORM.equals("ae550_pcb")) 		{		
		xrp = r.getXml(R.xml.midae550);	
		
		}
	else if(Build.LCT_HARDWARE_PLATFORM.equals("ae770_pcb"))
	        {
			Log.d(TAG, "read from xml ae770_pcb");
			xrp = r.getXml(R.xml.midae770);
		 }
	else if( Build.LCT_HARDWARE_PLATFORM.equals("aw550_pcb") ) {
	    Log.d(TAG, "read from xml aw550_pcb ");
	    xrp = r.getXml(R.xml.midaw550);
	}
	 else if( Build.LCT_HARDWARE_PLATFORM.equals("sp8810ga") ) {
	    Log.d(TAG, "read from xml sp8810ga");
	    xrp = r.getXml(R.xml.sp8810ga);
	}
	 else if( Build.LCT_HARDWARE_PLATFORM.equals("lcsh75_gb2") ) {
	    Log.d(TAG, "read from xml lcsh75_gb2");
	    xrp = r.getXml(R.xml.lcsh75_gb2);
	}
	 else if( Build.LCT_HARDWARE_PLATFORM.equals("lcsh15_6626_gb2") ) {
	    Log.d(TAG, "read from xml lcsh15_6626_gb2");
	    xrp = r.getXml(R.xml.lcsh15_6626_gb2);
	}
	  else
	  {
	  	Log.d(TAG, "read from xml other ");
		xrp = r.getXml(R.xml.midtest);
	  }

	// Config is cleared before items are written again starting from index 0.
	Config.Clear_testitem();
	
	try{
		// Walks pull-parser events one at a time; only START_TAG events named testitem are acted
		// on.
		while( xrp.getEventType() != XmlPullParser.END_DOCUMENT)
		{
			if(xrp.getEventType() == XmlPullParser.START_TAG)
			{
				if(xrp.getName().equals("testitem"))
				{
					// Both attributes are taken by position, so their order in the XML decides
					// which value is stored as which; i becomes the item's grid and request-code
					// index.
					Config.Set_item(i,xrp.getAttributeValue(0),
										xrp.getAttributeValue(1));
					// mcheck sees the first attribute of every item, and the flags onCreate reads
					// afterwards depend on these calls.
					mcheck.checkTestBGW(xrp.getAttributeValue(0));
						i++;
				}

			}
			else if( xrp.getEventType() == XmlPullParser.END_TAG)
			{
				}
				else if (xrp.getEventType() == XmlPullParser.TEXT)
				{
			
				}
			// Advancing sits outside every branch so each event type moves the parser forward.
			xrp.next();
		}
		Log.d(TAG, "read from xml item count = "+i);
	}
	catch(XmlPullParserException e)
	{
		e.printStackTrace();
		} 
	catch(IOException e)
	 	{
		e.printStackTrace();
		}
	finally
	 	{
		// The parser is closed even after a parse error; items stored before the error stay in
		// Config.
		xrp.close();
		}
	// The result is always 0; the parsed item count only appears in the log.
	return 0;
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "this is Destory");
        // Repeats the exit button's cleanup except for the radios, and the null check keeps the
        // lock from being released twice.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        
        try {
            mWm.setTestFlag(false);
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        try {
            if (mBrightness != -1)
                mPM.setBacklightBrightness(mBrightness);
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        
        super.onDestroy();
    }
    
    private void FactorytestInit() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Counts 200 ms polls; the loop breaks once i exceeds 10, so it waits at most 11 polls,
        // about 2.2 seconds.
        final int MAX_WAIT_TIME = 10;
        int i = 0;
        
        // Bluetooth is enabled only when the list asks for it, an adapter exists, and it is
        // currently off.
        if (mTestBT && mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Log.d(TAG, "Tobin===enable BT");
                mBluetoothAdapter.enable();
            }
        }
        
        if (mTestWIFI) {
            i = 0;
            // Waits while Wi-Fi is still turning off or Bluetooth is still turning off, so the
            // enable below does not race a pending shutdown.
            while (mWifiManager.getWifiState() == mWifiManager.WIFI_STATE_DISABLING
                        || (mBluetoothAdapter != null
                            && mBluetoothAdapter.getState() == mBluetoothAdapter.STATE_TURNING_OFF)) {
                Log.d(TAG, "Tobin---WIFI_STATE_ENABLE /BT_STATE_TURNING_ON ");
                try {
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                i++;
                if (i > MAX_WAIT_TIME) {
                    break;
                }
            }

            try {
                int state = mWifiManager.getWifiState();
                // Wi-Fi is enabled only when disabled or already enabling; other states, including
                // still disabling after a timeout, are left as they are.
                if (state == mWifiManager.WIFI_STATE_DISABLED
                    || state == mWifiManager.WIFI_STATE_ENABLING) {
                    Log.d(TAG, "Tobin===enable WIFI");
                    mWifiManager.setWifiEnabled(true);
                }
           } catch (Exception e) {
                Log.e(TAG, e.toString());
           }
        }
        
        if (mTestGPS) {
        }
    }

    private void FactorytestUnInit() {
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Allows up to 20 polls of 200 ms, about 4 seconds, since the loop breaks when i reaches
        // 20.
        final int BT_MAX_WAIT_TIME = 20;
        int i = 0;
        
        if (mTestWIFI) {
            i = 0;
            // Waits while Wi-Fi is still enabling or Bluetooth is still turning on, so the disable
            // below acts on a settled state.
            while (mWifiManager.getWifiState() == mWifiManager.WIFI_STATE_ENABLING
                        || (mBluetoothAdapter != null
                            && mBluetoothAdapter.getState() == mBluetoothAdapter.STATE_TURNING_ON)) {
                Log.d(TAG, "Tobin---WIFI_STATE_DISABLING /BT_STATE_TURNING_OFF ");
                try {
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                i++;
                if (i >= BT_MAX_WAIT_TIME) {
                    break;
                }
            }

            try {
                 int state = mWifiManager.getWifiState();
                 // Wi-Fi is switched off only when it is fully enabled.
                 if (state == mWifiManager.WIFI_STATE_ENABLED) {
                     Log.d(TAG, "Tobin===now disable wifi");
                     mWifiManager.setWifiEnabled(false);
                 }
            } catch (Exception e) {
                 Log.e(TAG, e.toString());
            }
        }
        
      if (mTestBT && mBluetoothAdapter != null) {
           if (mBluetoothAdapter.isEnabled()) {
                Log.d(TAG, "Tobin===now disable BT");
                try {
                    // A 200 ms pause comes after the Wi-Fi step and before Bluetooth is disabled.
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                     Log.e(TAG, e.toString());
                }
                mBluetoothAdapter.disable();
            }
       }
        
        if (mTestGPS) {
        }
    }
    
    /**
     * Writes the global airplane mode setting and then broadcasts the change so listeners see the
     * new value.
     */
    public void setAirplaneModeOn(boolean enabling) {
    Log.d(TAG, "[Tobin] setAirplaneModeOn");
        // Change the system setting
        Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                                enabling ? 1 : 0);
         // Post the intent

        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The "state" extra carries the new mode to receivers of the broadcast.
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
    }
    
    @Override
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        boolean bReturn = false;
        // Swallows most hardware keys so the menu is left through its exit button.
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ENTER:
		// Returning true without calling super drops the key, so none of these keys reach the
		// activity.
		return true;


            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_SEARCH:
		return true;
            default:
                // Any other key goes through normal dispatch.
                bReturn = super.dispatchKeyEvent(event);
            break;
        }

        return bReturn;
    }
    /**
     * Turns a resource name into its localized string, or returns the name itself when no string
     * resource of that name exists.
     */
    String convert (String i)
    {
    	String temp;
    	try{
    		// getIdentifier yields 0 when no string matches, getString then throws, and the catch
    		// falls back to the raw name.
    		temp = getString(getResources()
    			.getIdentifier(i,"string","com.velrolia.midtest"));
    	} catch(Exception e) {
    		temp = i;
    	}
    	return temp;
    		
    }
	
	/**
	 * Sets location to sensors-only or off for the current user, unless that user is barred from
	 * sharing location.
	 */
	private boolean setLocationEnabled(boolean enabled) {
        int currentUserId = ActivityManager.getCurrentUser();
        if (!isUserLocationRestricted(currentUserId)) {
            Log.d(TAG, "lindqvist setLocationEnabled enabled=" + enabled);
            // Returns whether the settings write succeeded; a restricted user gets false without
            // any write.
            return Settings.Secure.putIntForUser(getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                        : Settings.Secure.LOCATION_MODE_OFF,
                  currentUserId);
        }
        return false;
    }

    /**
     * Gets state of location.
     *
     * @return true if location is enabled.
     */
    public boolean isLocationEnabled() {
        ContentResolver resolver = getContentResolver();
        // An unset mode is read as off, so a missing value reports location disabled.
        int mode = Settings.Secure.getIntForUser(resolver,
            Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF,ActivityManager.getCurrentUser());
        Log.d(TAG, "lindqvist isLocationEnabled mode=" + mode);
        return (mode != Settings.Secure.LOCATION_MODE_OFF);
    }
	
	/**
	 * True when the user has the share-location restriction.
	 */
	private boolean isUserLocationRestricted(int userId) {
        final UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        final UserHandle userHandle = new UserHandle(userId);
        return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION, userHandle);
    }
}
