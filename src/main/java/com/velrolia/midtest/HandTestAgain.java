/*
 * Shows a grid of buttons for hardware test screens listed in an XML resource, three per row, and
 * starts the chosen test activity for a result. onCreate turns airplane mode off, loads the items
 * into Config and BGWCheck through readFromXml, switches on Bluetooth and Wi-Fi when those tests
 * are listed, builds the grid, sets a window manager test flag, raises the backlight and holds a
 * full wake lock. The exit button undoes the flag, wake lock, brightness and radios and then ends
 * the process; onDestroy undoes all but the radios. dispatchKeyEvent consumes a fixed set of
 * hardware keys so they never reach the default handling.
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

import org.xmlpull.v1.XmlPullParserException;

public class HandTestAgain extends Activity implements View.OnClickListener {

    private final String TAG = "HandTest";

    private static final int DIALOG_YES = 1;
    private static final int DIALOG_NO = 2;
    /**
     * Static item count taken from Config after readFromXml has filled it; it sizes the grid and
     * bounds the button search in onClick.
     */
    private static int mTestCount = 0;

    private final int WC = TableLayout.LayoutParams.MATCH_PARENT;

    Button[] mBtn;
    Button mExitBtn;

    PowerManager mPM;
    PowerManager.WakeLock mWakeLock = null;

    IWindowManager mWm;

    /**
     * System brightness saved at start so exit and onDestroy can restore it; -1 marks a failed
     * read, and restore is then skipped.
     */
    static int mBrightness;
    /**
     * Receives each item's first attribute during readFromXml, then reports which radio tests the
     * list contains.
     */
    BGWCheck mcheck;

    private boolean mTestBT = false;
    private boolean mTestWIFI = false;
    private boolean mTestGPS = false;
    private boolean mTestSDCARD = false;

    /**
     * Set once onCreate has finished, and cleared by the exit button just before the process ends.
     */
    public static boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MIDTEST:","onCreate");
        // Airplane mode is switched off before FactorytestInit tries to enable Bluetooth and
        // Wi-Fi.
        setAirplaneModeOn(false);
        mcheck = new BGWCheck();
        // Must run before the GetTest calls, FactorytestInit and Config.get_count, because it
        // clears and refills Config and feeds mcheck.
        readFromXml();
        mTestBT = mcheck.GetTestBT();
        mTestWIFI = mcheck.GetTestWIFI();
        mTestGPS = mcheck.GetTestGPS();
        mTestSDCARD = mcheck.GetTestSDCARD();
        FactorytestInit();
        mTestCount = Config.get_count();

        DisplayMetrics dm = new DisplayMetrics();
        // 获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // Button width is a third of the screen after a 1/50 margin; for 720 px that is (720 - 14)
        // / 3 = 235.
        int wid = (width - width / 50) / 3;
        // Row count rounds up; with 7 items (7 + 2) / 3 = 3 rows.
        int lines = (mTestCount+2) / 3;
        int length = height / (lines+2) - 10;

        setContentView(R.layout.hardwaretest);

        TableLayout tableLayout = (TableLayout) this.findViewById(R.id.tablelayout);
        // Number of buttons in a partly filled last row; 7 % 3 = 1 gives one button there, and 0
        // means every row is full.
        int mode = mTestCount % 3;
        // Indexes (i - 1) * 3 + j cover 0 to mTestCount - 1, so the final slot is never filled.
        mBtn = new Button[mTestCount+1];
        TableRow[] in_table = new TableRow[lines];
        for (int i = 1; i <= lines; i++) {
            in_table[i - 1] = new TableRow(this);

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.FILL_PARENT);
            tableLayout.addView(in_table[i - 1], new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
            if (i == lines && mode != 0) {
                for (int j = 0; j < mode; j++) {
                    // Button index follows row and column; row 3, column 0 gives index 6, matching
                    // the item index in Config.
                    mBtn[(i - 1) * 3 + j] = new Button(this);
                    // convert shows a string resource named after the item if one exists,
                    // otherwise the raw name.
                    mBtn[(i - 1) * 3 + j].setText(convert(Config.get_item_name((i - 1) * 3 + j)));
                    mBtn[(i - 1) * 3 + j].setWidth(wid);
                    mBtn[(i - 1) * 3 + j].setOnClickListener(this);
                    in_table[i - 1].addView(mBtn[(i - 1) * 3 + j]);

                }
            } else {
                for (int j = 0; j < 3; j++) {
                    mBtn[(i - 1) * 3 + j] = new Button(this);
                    mBtn[(i - 1) * 3 + j].setText(convert(Config.get_item_name((i - 1) * 3 + j)));
                    mBtn[(i - 1) * 3 + j].setWidth(wid);
                    mBtn[(i - 1) * 3 + j].setOnClickListener(this);
                    in_table[i - 1].addView(mBtn[(i - 1) * 3 + j]);
                }
            }

        }

        mExitBtn = (Button) this.findViewById(R.id.exit);
        mExitBtn.setOnClickListener(this);

        // The test flag stays set while this screen is active and is cleared by both the exit path
        // and onDestroy.
        mWm = IWindowManager.Stub.asInterface(
                ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            mWm.setTestFlag(true);
            Log.d(TAG, "set test flag");
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        // keep lcd screen on
        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //store system default backlight brightness

         try {
     	    // Any failure, including a missing setting, falls through to -1 so nothing is restored
     	    // later.
     	    mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
     	    Log.e(TAG,"brightness : "+mBrightness);
         } catch (Exception e) {
           mBrightness = -1;
           Log.e(TAG,e.toString());
         }
         // The backlight is forced to 100 and button lights off for the test session.
         mPM.setBacklightBrightness(100);
         mPM.setButtonLight(false);

        // The full wake lock keeps the screen on and bright until exit or onDestroy releases it.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "HandTest");
        mWakeLock.acquire();

        mIsRunning = true;
    }

    /**
     * Handles the exit button and the test buttons by comparing the clicked view with each stored
     * button.
     */
    public void onClick(View view) {
        if (view.equals(mExitBtn)) {
        	
            mWakeLock.release();
            mWakeLock = null;

            try {
                mWm.setTestFlag(false);
            } catch (SecurityException e) {
                Log.e(TAG, "unexpected security exception");
            } catch (RemoteException e) {
                Log.e(TAG, "unexpected remote exception");
            }

            try {
            	if(mBrightness != -1)
            		mPM.setBacklightBrightness(mBrightness);
                mPM.setButtonLight(false);
            } catch (Exception e) {
               Log.e(TAG,e.toString());
            }

            // Turns Wi-Fi and Bluetooth back off, but only for radios whose tests appear in the
            // list.
            FactorytestUnInit();

            // Calls Activity's onDestroy directly, so this class's onDestroy cleanup does not run
            // a second time; System.exit then ends the process.
            super.onDestroy();
            mIsRunning = false;
            System.exit(0);
        } else {
            // The request code is the item index, so each result can be matched to its test.
            for (int i = 0; i < mTestCount; i++) {
                if (view.equals(mBtn[i])) {
                    try {
                       // The class name is the package prefix plus the configured name; a missing
                       // class only prints a stack trace and nothing starts.
                       Class itemclass = Class.forName("com.velrolia.midtest." + Config.get_item_classname(i));
                        Intent in = new Intent(HandTestAgain.this, itemclass);
                        startActivityForResult(in, i);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Request and result codes are ignored; returning from a test only switches the button lights
     * off again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        try {
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Walks the parser events and, for each testitem start tag, stores attribute 0 as the name and
     * attribute 1 as the class name at consecutive indices from 0, so attribute order in the XML
     * matters. The return value is always 0.
     */
    public int readFromXml() {
        Resources res = getResources();
        XmlResourceParser xrp = null;
        Log.d(TAG, "read from xml other ");
        xrp = res.getXml(R.xml.midtestagin);
        int count = 0;
        String strBuf = "";
        // Clearing first means items from an earlier read are not kept.
        Config.Clear_testitem();
        try {
            try {
                while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                        if (xrp.getName().equals("testitem")) {
                            strBuf = xrp.getAttributeValue(0);
                            Config.Set_item(count++, xrp.getAttributeValue(0), xrp
                                    .getAttributeValue(1));
                            mcheck.checkTestBGW(strBuf);

                        }
                    } else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
                    } else if (xrp.getEventType() == XmlResourceParser.TEXT) {
                    }
                    // Advancing the parser here is what moves the loop on; without it the same
                    // event would repeat forever.
                    xrp.next();
                }
                Log.d(TAG, "read from xml item count = " + count);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            // Any other failure keeps the items read so far.
        }
        // Every parse failure is caught above, so the parser is closed on all paths, keeping
        // whatever items were stored before the failure.
        xrp.close();
        return 0;
    }

    /**
     * Repeats the exit cleanup of wake lock, test flag and brightness, but leaves the radios on
     * and does not clear mIsRunning.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "this is Destory");

        mWakeLock.release();
        mWakeLock = null;

        try {
            mWm.setTestFlag(false);
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        try {
        	if(mBrightness != -1)
        		mPM.setBacklightBrightness(mBrightness);
            mPM.setButtonLight(false);
        } catch (Exception e) {
              Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    /**
     * Bluetooth is enabled at once if listed. For Wi-Fi it first polls every 200 ms while Wi-Fi is
     * disabling or Bluetooth is turning off, stopping after 11 sleeps (about 2.2 s), then enables
     * Wi-Fi.
     */
    private void FactorytestInit()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        int waittime = 0;
        if(mTestBT)
        {
            if ((mBluetoothAdapter != null) && !mBluetoothAdapter.isEnabled()) 
            {
                Log.d(TAG,"Alder===enable BT");
                mBluetoothAdapter.enable() ;
            }
        }

        if(mTestWIFI)
        {
            do
            {
                int state = mWifiManager.getWifiState();
                // Leaves the wait as soon as Wi-Fi is not disabling and Bluetooth is absent or not
                // turning off.
                if((state != WifiManager.WIFI_STATE_DISABLING) && (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF))
                 break;
                 Log.d(TAG,"Alder---WIFI_STATE_ENABLE /BT_STATE_TURNING_ON ");
                try {
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                     Log.e(TAG,e.toString()) ;
                }
                waittime++;
                if(waittime > 10)
                  break;
            } while(true);

            try {
                int state = mWifiManager.getWifiState();
                // Wi-Fi is enabled only when disabled or enabling; if it is still disabling after
                // the wait, it is left as is.
                if(state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_ENABLING)
                {
                   Log.d(TAG,"Alder===enable WIFI");
                   mWifiManager.setWifiEnabled(true);
                }
            } catch (Exception e) {
                Log.e(TAG,e.toString()) ;
            }
        }
        if(mTestGPS)
        {
        }
    }

    /**
     * For Wi-Fi, polls every 200 ms while Wi-Fi is enabling or Bluetooth is turning on, for up to
     * 20 sleeps (about 4 s). Wi-Fi is switched off only when fully enabled, and Bluetooth after a
     * further 200 ms pause if it is on.
     */
    private void FactorytestUnInit()
    {
        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ;
        int waittime = 0;

        if(mTestWIFI)
        {
            do
            {
                int state = mWifiManager.getWifiState();
                if((state != WifiManager.WIFI_STATE_ENABLING) && (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON))
                   break;

                Log.d(TAG,"Alder---WIFI_STATE_DISABLING /BT_STATE_TURNING_OFF ");
                try {
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                     Log.e(TAG,e.toString()) ;
                }
                waittime++;
                if(waittime >= 20)
                  break;
           } while(true);

           try {
                int state = mWifiManager.getWifiState();
                if(state == WifiManager.WIFI_STATE_ENABLED)
                {
                    Log.d(TAG,"Alder===now disable wifi");
                   mWifiManager.setWifiEnabled(false);
                }
           } catch (Exception e) {
                Log.e(TAG,e.toString()) ;
           }
        }

        if(mTestBT && (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled())
        {
            Log.d(TAG,"Alder===now disable BT");
            try {
                Thread.currentThread().sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG,e.toString()) ;
            }
            mBluetoothAdapter.disable();
        }
        if(mTestGPS)
        {
        }
    }
    
      /**
       * Writes the global airplane setting as 1 or 0, then broadcasts the change with a state
       * extra so receivers can act on the new value.
       */
      public void setAirplaneModeOn(boolean enabling) {
        Log.d(TAG, "[Alder] setAirplaneModeOn");
        // Change the system setting
        Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                                enabling ? 1 : 0);

        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
    }

    /**
     * Listed keys return true without reaching the superclass, so they are consumed; every other
     * key gets the default dispatch.
     */
    public boolean dispatchKeyEvent (KeyEvent event){
         boolean result = true;
         switch(event.getKeyCode()){
             case KeyEvent.KEYCODE_HOME:
             case KeyEvent.KEYCODE_MENU:
             case KeyEvent.KEYCODE_VOLUME_DOWN:
             case KeyEvent.KEYCODE_VOLUME_UP:
             case KeyEvent.KEYCODE_BACK:
             case KeyEvent.KEYCODE_POWER:
             case KeyEvent.KEYCODE_SEARCH:
             case KeyEvent.KEYCODE_CALL:
             case KeyEvent.KEYCODE_ENDCALL:
             case KeyEvent.KEYCODE_CAMERA:
             case KeyEvent.KEYCODE_FOCUS:
             case KeyEvent.KEYCODE_ENTER:
             case KeyEvent.KEYCODE_HEADSETHOOK:
                   break;
             default:
                  result = super.dispatchKeyEvent(event);
                   break;
         }
         return result;
    }
           
      /**
       * Treats the item name as a string resource name in this package; when none exists,
       * getIdentifier returns 0, getString throws, and the raw name is shown.
       */
      String convert(String i) 
        {
     	   String temp = "";
     	   try {
     		 
     	       temp = this.getString(this.getResources().getIdentifier(i, "string", "com.velrolia.midtest"));
     	   } catch (Exception e) {
     	       temp = i;
     	   }
     	   return temp;
          }
      
      /**
       * Unless the current user has the share-location restriction, writes sensors-only or off as
       * the location mode for that user and returns whether the write succeeded; when restricted
       * it returns false.
       */
      private boolean setLocationEnabled(boolean enabled) {
        int currentUserId = ActivityManager.getCurrentUser();
        boolean restricted = isUserLocationRestricted(currentUserId);
        if (!restricted) {
            Log.d(TAG, "Birch setLocationEnabled enabled=" + enabled);
            ContentResolver cr = getContentResolver();
            int mode = enabled ?
                    Settings.Secure.LOCATION_MODE_SENSORS_ONLY : Settings.Secure.LOCATION_MODE_OFF;
            boolean ret = Settings.Secure.putIntForUser(cr,
                   Settings.Secure.LOCATION_MODE, mode, currentUserId);
            return ret;
        }
        return false;
     }

     public boolean isLocationEnabled() {
         ContentResolver resolver = getContentResolver();
         // An unset mode reads as off.
         int mode = Settings.Secure.getIntForUser(resolver,
                   Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF,
                    ActivityManager.getCurrentUser());
          Log.d(TAG,"Birch isLocationEnabled mode="+mode);
          // Inverted on purpose: true unless the mode is sensors-only.
         return mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
     }
     
     /**
      * Checks the share-location restriction for the given user id.
      */
     private boolean isUserLocationRestricted(int userId) {
         UserManager um = (UserManager)this.getSystemService(Context.USER_SERVICE);
         return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,
                 new UserHandle(userId));
    }
}
