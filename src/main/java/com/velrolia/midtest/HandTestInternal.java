/*
 * Runs a factory hardware-test menu: onCreate loads the test items from an XML resource into
 * Config, lets BGWCheck derive which of Bluetooth, Wi-Fi, location and SD card are under test,
 * powers the needed radios on, and lays out one button per item in rows of three. Tapping an item
 * button starts that item's activity, looked up by class name. While the menu is open, a
 * window-manager test flag is set, backlight brightness is forced, a full wake lock is held and
 * most hardware keys are swallowed. The exit button undoes all of this and switches the tested
 * radios back off; onDestroy repeats only the wake-lock, flag and brightness steps.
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
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class HandTestInternal extends Activity implements View.OnClickListener
{
   private final String TAG = "HandTestInternal";
   /**
    * -1 is the value of LayoutParams.MATCH_PARENT, so rows fill the table's width and height.
    */
   private final int WC = -1;
   private static final int DIALOG_YES = 1;
   private static final int DIALOG_NO = 2;
   Button[] mBtn;
   Button mExitBtn;
   IWindowManager mWm;
   PowerManager mPM;
   PowerManager.WakeLock mWakeLock = null;
   BGWCheck mcheck;
   /**
    * Brightness saved before it is forced to 100; -1 marks a failed read, and both exit paths then
    * skip restoring it.
    */
   static int mBrightness;
   public static boolean mIsRunning = false;
   /**
    * Number of test items, taken from Config after the XML has been parsed; it sizes the button
    * grid and bounds the click search.
    */
   private static int mTestCount = 0;
   private boolean mTestBT = false;
   private boolean mTestWIFI= false;
   private boolean mTestGPS= false;
   private boolean mTestSDCARD = false;
       
   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       Log.e(TAG,"onCreate");
       
       // Airplane mode is switched off first so the radios enabled in FactorytestInit can come up.
       setAirplaneModeOn(false);
       
       // mcheck must exist before readFromXml, which passes each item to it; the four flags are
       // read only after parsing, and FactorytestInit depends on them, so this order must hold.
       mcheck = new BGWCheck();
        
           //Configure the hardwaretest item;
       readFromXml();

       mTestBT = mcheck.GetTestBT();
       mTestWIFI = mcheck.GetTestWIFI();
       mTestGPS = mcheck.GetTestGPS();
       mTestSDCARD = mcheck.GetTestSDCARD();
       
       FactorytestInit();  
   
       mTestCount = Config.get_count();
       
       DisplayMetrics displayMetrics = new DisplayMetrics();
       getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
       int screen_height = displayMetrics.heightPixels;
       int screen_width = displayMetrics.widthPixels;
       // Each button gets a third of the width left after a 1/50 margin, e.g. 1080 px gives (1080
       // - 21) / 3 = 353 px.
       int widget_width = (screen_width - (screen_width)/50)/3;     
       // Rounds up to whole rows of three, e.g. 7 items give (7 + 2) / 3 = 3 rows; 0 items give no
       // rows.
       int line = (mTestCount + 2)/3;
       int i = screen_height /(line+2)-10;
        //Set the layout;	
       setContentView(R.layout.hardwaretest);	
       TableLayout tableLayout = (TableLayout)findViewById(R.id.tablelayout);
       // Buttons on a partly filled last row, e.g. 7 items leave 1; 0 means the last row is full.
       int item_mode = mTestCount % 3;
       mBtn = new Button[mTestCount+1];
       //creat the tablerow;
       TableRow[] in_table = new TableRow[line];
       for(int row =1; row<=line; row++)
       {
           in_table[row-1] = new TableRow(this);
           TableLayout.LayoutParams param = new TableLayout.LayoutParams(WC,WC);
           tableLayout.addView(in_table[row-1], new TableLayout.LayoutParams(WC,WC));
           // Only the final row may hold fewer than three buttons; item index is (row - 1) * 3 + j
           // in both branches.
           if(row == line && item_mode != 0)
           {
                for(int j = 0; j < item_mode; j++)
                {
                    mBtn[(row-1)*3+j] = new Button(this);
                    // The item name is shown through convert, so a matching string resource
                    // replaces the raw name.
                    mBtn[(row-1)*3+j].setText(convert(Config.get_item_name((row-1)*3+j)));
                    mBtn[(row-1)*3+j].setWidth(widget_width);
                    mBtn[(row-1)*3+j].setOnClickListener(this);
                    in_table[row-1].addView(mBtn[(row-1)*3+j]);   
                 }
            }
            else
            {
                for(int j = 0; j < 3; j++)
                {
                    mBtn[(row-1)*3+j] = new Button(this);
                    mBtn[(row-1)*3+j].setText(convert(Config.get_item_name((row-1)*3+j)));
                    mBtn[(row-1)*3+j].setWidth(widget_width);
                    mBtn[(row-1)*3+j].setOnClickListener(this);
                    in_table[row-1].addView(mBtn[(row-1)*3+j]);   
                 }
             }
      }

        //exit button;
        mExitBtn = (Button)findViewById(R.id.exit);
        // The exit button comes from the layout XML, unlike the item buttons built above.
        mExitBtn.setOnClickListener(this);
        
        mWm =
            IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            // Failures to set the flag are only logged; the menu still opens.
            mWm.setTestFlag(true);
            Log.d(TAG, "set test flag");
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        mPM = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        try {
			mBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
			Log.e(TAG,"brightness : " + mBrightness);
		} catch (Exception e) {
			mBrightness = -1;
			Log.e(TAG,e.toString());
		}
        // Brightness is forced only after the current value has been saved above.
        mPM.setBacklightBrightness(100);
        mPM.setButtonLight(false);
        // A full wake lock keeps the screen and keyboard lit until exit or onDestroy releases it.
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "HandTest");
        mWakeLock.acquire();

        // Set last, after the whole setup has run; cleared when the exit button finishes the
        // activity.
        mIsRunning = true;
    }
  
    public void onClick(View v) {
        // Exit path: release the lock, clear the flag, restore brightness, turn the tested radios
        // off, then finish.
        if(v.equals(mExitBtn)){
            if (mWakeLock != null) {
                mWakeLock.release();
                // Nulling the lock stops onDestroy, which runs after finish, from releasing it a
                // second time.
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
            	if(mBrightness != -1)
                 mPM.setBacklightBrightness(mBrightness);
                mPM.setButtonLight(false);
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}

            FactorytestUnInit();
            mIsRunning = false;
            finish();          
        }
   else
   {
   // The item index doubles as the request code, so a result can be matched to its item.
   for(int i = 0;i<mTestCount;i++){
       if(v.equals(mBtn[i])){
           try {
            // Class names from Config are resolved inside this package; an unknown name is only
            // printed and no activity starts.
            Class<?> itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(i));
            Intent in = new Intent(this,itemclass);
            startActivityForResult(in,i);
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
           // The result itself is ignored; returning from a sub-test just turns the button light
           // off again.
           mPM.setButtonLight(false);
	} catch (Exception e) {
		Log.e(TAG,e.toString());
	}
}

/**
 * Walks the parser event by event, storing every testitem tag's first two attributes in Config.
 */
public int readFromXml()
 {	                              
     XmlResourceParser xrp = getResources().getXml(R.xml.midtestinternal);
     int count = 0;
     // Config is emptied first so a second parse does not keep earlier items.
     Config.Clear_testitem();
     try{
         while(xrp.getEventType()!=XmlResourceParser.END_DOCUMENT)
         {
             if(xrp.getEventType()==XmlResourceParser.START_TAG)
             {
                 if(xrp.getName().equals("testitem"))
                 {
                     // Items land at consecutive indices from 0 in document order, which the grid
                     // and click loop rely on.
                     Config.Set_item(count,xrp.getAttributeValue(0),xrp.getAttributeValue(1));
                     mcheck.checkTestBGW(xrp.getAttributeValue(0));
                     count++;
                 }
             }
             else if(xrp.getEventType()==XmlResourceParser.END_TAG){}
             else if(xrp.getEventType()==XmlResourceParser.TEXT){}
             // Without advancing here the loop would read the same event forever.
             xrp.next();
         }
         Log.d(TAG, "read from xml item count = " + count);
     }catch(XmlPullParserException e)
     {
         e.printStackTrace();
     } 
     catch(IOException e)	    
     {		        
         e.printStackTrace();		    	
         }
     catch(Throwable e)
     {
         // any other failure while reading the item list is ignored
         }
     // The parser is closed even after a caught parse or read error.
     xrp.close();
     return 0;
 }
 
   @Override
   protected void onDestroy() {
	Log.d(TAG, "this is Destory");
       // The null check avoids a second release when the exit button has already released the
       // lock.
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
       	if(mBrightness != -1)
            mPM.setBacklightBrightness(mBrightness);
           mPM.setButtonLight(false);
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
   super.onDestroy();
 }

    /**
     * Enables Bluetooth and Wi-Fi only when their flags are set; sleeps run on the calling thread,
     * here the main thread.
     */
    private void FactorytestInit(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        int count = 0;
        
        if(mTestBT){
	        if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {
	           Log.d(TAG, "Orlan===enable BT");
	           mBluetoothAdapter.enable();
	        } 
        }
        if(mTestWIFI){
	        // Polls every 200 ms while Wi-Fi is disabling or Bluetooth turning off, giving up
	        // after the 11th wait, about 2.2 s.
	        while(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING || (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)){
		       Log.d(TAG, "Orlan---WIFI_STATE_ENABLE "+"/"+"BT_STATE_TURNING_ON ");
		       try {
		           Thread.currentThread();
			    Thread.sleep(200);
		       } catch(InterruptedException e) {
		           Log.e(TAG,e.toString());
		       }
		       count++;
		        if(count > 10){
		          break;
		        }
	 		}

		       try {
		            int currentState = mWifiManager.getWifiState();	
		            // Wi-Fi is switched on when disabled or still enabling; any other state is
		            // left alone.
		            if (currentState == WifiManager.WIFI_STATE_DISABLED || currentState==WifiManager.WIFI_STATE_ENABLING) {
		            	Log.d(TAG, "Orlan===enable WIFI");
		                mWifiManager.setWifiEnabled(true);
		            }
		        } catch (Exception e) {
		            Log.e(TAG, e.toString());
		        }
        }
        if(mTestGPS){
	        if(isLocationEnabled())
	           setLocationEnabled(true);
        }


    }

   /**
    * Mirror of FactorytestInit run from the exit button: Wi-Fi off after settling, then Bluetooth
    * off.
    */
   private void FactorytestUnInit(){
      WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
      BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      int count = 0;
       
      if(mTestWIFI){ 
       // Waits up to 20 polls of 200 ms, about 4 s, for Wi-Fi enabling or Bluetooth turning on to
       // settle.
       while(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING || (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)){
         Log.d(TAG, "Orlan---WIFI_STATE_DISABLING "+"/"+"BT_STATE_TURNING_OFF ");
         try {
             Thread.currentThread();
	      Thread.sleep(200);
         } catch(InterruptedException e) {
             Log.e(TAG,e.toString());
         }
         count++;
          if(count >= 20){
            break;
          }
       }

       try {
            int currentState = mWifiManager.getWifiState();	
            if (currentState == WifiManager.WIFI_STATE_ENABLED) {
            	Log.d(TAG, "Orlan===now disable wifi");
                mWifiManager.setWifiEnabled(false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
       }
	// A 200 ms pause comes before disabling an enabled adapter; a missing adapter is skipped.
	if(mTestBT){
	   if (mBluetoothAdapter != null) {
	        if (mBluetoothAdapter.isEnabled()) {
	           Log.d(TAG, "Orlan===now disable BT");
	           try {
	                Thread.currentThread();
			    Thread.sleep(200);
	           } catch(InterruptedException e) {
	               Log.e(TAG,e.toString());
	           }
	           mBluetoothAdapter.disable();
	        } 
	     }
	 }

	if(mTestGPS){
	  if(!isLocationEnabled())
	     setLocationEnabled(false);
	}

   }
   
   /**
    * Writes the global setting, then broadcasts the change with the new state in the "state"
    * extra.
    */
   public void setAirplaneModeOn(boolean enabling) {
        Log.d(TAG,"[Orlan] setAirplaneModeOn");
        Settings.Global.putInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, enabling ? 1 : 0);
        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        sendBroadcast(intent);	  	
   }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {			        
    // Listed keys are consumed so they cannot leave or disturb the test; the exit button remains
    // the way out.
    switch(event.getKeyCode()){
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_HOME:
      case KeyEvent.KEYCODE_CALL:
      case KeyEvent.KEYCODE_ENDCALL:
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_CAMERA:  
      case KeyEvent.KEYCODE_POWER:
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:  
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_FOCUS:
      case KeyEvent.KEYCODE_SEARCH:
      case KeyEvent.KEYCODE_HEADSETHOOK:
        return true;
     }		 	
     return super.dispatchKeyEvent(event);        	    
   }
   
  /**
   * getIdentifier yields 0 for an unknown name, getString then throws, and the raw name is
   * returned instead.
   */
  String convert( String name)
  {
       String ans=null;
       try{
          ans=getString(getResources().getIdentifier(name,"string","com.velrolia.midtest"));
          }
       catch(Exception e)
       {
           ans=name;
       }
      return ans;
   }

  /**
   * Returns true when the write succeeds; for a location-restricted user, mode stays
   * LOCATION_MODE_OFF (0), so it returns false.
   */
  private boolean setLocationEnabled(boolean enabled) {
        int mode = Settings.Secure.LOCATION_MODE_OFF;
        final int currentUserId = ActivityManager.getCurrentUser();
        // A restricted user is left untouched
        if (!isUserLocationRestricted(currentUserId)) {
            Log.d(TAG,"Sefton setLocationEnabled enabled="+enabled);
            ContentResolver cr = getContentResolver();
            if(enabled == true){
              mode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            }
            mode = Settings.Secure.putIntForUser(cr,
                    Settings.Secure.LOCATION_MODE, mode, currentUserId) ? 1 : 0;
        }
        return mode != 0;
    }

    // True when the location mode is anything other than sensors-only
    public boolean isLocationEnabled(){
        ContentResolver localContentResolver = getContentResolver();
        int enabled = 0;
        // A missing setting reads as LOCATION_MODE_OFF for the current user.
        enabled = Settings.Secure.getIntForUser(localContentResolver,
                  Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF, ActivityManager.getCurrentUser());
        Log.d(TAG,"Sefton isLocationEnabled mode="+enabled);
        return !(enabled == Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
    }

    /**
     * Checks the share-location restriction for the given user id.
     */
    private boolean isUserLocationRestricted(int id) {
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,
                new UserHandle(id));
    }
  
}
