/*
 * Runs a factory test as a chain of child activities, using each item's index as its request code,
 * while a bound background service checks Bluetooth, WiFi, GPS and SD card on its own. onCreate
 * loads the item list into Config and the background flags into BGWCheck, builds the expected pass
 * bitmask, prepares the device (test flag, full brightness, wake lock, airplane mode off, WiFi
 * on), binds the service and launches item 0. onActivityResult then retries items, records each
 * result in DBAdapter under the item's class name, merges in the service's bitmask and sends the
 * user back to failed background items. When no items are left it calls SaveResult, shows an alert
 * and opens TestResult, and that screen's return undoes the setup and finishes. The static
 * mFinished flag stops a recreated instance from restarting a sequence that is already running.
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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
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
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class Midtest extends Activity {
    private final String TAG = "MIDTEST";
    PowerManager.WakeLock mWakeLock = null;
    PowerManager mPM;
    /**
     * Screen brightness saved by FactorytestInit and restored by FactorytestUnInit and onDestroy;
     * -1 means it could not be read, and then the restore is skipped.
     */
    static int mBrightness;
    IWindowManager mWm;
    AudioManager am;
    BGWCheck mcheck;
    private Handler mHandler;
    private ProgressDialog mProgressDialog;
    private final int NV_TEST_INF2_I=7235;
    private int mGpsResult;
    private int mSDCardResult;
    private int mWifiResult;
    private int mBTResult;
    private Timer mTimer;
    private MyTimerTask mTimerTask;
    private final int EVENT_TIMER_OUT=0;
    TextView mWifi;
    TextView mGps;
    TextView mBt;
    
    private boolean mTestBT=false;
    private boolean mTestWIFI=false;
    private boolean mTestGPS=false;
    private boolean mTestSDCARD=false;
    /**
     * Expected background bitmask, with 8 for Bluetooth, 4 for WiFi, 2 for GPS and 1 for SD card,
     * set for each item the config enables. Only an exact match with the service's result counts
     * as a full pass; for example, Bluetooth plus SD card gives 0x9.
     */
    private int mBGTestOK=0;
    private BGWSerivce myService;
    /**
     * Item count from Config. Request codes 0 to mTestCount-1 address the items, and mTestCount
     * itself is used for the TestResult screen, whose return ends the run.
     */
    private static int mTestCount=0;
    private boolean mLastTest=false;
    /**
     * Starts at 1 and grows by one per enabled background item. onActivityResult treats code
     * mTestCount-mBackCount as the last foreground item and the next mBackCount-1 codes as the
     * background items, in the order Bluetooth, WiFi, GPS, SD card. For example, with 10 items and
     * Bluetooth and WiFi enabled, mBackCount is 3, code 7 is the last foreground item, and codes 8
     * and 9 are the background ones.
     */
    private int mBackCount=1;
    private int UIT87=2;
    private static final String sendBroadcastAction2 = "com.android.External.MMI87_TEST";
    public static String mFlag="";
    /**
     * Static, so it outlives this instance. It is true while no sequence runs, false once item 0
     * has been launched, and true again after teardown.
     */
    private static boolean mFinished=true;
    /**
     * Last bitmask returned by the service. The last-item branch compares it with mBGTestOK when
     * result code 3 arrives.
     */
    private int mBgTestResult=0;
    /**
     * Set to null after each unbind, so the three unbind sites (getBackGroundTestResult,
     * FactorytestUnInit, onDestroy) unbind at most once between them.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            myService=null;
            Log.d(TAG,"Orrin onServiceDisconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Orrin", "Orrin onServiceConnected");
            // Binding is asynchronous. Until this callback runs, myService is null and
            // getBackGroundTestResult reads a bitmask of 0.
            myService = ((BGWSerivce.MyBinder)service).getService();
        }
    };
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // mcheck must exist before readFromXml, because the XML parse calls checkTestBGW for each
        // item name.
        mcheck = new BGWCheck();
        readFromXml();
        // Read after readFromXml, which fills Config.
        mTestCount=Config.get_count();
        Log.d(TAG,"onCreate TestCount = "+mTestCount);
        // Only for a fresh run: it broadcasts a fail with the init flag, writes a fail flag
        // through WriteMmiFlagActivity and deletes midtest.db. The stored outcome stays fail until
        // SaveResult finds a run with no untested or failed rows.
        if(mFinished)
        {
            Intent mSendAction= new Intent(sendBroadcastAction2);
            mSendAction.putExtra("MSG", "fail");
	        mSendAction.putExtra("item", "87");
	        mSendAction.putExtra("init", true);
            Log.v(TAG, "ronan::" + "sendBroadcastAction2:oncreate");
            mSendAction.setAction(sendBroadcastAction2);
	        sendBroadcast(mSendAction);
        
            Intent mSendAction2= new Intent();
            mSendAction2.putExtra("MSG", "fail");
            mSendAction2.putExtra("MMI", "87");
            Log.v(TAG, "ronan::" + "sendBroadcastAction:saveresult:fail");
            mSendAction2.setClass(this, WriteMmiFlagActivity.class);
            startActivity(mSendAction2); 
            

            File file= getDatabasePath("midtest.db");
            if(file.exists())
            {
            file.delete();
            }
        }
       
        // The flags are valid only after readFromXml has fed every item name to mcheck.
        mTestBT=mcheck.GetTestBT();
        mTestWIFI=mcheck.GetTestWIFI();
        mTestGPS=mcheck.GetTestGPS();
        mTestSDCARD=mcheck.GetTestSDCARD();
        // Each enabled item sets its bit and adds one slot to mBackCount; for example, Bluetooth
        // and GPS give mBGTestOK 0xA and mBackCount 3.
        if(mTestBT)
        {
            mBGTestOK=mBGTestOK|(0x8);
            mBackCount++;
        }
        if(mTestWIFI)
        {
            mBGTestOK=mBGTestOK|(0x4);
            mBackCount++;
        }
        if(mTestGPS)
        {
            mBGTestOK=mBGTestOK|(0x2);
            mBackCount++;
        }
        if(mTestSDCARD)
        {
            mBGTestOK=mBGTestOK|(0x1);
            mBackCount++;
        }
        // isLocationEnabled returns true for every mode except 1, so this writes mode 1 whenever
        // the current mode is anything else.
        if(isLocationEnabled())
        {
        setLocationEnabled(true);
        }  
        // FactorytestInit reads mTestWIFI, so it must run after the flag reads above.
        FactorytestInit();
        Intent in = new Intent(this, BGWSerivce.class);
        in.putExtra("BT", mTestBT);
        in.putExtra("WIFI", mTestWIFI);
        in.putExtra("GPS", mTestGPS);
        in.putExtra("SDCARD", mTestSDCARD);
        // The four flags go to the service as extras. BIND_AUTO_CREATE starts the service if it is
        // not running, and the connection arrives later in serviceConnection.
        bindService(in, serviceConnection, BIND_AUTO_CREATE);
        // Item 0 is started with request code 0 only when no sequence is running; a recreated
        // instance only logs here.
        if(mFinished)
        {
            Log.d("MIDTEST", "[QZ] start item(0)");
            try {
                // Item classes are resolved by name inside this package. A missing class is only
                // logged, and no child activity is started.
                Class<?> itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(0));
                in = new Intent(this, itemclass);
                startActivityForResult(in, 0);
            } catch (ClassNotFoundException e2) {
                e2.printStackTrace();
            }
            mFinished = false;
        }
        else
        {
            Log.d(TAG,"[QZ] ignore start");
        }
        
        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // MyTimerTask's message is handled there and can touch the dialog and start activities.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                Log.i("MIDTEST", "--milo message handler run");
                if (msg.what == EVENT_TIMER_OUT) {
                    Log.i("MIDTEST", "--milo message show result");
                    mProgressDialog.dismiss();
                    showResultScreen();
                }
            }
        };

        Selftest.setMidTest();
    }
    
    /**
     * Puts the device into test mode. FactorytestUnInit and onDestroy undo these steps, except
     * airplane mode.
     */
    private void FactorytestInit() {
        // Gets the hidden window manager binder from ServiceManager. setTestFlag can throw
        // SecurityException or RemoteException; both are only logged.
        mWm = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            mWm.setTestFlag(true);
            Log.d(TAG, "set test flag");
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        try {
            // If the read throws, mBrightness becomes -1 so that the later restore is skipped.
            mBrightness = Settings.System.getInt (getContentResolver (), Settings.System.SCREEN_BRIGHTNESS);
            Log.e(TAG, "brightness : " + mBrightness);
        }catch (Exception e) {
            mBrightness = -1;
            Log.e(TAG, e.toString());
        }
        mPM.setBacklightBrightness (100);
        mPM.setButtonLight (false);

        // A full wake lock keeps the screen on and bright during the run. It is held until
        // FactorytestUnInit or onDestroy releases it.
        mWakeLock = mPM.newWakeLock (
            PowerManager.FULL_WAKE_LOCK 
            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Midtest");
        mWakeLock.acquire();

        setAirplaneModeOn(false);

        Log.d(TAG, " FactorytestInit  mTestBT:"+mTestBT+"mTestWIFI:"+mTestWIFI+"mTestGPS:"+mTestGPS);
        if (mTestWIFI) {
            try {
                WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                int wifiState = mWifiManager.getWifiState();
                // WiFi is switched on only if it is disabled or enabling; any other state is left
                // alone.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                    Log.d(TAG, "Orrin===enable WIFI");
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
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn (false);

        // Releasing and nulling the lock here means onDestroy will not release it a second time.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        try {
            // Restores brightness only when a valid value was saved. Because this call shares a
            // try with setTestFlag, an exception from it skips clearing the test flag.
            if (mBrightness != -1)
            mPM.setBacklightBrightness (mBrightness);
            mWm.setTestFlag(false);
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        try {
            mPM.setButtonLight (false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Turns WiFi off only if it was under test and is now fully enabled, whatever its state
        // was before the run.
        if (mTestWIFI) {
            try {
                WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    Log.d(TAG, "Orrin===now disable wifi");
                    mWifiManager.setWifiEnabled(false);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if(mTestGPS)
        {
            // isLocationEnabled is false only when the mode is 1, so this writes 0 in exactly that
            // case.
            if(!isLocationEnabled())
            {
                setLocationEnabled(false);
            }
        }
        Log.d(TAG, "FactorytestUnInit serviceConnection="+serviceConnection);
        if(serviceConnection!=null)
        {
        unbindService(serviceConnection);
        serviceConnection=null;
        }
        
    
    }

    /**
     * Writes AIRPLANE_MODE_ON to the global settings, then broadcasts ACTION_AIRPLANE_MODE_CHANGED
     * with the new state. Writing global settings needs a system-level permission.
     */
    public void setAirplaneModeOn(boolean enabling) {
        Log.d(TAG, "[Orrin] setAirplaneModeOn");
        // Change the system setting
        Settings.Global.putInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, enabling ? 1 : 0);
        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
    }
    
    /**
     * Counts database rows with status "0" as untested and rows with status "2" as errors. If both
     * counts are zero it writes a pass flag; otherwise it broadcasts a fail and writes a fail
     * flag. It returns 1 on every path, so each caller goes on to showAlertDialog.
     */
    private int SaveResult() {
        Cursor cur = null;
        Integer notest_count = 0;
        Integer err_count = 0;
        DBAdapter db = new DBAdapter(this, UIT87);
        db.open();
        try {
            cur = db.getResultTitle("0");            
            notest_count = cur.getCount();
            Log.v(TAG, "ronan::" + "midtest:notest_count==" + notest_count);
        } catch (SQLException e) {
             e.printStackTrace();
        } finally {
             cur.close();
        }
            
        try {
            cur = db.getResultTitle("2");            
            err_count = cur.getCount();
            Log.v(TAG, "ronan::" + "midtest:err_count==" + err_count);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            cur.close();
        }

        db.close();
        // For example, 0 untested rows and 1 error give a sum of 1, which takes the fail branch.
        if ((notest_count + err_count) == 0) {
            Log.d(TAG, "error_count: " + err_count + "   no test count: " + notest_count);
            Intent mSendAction2= new Intent();
            mSendAction2.putExtra("MSG", "pass");
            mSendAction2.putExtra("MMI", "87");
            Log.v(TAG, "ronan::" + "sendBroadcastAction:saveresult:pass");
            mSendAction2.setClass(this, WriteMmiFlagActivity.class);
            startActivity(mSendAction2);
            Selftest.reset();
        } else {
            Log.d(TAG, "error_count: " + err_count + "   no test count: " + notest_count);
            Intent mSendAction= new Intent(sendBroadcastAction2);
            mSendAction.putExtra("MSG", "fail");
	        mSendAction.putExtra("item", "87");
            Log.v(TAG, "ronan::" + "sendBroadcastAction2:saveresult:fail");
            mSendAction.setAction(sendBroadcastAction2);
            sendBroadcast(mSendAction);
            Intent mSendAction2= new Intent();
            mSendAction2.putExtra("MSG", "fail");
            mSendAction2.putExtra("MMI", "87");
            Log.v(TAG, "ronan::" + "sendBroadcastAction:saveresult:fail");
            mSendAction2.setClass(this, WriteMmiFlagActivity.class);
            startActivity(mSendAction2);
            Selftest.reset();
        }
        return 1;
    }

/**
 * Reads the service's bitmask, unbinds the service, and stores pass or fail for each enabled
 * background item under the titles Bluetooth, Wifi, Gps and TCard. It also keeps each item's
 * masked bit in a field; onActivityResult later uses those fields to decide which background items
 * to revisit. requestCode is used only for logging.
 */
int getBackGroundTestResult(int requestCode)
{
    int testresult = 0;   
    // All four are cleared first, so a disabled item stays 0 and counts as not passed in later
    // scans.
    mSDCardResult=0;
    mGpsResult=0;
    mWifiResult=0;
    mBTResult=0;
    if(myService!=null){
    testresult=myService.getTestResult();
    Log.d(TAG,"Orrin BGW testresult = "+testresult);
    }  
    Log.d(TAG, "getBackGroundTestResult serviceConnection="+serviceConnection);
    // The service is released as soon as its result has been read; the later unbind sites then
    // find the field null and skip.
    if(serviceConnection!=null)
    {
    unbindService(serviceConnection);
    serviceConnection=null;
    }
    DBAdapter db=new DBAdapter(this,UIT87);
    db.open();
    Log.d("Orrin","Orrin Config.get_item_classname(requestCode) = "+Config.get_item_classname(requestCode));
    if(mTestBT)
    {
        // For example, a testresult of 10 (binary 1010) gives Bluetooth 8 (pass), WiFi 0 (fail),
        // GPS 2 (pass) and SD card 0 (fail).
        mBTResult=testresult&8;
        if(mBTResult!=0)
        {
        db.updateTitle("Bluetooth", true);
        }else
        {
        db.updateTitle("Bluetooth",false);
        }
    }
    if(mTestWIFI)
    {
        mWifiResult=testresult&4;
        if(mWifiResult!=0)
        {
        db.updateTitle("Wifi", true);
        }else
        {
        db.updateTitle("Wifi",false);
        }
    }
    if(mTestGPS)
    {
        mGpsResult=testresult&2;
        if(mGpsResult!=0)
        {
        db.updateTitle("Gps", true);
        }else
        {
        db.updateTitle("Gps",false);
        }
    }
    if(mTestSDCARD)
    {
        mSDCardResult=testresult&1;
        if(mSDCardResult!=0)
        {
        db.updateTitle("TCard", true);
        }else
        {
        db.updateTitle("TCard",false); 
        }
    }
    db.close();
    Log.d(TAG, "Orrin mBTResult = "+mBTResult+", mWifiResult = "+mWifiResult+"mGpsResult = "+mGpsResult+"testresult="+testresult+"mBGTestOK="+mBGTestOK);
    return testresult;
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Number of enabled background items that passed and were skipped while looking for the
        // first failed one.
        int testcount=0;
        try {
            mPM.setButtonLight (false);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }     
        Log.d("Orrin", "Orrin mTestCount = "+mTestCount+", requestCode = "+requestCode+", resultCode = "+resultCode+"mBackCount  "+mBackCount);  
        // Aborting from item 0 tears down immediately, without saving.
        if(requestCode==0&&resultCode==-2)
        {
            FactorytestUnInit();
            mFinished = true;
            finish();
        }else if (requestCode < mTestCount-mBackCount) {
            if (resultCode == 2) {
                testItems(requestCode);
            } else if (resultCode == -1 || resultCode == 1) {
                if (resultCode == -1) {
                    saveItemTestResult(requestCode, false);
                } else if (resultCode == 1) {
                    saveItemTestResult(requestCode, true);
                }
                testItems(requestCode + 1);
            }
        } else if (requestCode == mTestCount-mBackCount) {
            if (resultCode == 2) {
                testItems(requestCode);
            } else if (resultCode == -1 || resultCode == 1) {
                    saveItemTestResult(requestCode, resultCode == 1);

                    // With a single item there is no background slot, so the result is saved
                    // without asking the service.
                    if(mTestCount==1){
                        if (1 == SaveResult()) {
                            showAlertDialog();
                        }else{
                        Intent result_in = new Intent(this, TestResult.class);
                        startActivityForResult(result_in, mTestCount);
                        }
                    }else
                    {  
                        int temp=getBackGroundTestResult(requestCode);
                        this.mBgTestResult=temp;
                        // Anything other than an exact match opens BackGroundTestResult. For
                        // example, an expected 0xC with a result of 0x4 shows Bluetooth FAIL and
                        // WiFi PASS.
                        if(temp==mBGTestOK)
                        {
                            if (1 == SaveResult()) {
                                showAlertDialog();
                            }else{
                            Intent result_in = new Intent(this, TestResult.class);
                            startActivityForResult(result_in, mTestCount);
                            }
                        }else
                        {
                            Intent result_in = new Intent(this, BackGroundTestResult.class);
                            Bundle bundle=new Bundle();
                            Log.d(TAG,"Orrin mBTResult = "+mBTResult+", mWifiResult = "+mWifiResult+"\n"+"mGpsResult = "+mGpsResult+", Sdcard = "+mSDCardResult+"\n");
                            bundle.putString("BTRESULT", (mBTResult!=0)?"PASS":"FAIL");
                            bundle.putString("WIFIRESULT", (mWifiResult!=0)?"PASS":"FAIL");
                            bundle.putString("GPSRESULT", (mGpsResult!=0)?"PASS":"FAIL");
                            bundle.putString("SDCARDRESULT", (mSDCardResult!=0)?"PASS":"FAIL");
                            result_in.putExtra("BT", mTestBT);
                            result_in.putExtra("WIFI", mTestWIFI);
                            result_in.putExtra("GPS", mTestGPS);
                            result_in.putExtra("SDCARD", mTestSDCARD);
                            result_in.putExtras(bundle);
                            // requestCode+1 is the first background slot, so the return from this
                            // screen lands in the background-range branch below.
                            startActivityForResult(result_in, requestCode+1);
                        }
                        
                    }
            }
        } else if (requestCode <= mTestCount - 1
                && requestCode > mTestCount - mBackCount) {
                // Code 3 walks Bluetooth, WiFi, GPS and SD card in that order, counting enabled
                // items that passed, and launches the first enabled one that failed at
                // requestCode+testcount. For example, from slot 8 with Bluetooth passed and WiFi
                // failed, testcount is 1 and item 9 starts.
                if(resultCode==3)
                {
                    Log.d("Orrin", "Orrin resultCode = 3");
            if (mTestBT) {
                if (mBTResult == 0) {
                    testItems(requestCode+testcount);
                    return;
                } else {
                    testcount++;
                }
            }
            if (mTestWIFI) {
                if (mWifiResult == 0) {
                    testItems(requestCode+testcount);
                    return;
                } else {
                    testcount++;
                }
            }
            if (mTestGPS) {
                if (mGpsResult == 0) {
                    testItems(requestCode+testcount);
                    return;
                } else {
                    testcount++;
                }
            }
            if (mTestSDCARD) {
                if (mSDCardResult == 0) {
                    testItems(requestCode+testcount);
                    return;
                } else {
                    testcount++;
                }
            }
                }else
        {
            if (resultCode == 2) {
                Log.d("Orrin", "Orrin test again");
                testItems(requestCode);
            } else if (resultCode == -1 || resultCode == 1) {
                if (resultCode == -1) {
                    saveItemTestResult(requestCode, false);
                } else if (resultCode == 1) {
                    saveItemTestResult(requestCode, true);
                }
                // After a background item has been retried or recorded, look for the next failed
                // background item after this one.
                int pos = 0;
                Log.d("Orrin","berwick ...start next item+mBTResult:"+mBTResult+"mWifiResult:"+mWifiResult+"mGpsResult:"+mGpsResult+"mSDCardResult:"+mSDCardResult);                   
                // True while at least one slot follows this request code.
                if(mTestCount - requestCode - 1 >0)
                {  
                // Index of the next background item; the current one has index pos-1. For example,
                // with mTestCount 10 and mBackCount 3, request code 8 gives pos 1.
                pos = requestCode - mTestCount + mBackCount;
                testcount=0;
                // Find the next failed background item at or after pos
                findNext:
                {
                    if(mTestBT)
                    {
                        if((mBTResult==0)&&(testcount>=pos))
                        {
                            break findNext;
                        }
                        testcount++;
                    }
                    if(mTestWIFI)
                    {
                        if((mWifiResult==0)&&(testcount>=pos))
                        {
                            break findNext;
                        }
                        testcount++;
                    }
                    if(mTestGPS)
                    {
                        if((mGpsResult==0)&&(testcount>=pos))
                        {
                            break findNext;
                        }
                        testcount++;
                    }
                    // SD card is the last item in the order, so there is no break: a pass sets
                    // mLastTest, and a fail leaves testcount pointing at the SD card slot.
                    if(mTestSDCARD)
                    {
                        if((mSDCardResult!=0))
                        {
                            mLastTest=true; 
                        }
                    }
                }
                Log.d("Orrin","testItems:testcount"+testcount);
                // With no failed item found, testcount runs past the last slot. For example,
                // 10-3+1+2 = 10 is not below 10, so saving starts instead.
                if(mTestCount-mBackCount+1+testcount>=mTestCount)
                {
                mLastTest=true;
                }
                    if(!mLastTest)
                    {
                     testItems(mTestCount-mBackCount+1+testcount);
                    }else
                    {
                        if (1 == SaveResult()) {
                            showAlertDialog();
                        }else{
                        Intent result_in = new Intent(this, TestResult.class);
                        startActivityForResult(result_in, mTestCount);
                        }
                    }
                }else
                {
                    if (1 == SaveResult()) {
                        showAlertDialog();
                    }else{
                        Intent result_in = new Intent(this, TestResult.class);
                        startActivityForResult(result_in, mTestCount);
                    }
                }
            }
        }
        } else if (requestCode == mTestCount - 1) {
            if(resultCode==3){
                if(mBgTestResult==mBGTestOK)
                {
                    resultCode=1;
                }else
                {
                    resultCode=2;
                }
            }
            if (resultCode == 2) {
                Log.d("Orrin", "Orrin testagain2");
                testItems(requestCode);
            } else if ((resultCode == -1) || (resultCode == 1)){
                Log.d("Orrin", "Orrin start TestResult");
                saveItemTestResult(requestCode, resultCode==1);
                if (1 == SaveResult()) {
                    showAlertDialog();
                }else
                {
                    Intent result_in = new Intent(this, TestResult.class);
                    startActivityForResult(result_in, mTestCount);
                }
            }else if (resultCode == 3) {  
                testItems(requestCode);
            }
        } else if(requestCode == mTestCount){
            FactorytestUnInit();
            mFinished = true;
            finish();
        }
    }
    
    /**
     * Launches the item at the given index, using that index as the request code, so
     * onActivityResult can find its position.
     */
    void testItems(int item) {
        Intent in;
        try {
            Log.d("Orrin","here test again than classname is:"+Config.get_item_classname(item)+"   requestcode = "+item);
            Class<?> itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(item));
            in = new Intent(this, itemclass);
            startActivityForResult(in, item);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The result row is keyed by the item's class name from Config, so titles must match those
     * names.
     */
    void saveItemTestResult(int item, boolean result) {
        DBAdapter db=new DBAdapter(this,UIT87);
        db.open();
        if (result)
        {
            db.updateTitle(Config.get_item_classname(item), true);
           
        }
        else
            db.updateTitle(Config.get_item_classname(item), false);
        db.close();
    }

/**
 * Tries the external XML under the key "enable87" first and falls back to the bundled midtest
 * resource only if that read returns false. It returns 0 on every path.
 */
public int readFromXml()
    {
        if(!PCBATest.readFromExternalXml("enable87", mcheck))
        {
            Resources r = this.getResources();
            Log.v("","tovrinname:"+android.os.Build.LCT_HARDWARE_PLATFORM);
            XmlResourceParser xrp =r.getXml(R.xml.midtest);
            
            int count =0;
            // The fallback rebuilds the item list from scratch.
            Config.Clear_testitem();
            try {
                // Each pass handles the current event and then calls next, until the end of the
                // document.
                while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlResourceParser.START_TAG) {

                        // Only <testitem> nodes are read, battery_test is skipped
                        if (xrp.getName().equals("testitem")) {

                            // Attributes are read by position, so each testitem must list the
                            // class name first. battery_test is neither stored nor counted, which
                            // shifts the indices of later items down by one.
                            if (!xrp.getAttributeValue(0).equals("battery_test")) {
                                Config.Set_item(count, xrp.getAttributeValue(0),xrp.getAttributeValue(1));
                                // Lets mcheck mark this item as a background item, which is where
                                // the GetTest flags read in onCreate come from.
                                mcheck.checkTestBGW(xrp.getAttributeValue(0));
                                count++;
                            }
                        }

                    } else if (xrp.getEventType() == XmlResourceParser.END_TAG) {
                        
                    } else if (xrp.getEventType() == XmlResourceParser.TEXT) {
              
                    }
                    xrp.next();
                }
                Log.d(TAG, "read from xml item count = "+count);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // Any other parse failure is ignored
            } finally {
                xrp.close();
            }
        }
        return 0;
    }  

    /**
     * Repeats the restore steps. After FactorytestUnInit has run, the null wake lock and the null
     * connection make those two steps do nothing.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "this is Destory mWakeLock="+mWakeLock);
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        try {
            // mWm is assigned in FactorytestInit, which onCreate always calls.
            mWm.setTestFlag(false);
        } catch (SecurityException e) {
            Log.e(TAG, "unexpected security exception");
        } catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        try {
            if (mBrightness != -1)
            mPM.setBacklightBrightness (mBrightness);
            mPM.setButtonLight (false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.d(TAG, "onDestroy serviceConnection="+serviceConnection);
        if(serviceConnection!=null)
        {
        unbindService(serviceConnection);
        serviceConnection=null;
        }
        super.onDestroy();
        // Clears the self-test registration and the shared mFlag string.
        Selftest.reset();
        mFlag = "";
    }
    /**
     * Runtime.exec(String) splits the command on whitespace and starts it without a shell. Both
     * output streams are drained on their own threads so the child cannot block on a full pipe
     * while waitFor waits. Any exception is only printed.
     */
    private void send_command(String command) {

    Log.d(TAG, "send_command()");
    try {
        Process proc = Runtime.getRuntime().exec(command);
        Log.d(TAG, "send command is:" + command);

        StreamGobbler errorGobbler = new StreamGobbler(proc  
                .getErrorStream(), "Error");  
        StreamGobbler outputGobbler = new StreamGobbler(proc  
                .getInputStream(), "Output");  

        errorGobbler.start();  
        outputGobbler.start();

        proc.waitFor();

    } catch (Exception e) {
        e.printStackTrace();
    }
    }
    /**
     * Reads one process stream line by line until end of stream, logging error-stream lines at
     * error level and output lines at debug level.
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
					if (line == null) break;
					if (type.equals("Error")) {
						Log.e(TAG, line);
					} else {  
						Log.d(TAG, line);
					}
				}
                  
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
        }  
    }

    /**
     * Returns true for the listed keys without passing them on, so navigation, call, volume,
     * power, camera and menu keys do nothing here. All other keys go through the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consume = false;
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
        case KeyEvent.KEYCODE_POWER:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_FOCUS:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
               consume = true;
            break;
        default:
            consume = super.dispatchKeyEvent(event);
            break;
        }
        return consume;
    }

    /**
     * Uses request code mTestCount, so this screen's return goes to the teardown branch in
     * onActivityResult.
     */
    public void showResultScreen() {
        Log.i("MIDTEST", "--milo show result");
        Intent in2 = new Intent(Midtest.this, TestResult.class);
        Midtest.this.startActivityForResult(in2, Midtest.this.mTestCount);
    }

    /**
     * Does nothing unless mTimer exists. A cancelled TimerTask cannot be scheduled again, so each
     * call cancels the pending task and schedules a new one to fire after 1000 ms.
     */
    public void startWaitForSecond() {
        if (mTimer != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new MyTimerTask();
            mTimer.schedule(mTimerTask, 1 * 1000);
        }
    }

    class MyTimerTask extends TimerTask {
        public void run() {
            Log.i("MIDTEST", "--milo timer task");
            // The task runs on the timer thread and only posts EVENT_TIMER_OUT; the work happens
            // in mHandler on its own thread.
            Message msg = mHandler.obtainMessage(EVENT_TIMER_OUT);
            msg.sendToTarget();
        }
    }

    /**
     * Saves the Bluetooth and WiFi addresses before showing the dialog. The dialog cannot be
     * cancelled, so OK is the only way on to the result screen.
     */
    public void showAlertDialog() {
        SaveBtAdrres();
        SaveMacAdrres();
        new AlertDialog.Builder(this).setTitle(R.string.alertdialog_title)
                .setMessage(R.string.alertdialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showResultScreen();
                    }
                }).setCancelable(false).show();
    }

    public void SaveBtAdrres(){
        // getDefaultAdapter returns null on a device without Bluetooth, and then nothing is saved.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        
        if(mBluetoothAdapter!=null)
        {
            String btAddres = mBluetoothAdapter.getAddress();
            Log.v(TAG, "ronan::" + "SaveBtAdrres==" + btAddres);
            // Stored under "address" in the private "Bt_addr" preferences; commit writes
            // synchronously.
            SharedPreferences.Editor mBtAddress = getSharedPreferences("Bt_addr", MODE_PRIVATE).edit();
            mBtAddress.putString("address",btAddres);
            mBtAddress.commit();
            }
            return;
        
    }
    /**
     * Saves the WiFi MAC address from the current connection info under "address" in the private
     * "MAC_addr" preferences.
     */
    public void SaveMacAdrres(){
    	WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        
            String MacAddres = wifiInfo.getMacAddress();
                Log.v(TAG, "ronan::"+"SaveMacAdrres=="+MacAddres);
           
                SharedPreferences.Editor mMacAddress = getSharedPreferences("MAC_addr",MODE_PRIVATE).edit();
                mMacAddress.putString("address",MacAddres);
                mMacAddress.commit();
        
    }
    /**
     * Writes LOCATION_MODE 1 or 0 for the current user. It returns false without writing when that
     * user has the DISALLOW_SHARE_LOCATION restriction, and otherwise returns the result of
     * putIntForUser.
     */
    private boolean setLocationEnabled(boolean enabled) {
        int currentUserId = ActivityManager.getCurrentUser();
        boolean success = false;
        if (!isUserLocationRestricted(currentUserId)) {
            Log.d(TAG,"halden setLocationEnabled enabled="+enabled);
            success = Settings.Secure.putIntForUser(getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    enabled ? 1 : 0, 
                    currentUserId);
        }      
        return success;
    }

    public boolean isLocationEnabled() {
        ContentResolver resolver = getContentResolver();
        // A missing setting reads as LOCATION_MODE_OFF.
        int mode = Settings.Secure.getIntForUser(resolver, Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF,
                    ActivityManager.getCurrentUser());
        Log.d(TAG, "halden isLocationEnabled mode="+mode);
        // True for every mode except 1; for example, the default LOCATION_MODE_OFF returns true.
        return mode != 1;
    }

    /**
     * Checks DISALLOW_SHARE_LOCATION for the given user; setLocationEnabled skips the write when
     * this is true.
     */
    private boolean isUserLocationRestricted(int userId) {
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,
                new UserHandle(userId));
    }

}
