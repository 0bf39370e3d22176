/*
 * Runs a board-level factory test: it loads an ordered list of test items from an external XML
 * file or a built-in resource, launches each item's activity in turn with the item index as
 * request code, and stores pass or fail per item in a database. Items flagged as background checks
 * (Bluetooth, Wi-Fi, GPS, SD card, SIM) must sit at the end of the list in that order. Their
 * results come from a bitmask read from a bound service plus a direct SIM operator-name check, and
 * failed ones are relaunched for retest. While a run is active the device is kept awake at fixed
 * brightness with the needed radios on. onActivityResult routes every result, and SaveResult plus
 * FactorytestUnInit close the run; a static flag stops a recreated activity from restarting the
 * sequence.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PCBATest extends Activity {	
	private final String TAG="PCBATEST";
	/**
	 * Set by serviceConnection once the service binds; while it is null getBackGroundTestResult
	 * uses 0 as the mask, so every background check counts as failed.
	 */
	private BGWSerivce myService;
	/**
	 * Masked bits from the last background result; nonzero means pass, while mSIMResult is set to
	 * exactly 0 or 1.
	 */
	private int mBTResult;
	private int mWifiResult;
	private int mSIMResult;
	private int mSDCardResult;
	private int mGpsResult;
	IWindowManager mWm;
	PowerManager mPM;
	PowerManager.WakeLock mWakeLock = null;

    AudioManager am;
    /**
     * Item count from Config: item request codes run from 0 to mTestCount-1, and mTestCount itself
     * is the request code of the final result screen.
     */
    private static int mTestCount = 0;
    /**
     * Brightness read before the run and restored on teardown; -1 means it could not be read, and
     * then nothing is restored.
     */
    static int mBrightness;
    TelephonyManager mtm;
    TextView mBt;
    TextView mGps;
    TextView mWifi;

    private static final String sendBroadcastAction = "com.android.External.PCBATEST";
    
	private final int NV_TEST_INF2_I =	7235;
	private final int EVENT_TIMER_OUT = 0;
	private ProgressDialog mProgressDialog;
	private Timer mTimer;
	private MyTimerTask mTimerTask;	
	private Handler mHandler;
	
	private static final String SIM_STATUS_CHECK = "SimStatusCheck";
	
	BGWCheck mcheck;
	
	//wifi bt gps sdcard sim
	private boolean mTestBT = false;
	private boolean mTestWIFI = false;
	private boolean mTestGPS = false;
	private boolean mTestSDCARD = false;
	private boolean mTestSIM = false;
	/**
	 * Starts at 1 and gains one per enabled background item, so mTestCount-mBackCount is the last
	 * foreground index; e.g. 10 items with BT, WIFI and GPS flagged give mBackCount 4, last
	 * foreground index 6 and background indices 7, 8 and 9.
	 */
	private int mBackCount = 1;
	/**
	 * Mask expected when every enabled background check passes: BT 8, WIFI 4, GPS 2, SDCARD 1, SIM
	 * 16; the example above gives 8|4|2 = 14.
	 */
	private int mBGTestOK = 0;
	/**
	 * Last mask from getBackGroundTestResult, compared with mBGTestOK when the last item returns
	 * code 3.
	 */
	private int mBgTestResult = 0;
	/**
	 * Static, so it outlives a recreated activity in the same process; true means no run is
	 * active, so onCreate starts over from item 0. It becomes false once item 0 is launched and
	 * true again when the run ends.
	 */
	private static boolean mFinished=true;
	private int UIT89 = 1;
	/**
	 * Collects the operator names of both SIM slots for the background result screen; it is only
	 * appended to, so each passing SIM check adds two more lines.
	 */
	StringBuilder sb = new StringBuilder();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e(TAG,"onCreate");
		mcheck = new BGWCheck();
		// Must run first: it fills Config and sets the background flags in mcheck that the Get
		// calls below read.
		readFromXml();
		mTestCount = Config.get_count();
		Log.d(TAG,"onCreate TestCount = " + mTestCount);
		
		// isLocationEnabled is true for every mode except sensors-only, so this forces
		// sensors-only mode unless it is already set.
		if(isLocationEnabled())
		{
			setLocationEnabled(true);
		}

		// On a fresh run the overall flag is written as fail and the old result database is
		// deleted, so an interrupted run cannot leave an earlier pass or earlier item results
		// behind.
		if (mFinished) {
			Intent mSendAction = new Intent(sendBroadcastAction);
			mSendAction.putExtra("MSG", "fail");
			mSendAction.putExtra("item", "89");
			mSendAction.putExtra("init", true);
			mSendAction.setAction(sendBroadcastAction);
		    sendBroadcast(mSendAction);
		    Intent mSendAction2 = new Intent();
	        mSendAction2.putExtra("MSG", "fail");
	        mSendAction2.putExtra("MMI", "89");
	        Log.v(TAG,"corla::sendBroadcastAction:saveresult:fail");
	        mSendAction2.setClass(PCBATest.this, WriteMmiFlagActivity.class);
	        startActivity(mSendAction2);
		    File file = getDatabasePath("maintest.db");
	        if(file.exists()) {
	        	file.delete();
	        }
		}
		
		mTestBT = mcheck.GetTestBT();
		mTestWIFI = mcheck.GetTestWIFI();
		mTestGPS = mcheck.GetTestGPS();
		mTestSDCARD = mcheck.GetTestSDCARD();
		mTestSIM = mcheck.GetTestSIM();
		// Each enabled background item adds its bit to the expected mask and one to mBackCount.
		if(mTestBT)
		{
			mBGTestOK = mBGTestOK | 8;
			mBackCount++;
		}
		if(mTestWIFI)
		{
			mBGTestOK = mBGTestOK | 4;
			mBackCount++;
		}
		if(mTestGPS)
		{
			mBGTestOK = mBGTestOK | 2;
			mBackCount++;
		}
		if(mTestSDCARD)
		{
			mBGTestOK =	mBGTestOK | 1;
			mBackCount++;
		}
		if(mTestSIM)
		{
			mBGTestOK =	mBGTestOK | 16;
			mBackCount++;
		}
	
		// Reads the flags just set to choose which radios to switch on, so it has to come after
		// them.
		FactorytestInit();
		
		// SIM is not passed to the service; its check is done in getBackGroundTestResult through
		// TelephonyManager.
		Intent in = new Intent(PCBATest.this,BGWSerivce.class);
		in.putExtra("BT", mTestBT);
		in.putExtra("WIFI", mTestWIFI);
		in.putExtra("GPS", mTestGPS);
		in.putExtra("SDCARD", mTestSDCARD);
		PCBATest.this.bindService(in,serviceConnection, BIND_AUTO_CREATE);

		if (mFinished) {
			Log.d(TAG,"[QZ] start item(0)");
			try {
				// Request code 0 sends this first item's result into the first-item branches of
				// onActivityResult.
				Class itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(0));
				Log.d(TAG,"onCreate classname = " + Config.get_item_classname(0));
		 		Intent in2 = new Intent(this,itemclass);
		 		startActivityForResult(in2,0);
			} catch (ClassNotFoundException e2) {
				e2.printStackTrace();
			}
			mFinished = false;
		} else {
			Log.d(TAG,"[QZ] ignore start");
		}
		
		// Created on the main thread, so the timeout message that MyTimerTask posts from the timer
		// thread is handled here, where dismissing the dialog and starting an activity are
		// allowed.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				Log.i(TAG, "--milo message handler run");
				
				if(msg.what == EVENT_TIMER_OUT)
				{
					Log.i(TAG, "--milo message show result");
					mProgressDialog.dismiss();
					showResultScreen();
				}
			}			
		};
		Selftest.setPCBATest();
	}
	
    @Override
    public void onResume() {		
		super.onResume();
	        Log.d("Combile", "onResume");
	        Config.killRuninProcesses(this);
	    }
    /**
     * Puts the device into test state: window test flag on, brightness saved and then forced to
     * 100, button light off, full wake lock held, airplane mode off, and Bluetooth and Wi-Fi
     * switched on when their items are flagged.
     */
    private void FactorytestInit() {
        mWm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            mWm.setTestFlag(true);
            Log.d(TAG,"set test flag");

        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);

        try{
            mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Log.e(TAG, "brightness : " + mBrightness);
        }catch(Exception e) {
            // -1 marks the reading as failed so that teardown skips the brightness restore.
            mBrightness = -1;

            Log.e(TAG, e.toString());
        }

        mPM.setBacklightBrightness(100);
        mPM.setButtonLight(false);
        // wake lock
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "PCBATest");
        // Released by FactorytestUnInit or onDestroy, whichever runs first; each nulls the field,
        // so it is released once.
        mWakeLock.acquire();
		
		setAirplaneModeOn(false);
		if(mTestBT)
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()){
					Log.d(TAG,"Tobrin===enable BT");
					mBluetoothAdapter.enable();
				}
			}
		}
		if(mTestWIFI)
		{
			int count = 0;
			WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Waits while Wi-Fi is disabling or Bluetooth is turning off, polling every 200 ms;
			// the counter stops the loop after the 11th sleep, so it blocks the calling thread for
			// about 2.2 s at most.
			while ((mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) || (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)) {
				Log.d(TAG,"Tobrin---WIFI_STATE_ENABLE /BT_STATE_TURNING_ON ");
				try
				{
					Thread.currentThread().sleep(200);
				}
				catch (InterruptedException ie)
				{	
					Log.e(TAG, ie.toString());
				}
				count++;
				if (count > 10)
					break;
			}
			try
			{	
				int wifiStatus = mWifiManager.getWifiState();
				// Enabling is requested only from the disabled or enabling state; an enabled or
				// unknown state is left unchanged.
				if ((wifiStatus == WifiManager.WIFI_STATE_DISABLED) || (wifiStatus == WifiManager.WIFI_STATE_ENABLING)){
					Log.d(TAG,"Tobrin===enable WIFI");
					mWifiManager.setWifiEnabled(true);
				}
				
			}
			catch(Exception e)
			{
				Log.e(TAG, e.toString());
			}				
		}
		if(mTestGPS)
		{
		}
    }

    /**
     * Reverses FactorytestInit: releases the wake lock, restores brightness and the test flag,
     * switches off Bluetooth and Wi-Fi only when their items were flagged, turns location off only
     * if it is in sensors-only mode, and unbinds the service.
     */
    private void FactorytestUnInit() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(false);
   		if ( mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
        try { 
        	if (mBrightness != -1)
            mPM.setBacklightBrightness(mBrightness);

            mWm.setTestFlag(false);
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        try{
            mPM.setButtonLight(false);
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
		if(mTestBT)
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()){
					Log.d(TAG,"Tobrin===now disable BT");
					mBluetoothAdapter.disable();
				}
			}
		}
		if(mTestWIFI)
		{
			try
			{	
				WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				int wifiStatus = mWifiManager.getWifiState();
				if (wifiStatus == WifiManager.WIFI_STATE_ENABLED){
					Log.d(TAG,"Tobrin===now disable wifi");
					mWifiManager.setWifiEnabled(false);
				}
				
			}
			catch(Exception e)
			{
				Log.e(TAG, e.toString());
			}	
		}
		if(mTestGPS)
		{
			if(!isLocationEnabled())
			{
				setLocationEnabled(false);
			}
		}
		Log.d(TAG,"FactorytestUnInit serviceConnection="+serviceConnection);
		// The service may be unbound here, in getBackGroundTestResult or in onDestroy; the null
		// check and reset make the unbind happen only once.
		if(serviceConnection!=null){
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}         

	/**
	 * Writes the global airplane setting, then broadcasts the change with a "state" extra so
	 * listeners pick up the new value.
	 */
	public void setAirplaneModeOn(boolean enabling) {
		Log.d(TAG,"[Tobrin] setAirplaneModeOn");
	    // Change the system setting
	    Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
	    		enabling ? 1 : 0);

	    // Post the intent
	    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	    intent.putExtra("state", enabling);
	    sendBroadcast(intent);
	}



    /**
     * Counts the rows getResultTitle returns for "0" and for "2"; the run passes only when both
     * counts are zero. It returns 1 on every path, so each caller here goes on to showAlertDialog.
     */
    private int SaveResult() {
    	Cursor cur = null;
    	Integer no_test_count = 0;
    	Integer error_count = 0;
        // count untested and failed items, then write the overall flag
    	DBAdapter db = new DBAdapter(PCBATest.this,UIT89);
    	db.open();
    	try{
    		cur = db.getResultTitle("0");
    		no_test_count = cur.getCount();
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		cur.close();
    	}
    	try{
    		cur = db.getResultTitle("2");
    		error_count = cur.getCount();
    	} catch (SQLException e) {
    		e.printStackTrace();
    	} finally {
    		cur.close();
    	}
    	db.close();

    	// Both outcomes write the flag through WriteMmiFlagActivity and call Selftest.reset; only
    	// the fail path also sends the PCBATEST broadcast.
    	if(no_test_count+error_count == 0) {
             Log.d(TAG, "error_count: " + error_count +"   no test count: "+no_test_count);
	         Intent mSendAction2 = new Intent();
  	         mSendAction2.putExtra("MSG", "pass");
  	         mSendAction2.putExtra("MMI", "89");
  	         Log.v(TAG,"corla::sendBroadcastAction:saveresult:pass");
  	         mSendAction2.setClass(PCBATest.this, WriteMmiFlagActivity.class);
	         startActivity(mSendAction2);	         
	         Selftest.reset();
	     } else {
	    	 Log.d(TAG, "error_count: " + error_count +"   no test count: "+no_test_count);
		     Intent mSendAction = new Intent(sendBroadcastAction);
		     mSendAction.putExtra("MSG", "fail");
	         mSendAction.putExtra("item", "89");
	         mSendAction.setAction(sendBroadcastAction);
	         sendBroadcast(mSendAction);
	         Intent mSendAction2 = new Intent();
	         mSendAction2.putExtra("MSG", "fail");
	         mSendAction2.putExtra("MMI", "89");
	         Log.v(TAG,"corla::sendBroadcastAction:saveresult:fail");
	         mSendAction2.setClass(PCBATest.this, WriteMmiFlagActivity.class);
	         startActivity(mSendAction2);
	         Selftest.reset();
	     }
	    
        return 1;
	}
    // get background test result
    int getBackGroundTestResult(int requestCode)
    {
    	// Reads the service mask once, then unbinds. Each flagged item's bit is stored as pass or
    	// fail, and the mask is returned with the SIM bit added when SIM passes. requestCode is
    	// only logged.
    	int testresult = 0;
    	int testbgcount = 0;
    	mSDCardResult = 0;
		mGpsResult = 0;
		mWifiResult = 0;
		mBTResult = 0;
		
		if(myService!=null){
				testresult = myService.getTestResult();
				Log.d(TAG,"Tobrin BGW testresult = " + testresult);
		}
		Log.d(TAG,"getBackGroundTestResult serviceConnection="+serviceConnection);
		if(serviceConnection!=null){
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		
    	DBAdapter db = new DBAdapter(PCBATest.this,UIT89);
    	db.open();
    	Log.d(TAG,"Tobrin Config.get_item_classname(requestCode) = " + Config.get_item_classname(requestCode));
		// Results go to indices from mTestCount-mBackCount+1 upward in the fixed order BT, WIFI,
		// GPS, SDCARD, SIM; testbgcount counts only enabled items. E.g. 10 items with WIFI and
		// SDCARD flagged (mBackCount 3) write WIFI to index 8 and SDCARD to index 9.
		if(mTestBT)
		{
			mBTResult = testresult&0x08;

			if(mBTResult!=0)
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),true);
			}
			else
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),false);
			}
			testbgcount++;

		}
		if(mTestWIFI)
		{
			mWifiResult = testresult&0x04;
			
			if(mWifiResult!=0)
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),true);
			}
			else
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),false);
			}
			testbgcount++;
		}
		if(mTestGPS)
		{
			mGpsResult = testresult&0x02;
			if(mGpsResult!=0)
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),true);
			}
			else
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),false);
			}
			testbgcount++;
		}
		if(mTestSDCARD)
		{
			mSDCardResult = testresult&0x01;
			if(mSDCardResult!=0)
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),true);
			}
			else
			{
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),false);
			}
			testbgcount++;
		}
		if(mTestSIM)
		{
			mtm = (TelephonyManager) getSystemService(
					Context.TELEPHONY_SERVICE);
			// SIM fails only when neither slot reports an operator name that is non-null,
			// non-empty and not the text "null"; one good slot is enough to pass.
			if (((mtm.getNetworkOperatorNameGemini(0) == null)
					|| (mtm.getNetworkOperatorNameGemini(0).toString()
					.length() == 0) || (mtm
					.getNetworkOperatorNameGemini(0).equals("null"))) &&
					((mtm.getNetworkOperatorNameGemini(1) == null)
							|| (mtm.getNetworkOperatorNameGemini(1).toString()
							.length() == 0) || (mtm
							.getNetworkOperatorNameGemini(1).equals("null")))) {
				mSIMResult=0;
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),false);			

			} else {
				mSIMResult=1;

				sb.append(mtm.getNetworkOperatorNameGemini(0) + "\n");
				sb.append(mtm.getNetworkOperatorNameGemini(1) + "\n");

				// The SIM bit comes from this check rather than from the service value, so a pass
				// matches bit 16 of mBGTestOK.
				testresult = testresult|0x10;
				db.updateTitle(Config.get_item_classname(mTestCount-mBackCount+1+testbgcount),true);
			}
			testbgcount++;
		}
		db.close();
        Log.d(TAG,"vesko getBackGroundTestResult mBTResult = " 
                                         + mBTResult +", mWifiResult = " +mWifiResult 
                                         + "mGpsResult = " +mGpsResult + "testresult=" + testresult
                                         + "mBGTestOK=" + mBGTestOK + "mSIMResult=" + mSIMResult);
    	return testresult;
    }

    /**
     * Request code is the item index. Result code 1 saves a pass and -1 saves a fail (the saved
     * value is resultCode == 1), 2 retests the same item, 3 comes from the background result
     * screen, and -2 on item 0 ends the run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try{
    		mPM.setButtonLight(false);
    	}catch (Exception e) {
    		Log.e(TAG, e.toString());
    	}
    	
    	Log.d("Tobrin",("vesko mTestCount = "+mTestCount+", requestCode = "+requestCode+", resultCode = "+resultCode+"mBackCount  "+mBackCount));
        // Execution continues into the branches below, but -2 matches none of their result codes,
        // so nothing else runs.
        if(requestCode == 0 && resultCode == -2)
        {	
        	// first item aborted: stop the whole test
        	Log.d("Tobrin ","vesko requestCode=0");
			FactorytestUnInit();
			mFinished = true;
			finish();
        }
     
    	// Foreground items before the last one: retest on 2, otherwise save and launch the next
    	// index.
    	if (requestCode < mTestCount-mBackCount) {
    		if (resultCode == 2) {
    			testItems(requestCode);
    		} else if (resultCode == -1 || resultCode == 1){
    			saveItemTestResult(requestCode,resultCode == 1);
    			testItems(requestCode+1);
    		}
    	}	
    	else if(requestCode == mTestCount-mBackCount)
		{
    		if(resultCode == 2)
    		{
                              testItems(requestCode);
    		}
    		else if(resultCode == -1 || resultCode == 1)
    		{
                    saveItemTestResult(requestCode,resultCode == 1);
				if(mTestCount == 1)
				{
					if (1 == SaveResult()) {
						showAlertDialog();
					} else {
						Intent result_in = new Intent(PCBATest.this,TestResult.class);
						startActivityForResult(result_in,mTestCount);
					}

				}
				else 
				{
					int temp = getBackGroundTestResult(requestCode);
					mBgTestResult = temp;
					// Every background check passed. A list with SIM flagged still runs the last
					// item, which is the SIM item; otherwise the run is saved.
					if(temp == mBGTestOK)
					{

						if(mTestSIM)
						{
							testItems(mTestCount-1);
						}
						else if (1 == SaveResult()) {
							showAlertDialog();
						} else {
							Intent result_in = new Intent(PCBATest.this,TestResult.class);
							startActivityForResult(result_in,mTestCount);
						}
					}
					else
					{
						// A background check failed: show PASS or FAIL per check. Request code
						// requestCode+1 is the first background index, so the screen's code-3
						// return reaches the branch below, or the last-item branch when only one
						// background item exists.
						Intent result_in = new Intent(PCBATest.this,BackGroundTestResult.class);
						Bundle bundle = new Bundle();
						Log.d(TAG,"Tobrin mBTResult = " + mBTResult +", mWifiResult = " +mWifiResult 
								 + "\nmGpsResult = " + mGpsResult + ", Sdcard = " + mSDCardResult + "\n");
						bundle.putString("BTRESULT", (mBTResult!=0?"PASS":"FAIL"));
						bundle.putString("WIFIRESULT", (mWifiResult!=0?"PASS":"FAIL"));
						bundle.putString("GPSRESULT", (mGpsResult!=0?"PASS":"FAIL"));
						bundle.putString("SDCARDRESULT", (mSDCardResult !=0?"PASS":"FAIL"));
						bundle.putString("SIMRESULT", (mSIMResult !=0? sb.toString() : "FAIL"));
						
						result_in.putExtra("BT", mTestBT);
						result_in.putExtra("WIFI",mTestWIFI);
						result_in.putExtra("GPS",mTestGPS);
						result_in.putExtra("SDCARD",mTestSDCARD);
						result_in.putExtra("SIM",mTestSIM);
						
						result_in.putExtras(bundle);
						startActivityForResult(result_in,requestCode+1);
					}
					
				}
    		}
    	}
        else if((requestCode < mTestCount -1)&& (requestCode > mTestCount-mBackCount))
        {
        	if(resultCode == 3)
        	{
                 Log.d("Tobrin","Tobrin resultCode = 3");
				// when backcount > 1, normal item tests start after several background tests
				int testcount = 0;
        		// Walks the enabled flags in fixed order and relaunches the first failed item at
        		// requestCode+testcount; e.g. with BT, WIFI and GPS flagged, BT passed and WIFI
        		// failed, code 3 from request 7 relaunches index 8.
        		if(mTestBT)
        		 {
					if(mBTResult==0)
					{
						testItems(requestCode+testcount);
						return;
					}
					testcount++;
        		 }
				if(mTestWIFI)
				{
					if(mWifiResult == 0)
					{
						testItems(requestCode+testcount);
						return;
					}
					testcount++;
				}
				if(mTestGPS)
				{
					if(mGpsResult == 0)
					{
						testItems(requestCode+testcount);
						return;
					}
					testcount++;
				}

				if(mTestSDCARD)
				{
					if(mSDCardResult == 0)
					{
						testItems(requestCode+testcount);
						return;
					}
					testcount++;
				}
				
				if(mTestSIM)
				{

					if(mSIMResult == 0)
					{
						testItems(requestCode+testcount);
					}
					
				}
        	}
			else if(resultCode == 2)
			{
                        Log.d("Tobrin","Tobrin test again");
						testItems(requestCode);
					
			}
			else if(resultCode == -1 || resultCode == 1)
			{
				saveItemTestResult(requestCode,resultCode == 1);
						int testcount = 0;
						Log.d("Tobrin","vesko ...start next item+mBTResult:"
								+mBTResult+"mWifiResult:"+mWifiResult+"mGpsResult:"
								+mGpsResult+"mSDCardResult:"+mSDCardResult+",mSIMResult="+mSIMResult);
						if(mTestCount-requestCode-1>0)
						{
							// Position of the next background item counted from the first one;
							// e.g. request 7 with mBackCount 4 and mTestCount 10 gives 1, so BT at
							// position 0 is skipped and the search starts at WIFI.
							int baseindex = requestCode-mTestCount+mBackCount;
						// find the next failed background item at or after baseindex
						findFailedItem:
						{
						 if(mTestBT)
						 {
							if(mBTResult==0&&(testcount>=baseindex))
							{
								break findFailedItem;
							}
							testcount++;
						 }
						if(mTestWIFI)
						{
							if(mWifiResult == 0&&(testcount>=baseindex))
							{
								break findFailedItem;
							}
							testcount++;
						}
						if(mTestGPS)
						{
							if(mGpsResult == 0&&(testcount>=baseindex))
							{
								break findFailedItem;
							}
							testcount++;
						}
						if(mTestSDCARD)
						{
							if(mSDCardResult == 0&&(testcount>=baseindex))
							{
								break findFailedItem;
							}
							testcount++;
						}
						// The SIM block does not increase testcount, so when SIM is flagged and no
						// later failure is found, the index below ends at mTestCount-1, the SIM
						// item.
						if(mTestSIM)
						{

							if(mSIMResult == 0&&(testcount>=baseindex))
							{
								break findFailedItem;
							}

							
						}
						}
						Log.d("Tobrin","testItems:testcount:"+ testcount+"mSIMResult:"+mSIMResult);
						}
						else
						{
							if (1 == SaveResult()) {
								 showAlertDialog();
							} else {
								Intent result_in = new Intent(PCBATest.this,TestResult.class);
								startActivityForResult(result_in,mTestCount);
							}
							return;
						}
						// Maps the found position back to an item index. Without SIM, a search
						// that finds nothing leaves testcount equal to the background count; e.g.
						// 7+3 = 10 is not below 10, so the run is saved.
						if((mTestCount-mBackCount+1+testcount) < mTestCount)
						{
							testItems(mTestCount-mBackCount+1+testcount);
						}
						else
						{
							if (1 == SaveResult()) {
								showAlertDialog();
							} else {
								Intent result_in = new Intent(PCBATest.this,TestResult.class);
								startActivityForResult(result_in,mTestCount);
							}
						}
			}
						
		}
        else if(requestCode == mTestCount-1)
        {
        	// From the result screen, code 3 becomes a pass if the last background mask matched,
        	// otherwise a retest of this item.
        	if(resultCode == 3)
    		{
				if(mBgTestResult == mBGTestOK)
					resultCode = 1;
				else
					resultCode = 2;

        	}
			if(resultCode == 2)
			{
				Log.d("Tobrin","Tobrin testagain2");
						testItems(requestCode);
					
			}
			else if(resultCode == -1 || resultCode == 1)
			{
				Log.d("Tobrin","Tobrin start TestResult");
				saveItemTestResult(requestCode,resultCode == 1);
				if (1 == SaveResult()) {
					showAlertDialog();
				} else {
					Intent result_in = new Intent(PCBATest.this,TestResult.class);
					startActivityForResult(result_in,mTestCount);
				}
			}						
		}
        else if(requestCode == mTestCount)
        {
			FactorytestUnInit();
			mFinished = true;
			
			Log.d(TAG,"[QZ] mFinished = true (2)");
			finish();
        }
    }
    // start the test activity of the given item
     void testItems(int item) {
    	 try {
    		 Log.d("Tobrin","here test again than classname is:"+ Config.get_item_classname(item)+"   requestcode = "+item);
		 		// An unknown class name only prints the exception; no activity starts for that
		 		// index.
		 		Class itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(item));
		 		Intent in = new Intent(PCBATest.this,itemclass);
		 		startActivityForResult(in,item);
	 		} catch (ClassNotFoundException e) {
	 			e.printStackTrace();
	 		}
    }

    /**
     * Stores the result under the item's class name taken from Config.
     */
    void saveItemTestResult(int item,boolean result) {
    	DBAdapter db = new DBAdapter(PCBATest.this,UIT89);
    	db.open();
    	if(result) {
    		db.updateTitle(Config.get_item_classname(item),true);
    	} else {
    		db.updateTitle(Config.get_item_classname(item),false);
    	}
    	db.close();
    }
	/**
	 * Reads items by attribute position: index 0 goes to Config and to check.checkTestBGW, index 1
	 * is the class name. An item is kept only if the attribute named testType equals "1" and its
	 * class loads. Config is cleared before the first item.
	 */
	public static boolean readFromExternalXml(String testType, BGWCheck check) {
		 FileInputStream is = null;
		 int itemcount =0;
		 boolean b =false;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser;
			parser = factory.newPullParser();
			is = new FileInputStream(new File("/data/local/tmp/midtest.xml"));
			if (is!=null){
				parser.setInput(is, "utf-8");

				int event = parser.getEventType();
				Config.Clear_testitem();
				
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					
					case XmlPullParser.START_DOCUMENT:
	
						break;
					// This case has no break and falls into the END_TAG break, which does nothing
					// more.
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("testitem")) {
							Class  itemclass =null;
							try {
							 itemclass = Class.forName("com.velrolia.midtest."+parser.getAttributeValue(1));}
							catch (ClassNotFoundException e) {
								Log.e("Midtest_config", " class not found "+parser.getAttributeValue(1));
							}
						    if(("1".equals(parser.getAttributeValue(null,testType)))&&(itemclass!=null)){
								 Config.Set_item(itemcount, parser.getAttributeValue(0),
										parser.getAttributeValue(1));
								 check.checkTestBGW(parser.getAttributeValue(0));
								 Log.i("Midtest_config", " add config item by external "+parser.getAttributeValue(0));
								 itemcount++;
							    }
							}
					case XmlPullParser.END_TAG:
	
						break;
					}
					event = parser.next();
				}
				b = true; 
				}
	
			} catch (XmlPullParserException e) {
				
				b=false;
				Log.e("Midtest_config", " XmlPullParser parse error "
						+ e.getMessage());
	
			} catch (IOException e) {
				
				b=false;
				Log.e("Midtest_config"," external xml file not exist");
		
			} catch (IndexOutOfBoundsException e) {
				
				b=false;
				Log.e("Midtest_config"," external xml file not correct");
	
			}finally{
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		// True only when parsing finished and at least one item was added; an empty or fully
		// filtered file makes the caller use the built-in list.
		return (b&&(itemcount>0));
	}
    /**
     * Falls back to the built-in list, which keeps every testitem without the enable attribute or
     * class check. A parse error keeps the items read so far, and the method returns 0 on every
     * path.
     */
    public int readFromXml() {
    	boolean b;
		b = readFromExternalXml("enable89", mcheck);
		if(!b)
		{
			Resources r = getResources();
			Log.e("Tobrin", "readFromXml");

			XmlResourceParser xrp = r.getXml(R.xml.maintest);
			int count = 0;

			Config.Clear_testitem();
			try {
				while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
					if (xrp.getEventType() == XmlResourceParser.START_TAG) {
	
						if (xrp.getName().equals("testitem")) {
							Config.Set_item(count, xrp.getAttributeValue(0),
								xrp.getAttributeValue(1));
							// check whether it is a background test
							mcheck.checkTestBGW(xrp.getAttributeValue(0));
							count++;
						}
					} else if (xrp.getEventType() == XmlResourceParser.END_TAG){
	
					} else if (xrp.getEventType() == XmlResourceParser.TEXT) {
	
					}
					xrp.next();
				}
				Log.d(TAG,"read from xml item count = " + count);
	
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				// any other failure while reading the built-in list is ignored
			}
			xrp.close();
		}
		return 0;
	}

    /**
     * Repeats the wake lock, test flag, brightness and unbind steps of FactorytestUnInit without
     * touching radios or location, then resets Selftest.
     */
    @Override
    protected void onDestroy() {
    	Log.d(TAG,"this is Destory mWakeLock="+mWakeLock);
    	if ( mWakeLock != null) {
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

        // restore brightness
        try{
        	if (mBrightness != -1)
			mPM.setBacklightBrightness(mBrightness);
            mPM.setButtonLight(false);
        }catch(Exception e){
        	Log.e(TAG, e.toString());
        }
		Log.d(TAG,"onDestroy serviceConnection="+serviceConnection);
		if(serviceConnection!=null){
			unbindService(serviceConnection);
			serviceConnection = null;
		}
        
        super.onDestroy();
        Selftest.reset();
    }

    /**
     * Both output streams are drained on their own threads so the child cannot block on a full
     * pipe while waitFor waits; any exception is only printed.
     */
    private void send_command(String s) {
        Log.d(TAG,"send_command()");
        Process proc;
        try {
			proc = Runtime.getRuntime().exec(s);
		       Log.d(TAG,"send command is:" + s);
		
		       StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(),"Error");
		       StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(),"Output");		
		
		       errorGobbler.start();
		       outputGobbler.start();
		
		       proc.waitFor();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Listed keys are consumed by returning true without dispatching, so back, home, volume and
     * similar keys do nothing during a run; other keys get the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean hold = true;
        
        switch(event.getKeyCode()) {
            // disable some key     
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:	
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BACK:
            	hold = true;
            	break;
            default:
            	hold = super.dispatchKeyEvent(event);
            	break;
        }
        return hold;
    }
    /**
     * Request code mTestCount sends the result screen's return to the final branch of
     * onActivityResult.
     */
    public void showResultScreen(){
    	Log.i(TAG, "--milo show result");
        Intent result_in = new Intent(PCBATest.this,TestResult.class);
        startActivityForResult(result_in,mTestCount);
    }
    
    /**
     * Does nothing while mTimer is null; otherwise it cancels any pending task, so only one
     * timeout is ever queued, and fires it after 1000 ms.
     */
    public void startWaitForSecond(){
    	if(mTimer != null){
    		if (mTimerTask !=null) {
    			mTimerTask.cancel();
    		}
       		mTimerTask = new MyTimerTask();   		
        	mTimer.schedule(mTimerTask,1000);    		
    	}
    }
    
    
    /**
     * Reads one stream line by line until it ends, logging at error level for type "Error" and at
     * debug level otherwise.
     */
    class StreamGobbler extends Thread {
    	InputStream is;
    	String type;
    	StreamGobbler(InputStream is, String type) {
    		this.is = is;
    		this.type = type;
    	}
    	public void run() {
    		try {
    			InputStreamReader isr = new InputStreamReader(is);
    			BufferedReader br = new BufferedReader(isr);
    			while (true) {   				
    				String line = br.readLine();
    				if (line == null)
    					break;
    				if (type.equals("Error")){
    					Log.e(TAG,line);
    				} else {
    					Log.d(TAG,line); 
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
	/**
	 * Not cancelable, so only OK closes it, and that opens the result screen.
	 */
	public void showAlertDialog() {
		new AlertDialog.Builder(this)
						.setTitle(R.string.alertdialog_title)
						.setMessage(R.string.alertdialog_message)

						.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showResultScreen();									
								}

								 
							}).setCancelable(false).show();
	}

	/**
	 * The only place that sets myService; the Binder cast expects BGWSerivce's own binder class.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() { 	
		   public void onServiceDisconnected(ComponentName name) { 
				    // 当被意外关闭时，客户将接收到回调 
					myService = null;
				    Log.d(TAG,"Tobrin onServiceDisconnected"); 
				  } 

				   public void onServiceConnected(ComponentName name, IBinder service) { 
				    // 当绑定到service时的回调   
					Log.d("Tobrin","Tobrin onServiceConnected");
					myService = ((BGWSerivce.MyBinder) service).getService();
					} 
	}; 
	
	/**
	 * Runs on the timer thread, so it only posts EVENT_TIMER_OUT and leaves the UI work to
	 * mHandler.
	 */
	class MyTimerTask extends TimerTask {
		public void run(){
			Log.i(TAG, "--milo timer task");
			Message msg = mHandler.obtainMessage(EVENT_TIMER_OUT);
			msg.sendToTarget();
		}
	}
	/**
	 * Returns false without writing when the current user has DISALLOW_SHARE_LOCATION; otherwise
	 * true selects sensors-only mode and false turns location off.
	 */
	private boolean setLocationEnabled(boolean enabled) {
	    int currentUserId = ActivityManager.getCurrentUser();
	    if (isUserLocationRestricted(currentUserId)) {
	        return false;
	    }
	    Log.d(TAG,"PCBATest.java dariel setLocationEnabled enabled="+enabled);
	    return Settings.Secure.putIntForUser(getContentResolver(), Settings.Secure.LOCATION_MODE,
	        enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY
	        : Settings.Secure.LOCATION_MODE_OFF, currentUserId);
	}	
	
	// true unless the location mode is already sensors-only
	public boolean isLocationEnabled() {
	    ContentResolver resolver = getContentResolver();
	    // A missing setting reads as OFF, which counts as enabled here.
	    int mode = Settings.Secure.getIntForUser(resolver,
	            Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF,
	            ActivityManager.getCurrentUser());
	    Log.d(TAG,"PCBATest.java dariel isLocationEnabled mode="+mode);        
	    return (mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
	}

	private boolean isUserLocationRestricted(int userId) {
	    UserManager um = (UserManager) this.getSystemService(Context.USER_SERVICE);
	    return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,
	        new UserHandle(userId));
	}	
	
}
