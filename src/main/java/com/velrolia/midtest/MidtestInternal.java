/*
 * Runs the test items listed in Config one screen at a time, chaining them through
 * startActivityForResult with each item's index as its request code, and records the outcomes
 * through DBAdapter. Setup reads the item list, either from external XML through PCBATest or from
 * the bundled midtestinternal resource, and learns from BGWCheck which of Bluetooth, Wi-Fi, GPS
 * and SD card are background items. It then puts the device in a test state and binds BGWSerivce,
 * passing those flags; the service's getTestResult bitmask later decides the background items.
 * onActivityResult drives the sequence: foreground items run first, then the bitmask is compared
 * with the expected mask mBGTestOK, and failed background items are re-run one by one. SaveResult
 * turns the stored results into a pass or fail launch of WriteMmiFlagActivity before TestResult is
 * shown, and teardown is split between FactorytestUnInit and onDestroy.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Item indices run from 0 to mTestCount-1. Foreground items take 0 through mTestCount-mBackCount,
 * background items take the last mBackCount-1 indices, and request code mTestCount is kept for the
 * TestResult screen.
 */
@SuppressWarnings("PMD.GodClass")
public class MidtestInternal extends Activity{
    private final String TAG = "MIDTEST_Internal";
    private static final String sendBroadcastAction = "com.android.External.MMITEST";
    /**
     * Full wake lock acquired in FactorytestInit; FactorytestUnInit and onDestroy release it and
     * set it to null, and their null checks stop a second release.
     */
    PowerManager.WakeLock mWakeLock = null;

    /**
     * Number of configured items, read only after readFromXml has filled Config; being static, it
     * is shared by every instance of this activity.
     */
    private static int mTestCount = 0;
    private final int NV_TEST_INF2_I = 7235;

    private final int EVENT_TIMER_OUT = 0;
    TextView mBt;
    TextView mWifi;
    TextView mGps;
    private boolean mTestBT = false;
    private boolean mTestWIFI = false;
    private boolean mTestGPS = false;
    private boolean mTestSDCARD = false;
    /**
     * Each of these holds its item's masked bit from the service result (8, 4, 2 or 1), and 0 when
     * that item failed or was not tested.
     */
    private int mBTResult;
    private int mWifiResult;
    private int mGpsResult;
    private int mSDCardResult;
    /**
     * Set only to true in the shown code, so once a background pass reaches the end, later passes
     * through that branch also save.
     */
    private boolean mLastTest = false;
    /**
     * Starts at 1 and gains one per enabled background item, so mBackCount-1 is the background
     * item count; Bluetooth plus GPS gives 3.
     */
    private int mBackCount = 1;
    /**
     * Expected background bitmask: Bluetooth 0x8, Wi-Fi 0x4, GPS 0x2, SD card 0x1; Bluetooth plus
     * GPS gives 0xA.
     */
    private int mBGTestOK = 0;
    private int UIT86 = 4;
    /**
     * Last bitmask returned by getBackGroundTestResult, compared again with mBGTestOK when the
     * last item reports result code 3.
     */
    private int mBgTestResult = 0;
    IWindowManager mWm;
    PowerManager mPM;
    AudioManager am;
    /**
     * Brightness before the test, or -1 when it could not be read, which tells teardown not to
     * restore it.
     */
    static int mBrightness;
    BGWCheck mcheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        mcheck = new BGWCheck();
        // Must run before get_count and the GetTest calls below, because it fills both Config and
        // mcheck.
        readFromXml();

        mTestCount = Config.get_count();
        Log.d(TAG, "onCreate TestCount = " + mTestCount);
        // Records fail before any test runs, so the flag stays fail unless SaveResult later
        // relaunches WriteMmiFlagActivity with pass.
        Intent mSendAction2 = new Intent();
        mSendAction2.putExtra("MSG", "fail");
        mSendAction2.putExtra("MMI", "86");
        Log.v(TAG,"mira::sendBroadcastAction:saveresult:fail");
        mSendAction2.setClass(MidtestInternal.this,WriteMmiFlagActivity.class);
        startActivity(mSendAction2);

        // clear the previous result database
        File file = getDatabasePath("midtestinternal.db");
        if(file.exists()) {
            file.delete();
        }
        mTestBT = mcheck.GetTestBT();
        mTestWIFI = mcheck.GetTestWIFI();
        mTestGPS = mcheck.GetTestGPS();
        mTestSDCARD = mcheck.GetTestSDCARD();
        // Each enabled item sets its bit and grows mBackCount; these bit values must match the
        // masks used in getBackGroundTestResult.
        if (mTestBT) {
            mBGTestOK |= 0x8;
            mBackCount ++;
        }
        if (mTestWIFI) {
            mBGTestOK |= 0x4;
            mBackCount ++;
        }
        if (mTestGPS) {
            mBGTestOK |= 0x2;
            mBackCount ++;
        }
        if(mTestSDCARD) {
            mBGTestOK |= 0x1;
            mBackCount ++;
        }
        // Runs after the flags are known because it turns on Bluetooth and Wi-Fi only for enabled
        // items.
        FactorytestInit();

        Intent serviceIntent = new Intent(this, BGWSerivce.class);
        serviceIntent.putExtra("BT", mTestBT);
        serviceIntent.putExtra("WIFI", mTestWIFI);
        serviceIntent.putExtra("GPS", mTestGPS);
        serviceIntent.putExtra("SDCARD", mTestSDCARD);
        // Binding is asynchronous: myService stays null until onServiceConnected, and a null
        // service yields a background result of 0.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        try{
            // Item 0 starts the chain with request code 0; a missing class is only printed, so no
            // test screen opens.
            Class itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(0));
            Intent in = new Intent(this,itemclass);
            startActivityForResult(in, 0);
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Message 0, posted by MyTimerTask, dismisses the progress dialog and opens TestResult;
        // other message codes are ignored.
        mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i(TAG, "--tom message handler run");
                    if (msg.what == 0) {
                        Log.i(TAG, "--tom message show result");
                        mProgressDialog.dismiss();
                        showResultScreen();
                    }
                }
            };
    }

    /**
     * Sets the window manager test flag, saves the current brightness, forces backlight 100 with
     * button light off, holds a full wake lock, turns airplane mode off and powers on Bluetooth or
     * Wi-Fi when they are background items; FactorytestUnInit reverses most of this.
     */
    private void FactorytestInit(){
        mWm = IWindowManager.Stub.asInterface(ServiceManager.getService
            ("window"));

        //Enter factory test mode.
        try {
            // A failing remote call is only logged, and setup continues without the flag.
            mWm.setTestFlag(true);
            Log.d(TAG,"set test flag");
        }
        catch (SecurityException ex) {
            Log.e(TAG, "unexpected security exception");
        }
        catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }
        //Keep screen light on
        mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        try {
            // Settings.System.getInt throws when the setting is missing; the catch stores -1 so
            // teardown skips restoring.
            mBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            Log.e(TAG, "brightness : " + mBrightness);
        } catch (Exception e) {
            mBrightness = -1;
            Log.e(TAG, e.toString());
        }
        mPM.setBacklightBrightness(100);
        mPM.setButtonLight(false);
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                      "Midtest");
        mWakeLock.acquire();

        setAirplaneModeOn(false);

        Log.d(TAG," FactorytestInit  mTestBT:" + mTestBT + "mTestWIFI:" + mTestWIFI + "mTestGPS:" + mTestGPS );

        if(mTestBT) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Log.d(TAG, "Pavo===enable BT");
                mBluetoothAdapter.enable();
            }
        }

        if(mTestWIFI) {
            try{
                WifiManager mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
                int wifistat = mWifiManager.getWifiState();
                // States 1 and 2 are WIFI_STATE_DISABLED and WIFI_STATE_ENABLING, so Wi-Fi that is
                // disabling, enabled or unknown gets no enable call.
                if(wifistat == 1 || wifistat == 2) {
                    Log.d(TAG, "Pavo===enable WIFI");
                    mWifiManager.setWifiEnabled(true);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if(mTestGPS) {
        }
    }
    /**
     * Turns the speakerphone off, releases the wake lock, restores the saved brightness, clears
     * the test flag, switches off Bluetooth and Wi-Fi for enabled items, and unbinds the service
     * if it is still bound.
     */
    private void FactorytestUnInit(){
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(false);

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        try {
            if (mBrightness != -1) {
                // Sits in the same try as the test flag reset, so a SecurityException here also
                // skips clearing the flag.
                mPM.setBacklightBrightness(mBrightness);
            }
            mWm.setTestFlag(false);
        }
        catch (SecurityException ex) {
            Log.e(TAG, "unexpected security exception");
        }
        catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }
        try {
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        if(mTestBT) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.d(TAG, "Pavo===now disable BT");
                mBluetoothAdapter.disable();
            }
        }

        if(mTestWIFI) {
            try {
                WifiManager mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
                int wifistat = mWifiManager.getWifiState();
                // 3 is WIFI_STATE_ENABLED, so only Wi-Fi that is fully on is switched off.
                if(wifistat == 3) {
                    Log.d(TAG, "Pavo===now disable wifi");
                    mWifiManager.setWifiEnabled(false);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if(mTestGPS) {
        }
        Log.d(TAG, "FactorytestUnInit serviceConnection=" + serviceConnection);
        // Setting the field to null after unbinding makes the other unbind sites skip it;
        // unbinding a connection that is no longer bound throws IllegalArgumentException.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Writes the global airplane setting first, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with
     * the new state in the state extra.
     */
    public void setAirplaneModeOn(boolean enabling) {

        Log.d(TAG, "[Pavo] setAirplaneModeOn");
        // Change the system setting
        Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                                enabling ? 1 : 0);
        // Post the intent
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enabling);
        sendBroadcast(intent);
    }

    /**
     * Counts the rows getResultTitle returns for "0" into notest_count and for "2" into err_count;
     * a sum of zero launches the pass flag, anything else the fail flag, e.g. 0 and 1 give fail.
     * It returns 1 on every path, so each caller's 1 == ret check shows the alert dialog.
     */
    private int SaveResult(){
        Cursor cur = null;
        Integer err_count = 0;
        Integer notest_count = 0;
        DBAdapter db = new DBAdapter(this, UIT86);
        db.open();
        try {
            cur = db.getResultTitle("0");
            notest_count = cur.getCount();
        } catch(SQLException e){
            e.printStackTrace();
        } finally {
            cur.close();
        }
        try {
            cur = db.getResultTitle("2");
            err_count = cur.getCount();
        } catch(SQLException e){
            e.printStackTrace();
        } finally {
            cur.close();
        }
        db.close();
        if ((err_count.intValue() + notest_count.intValue())==0){
            Log.d(TAG, "error_count: " + err_count +"   no test count: "+ notest_count );
            Intent mSendAction2 = new Intent();
            mSendAction2.putExtra("MSG", "pass");
            mSendAction2.putExtra("MMI", "86");
            Log.v(TAG,"mira::sendBroadcastAction:saveresult:pass");
            mSendAction2.setClass(MidtestInternal.this,WriteMmiFlagActivity.class);
            startActivity(mSendAction2);
        } else{
            Log.d(TAG, "error_count: " + err_count +"   no test count: "+ notest_count );
            Intent mSendAction2 = new Intent();
            mSendAction2.putExtra("MSG", "fail");
            mSendAction2.putExtra("MMI", "86");
            Log.v(TAG,"mira::sendBroadcastAction:saveresult:fail");
            mSendAction2.setClass(MidtestInternal.this,WriteMmiFlagActivity.class);
            startActivity(mSendAction2);
        }
        return 1;
    }

    @SuppressWarnings("UnusedPrivateMethod")
    int getBackGroundTestResult(int requestCode) {
        int testresult = 0;
        mSDCardResult = 0;
        mGpsResult = 0;
        mWifiResult = 0;
        mBTResult = 0;
        // With no connection the bitmask stays 0, which records every enabled background item as
        // failed.
        if (myService != null) {
            testresult = myService.getTestResult();
        }
        if (myService != null) {
            Log.d(TAG, "Pavo BGW testresult = " + testresult);
        }
        Log.d(TAG, "getBackGroundTestResult serviceConnection=" + serviceConnection);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        DBAdapter db = new DBAdapter(this, UIT86);
        db.open();
        Log.d("Pavo", "Pavo Config.get_item_classname(requestCode) = " +
                Config.get_item_classname(requestCode));
        // Each item keeps only its own bit: with Bluetooth and Wi-Fi enabled, 0x8 gives mBTResult
        // 8 (pass) and mWifiResult 0 (fail).
        if(mTestBT) {
            mBTResult = testresult & 0x8;
            if (mBTResult != 0) {
                db.updateTitle("Bluetooth", true);
            } else {
                db.updateTitle("Bluetooth", false);
            }
        }
        if(mTestWIFI) {
            mWifiResult = testresult & 0x4;
            if (mWifiResult != 0) {
                db.updateTitle("Wifi", true);
            } else {
                db.updateTitle("Wifi", false);
            }
        }
        if(mTestGPS) {
            mGpsResult = testresult & 0x2;
            if (mGpsResult != 0) {
                db.updateTitle("Gps", true);
            } else {
                db.updateTitle("Gps", false);
            }
        }
        if(mTestSDCARD) {
            mSDCardResult = testresult & 0x1;
            if (mSDCardResult != 0) {
                db.updateTitle("TCard", true);
            } else {
                db.updateTitle("TCard", false);
            }
        }
        db.close();
        Log.d(TAG,"Pavo mBTResult = " + mBTResult + ", mWifiResult = " + mWifiResult + "mGpsResult = "
            + mGpsResult + "testresult=" + testresult + "mBGTestOK=" + mBGTestOK );
        return testresult;
    }

    @Override
    @SuppressWarnings("WrongConstant")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Button light is forced off again each time a screen returns.
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.d("Pavo", "Pavo mTestCount = " + mTestCount + ", requestCode = " +
               requestCode + ", resultCode = " + resultCode + "mBackCount  " + mBackCount);
        // -2 from the first item ends the whole run, undoing the test state without saving any
        // result.
        if (requestCode == 0 && resultCode == -2) {
            FactorytestUnInit();
            finish();
        } else if (requestCode < mTestCount - mBackCount){
          /* a foreground test item before the last foreground one */
          if (resultCode == 2) { // Test Again
              testItems(requestCode);
          } else if (resultCode == -1 || resultCode == 1) { // Test Ok or No
              // Only result code 1 is stored as true; -1 is stored as false.
              saveItemTestResult(requestCode, (resultCode == 1));
              testItems(requestCode + 1);
          }
        } else if (requestCode == mTestCount -mBackCount) {
          if (resultCode == 2) {
              testItems(requestCode);
          } else if (resultCode == -1 ||resultCode == 1) {
              saveItemTestResult(requestCode, (resultCode == 1));
              // With a single configured item there is no background check, and the result is
              // saved at once.
              if (mTestCount == 1) {
                  int ret = SaveResult();
                  if (1 == ret) {
                     showAlertDialog();
                  } else {
                     Intent result_in = new Intent(this, TestResult.class);
                     startActivityForResult(result_in, mTestCount);
                  }
              } else {
                  // Collects the background bitmask, which also unbinds the service; an exact
                  // match with mBGTestOK saves, anything else opens BackGroundTestResult with
                  // per-item PASS or FAIL. Example: expected 0xC, got 0x8, so Wi-Fi shows FAIL.
                  int temp = getBackGroundTestResult(requestCode);
                  mBgTestResult = temp;
                  if(temp == mBGTestOK) {
                      int ret = SaveResult();
                      if (1 == ret) {
                        showAlertDialog();
                      } else {
                        Intent result_in = new Intent(this, TestResult.class);
                        startActivityForResult(result_in, mTestCount);
                      }
                  } else {
                      Intent result_in = new Intent(this, BackGroundTestResult.class);
                      Bundle bundle = new Bundle();
                      Log.d(TAG,"Pavo mBTResult = " + mBTResult + ", mWifiResult = " + mWifiResult + "\nmGpsResult = "
                        + mGpsResult + ", Sdcard = " + mSDCardResult +"\n");
                      // Items that are not enabled also get FAIL here, because their fields stay
                      // 0; the BT, WIFI, GPS and SDCARD extras tell which items were tested.
                      bundle.putString("BTRESULT", (mBTResult != 0)? "PASS":"FAIL");
                      bundle.putString("WIFIRESULT", (mWifiResult != 0)? "PASS":"FAIL");
                      bundle.putString("GPSRESULT", (mGpsResult != 0)?"PASS":"FAIL");
                      bundle.putString("SDCARDRESULT", (mSDCardResult != 0)?"PASS":"FAIL");
                      result_in.putExtra("BT", mTestBT);
                      result_in.putExtra("WIFI", mTestWIFI);
                      result_in.putExtra("GPS", mTestGPS);
                      result_in.putExtra("SDCARD", mTestSDCARD);
                      result_in.putExtras(bundle);
                      // requestCode+1 is the first background index, so this screen's return is
                      // handled by the background branch below.
                      startActivityForResult(result_in, requestCode+1);
                  }
              }
          }
        } else if (requestCode <= mTestCount - 1 && requestCode > mTestCount - mBackCount) {
            // Launches requestCode plus the number of passed items ahead of the first failed one,
            // in the order Bluetooth, Wi-Fi, GPS, SD card; e.g. Bluetooth passed and Wi-Fi failed
            // gives first background index + 1.
            if(resultCode == 3) { // retest the first failed background item
                Log.d("Pavo","Pavo resultCode = 3");
                int testcount = 0;
                int requestNext = 0;
                if (mTestBT) {
                   if(mBTResult == 0) {
                       requestNext = requestCode + testcount;
                       testItems(requestNext);
                       return;
                   } else {
                       testcount++;
                   }
                }
                if (mTestWIFI) {
                   if(mWifiResult == 0) {
                       requestNext = requestCode + testcount;
                       testItems(requestNext);
                       return;
                   } else {
                       testcount++;
                   }
                }
                if (mTestGPS) {
                   if(mGpsResult == 0) {
                       requestNext = requestCode + testcount;
                       testItems(requestNext);
                       return;
                   } else {
                       testcount++;
                   }
                }
                // The SD card step has no return after it, and when no enabled item failed nothing
                // is launched.
                if (mTestSDCARD) {
                   if(mSDCardResult == 0) {
                       requestNext = requestCode + testcount;
                       testItems(requestNext);
                   }
                }
            } else if (resultCode == 2) {
                Log.d("Pavo", "Pavo test again");
                testItems(requestCode);
            } else if (resultCode == -1 || resultCode == 1) {
                saveItemTestResult(requestCode, (resultCode == 1));
                int testcount = 0;
                int requestNext = 0;
                Log.d("Pavo", "olek ...start next item"+"+mBTResult:"+mBTResult+"mWifiResult:"+mWifiResult+"mGpsResult:"+mGpsResult+"mSDCardResult:"+mSDCardResult);
                // True except at the last index; from the last background item the run goes
                // straight to SaveResult below.
                if (mTestCount - requestCode - 1 > 0) {
                   // One-based position of the current item among the background slots; with
                   // mTestCount 10 and mBackCount 3, request code 8 gives 1.
                   int baseindex = requestCode - mTestCount + mBackCount;
                   // find the next failed background item after the current one
                   findNext: {
                       // Breaking out of the labelled block leaves testcount at the failed item's
                       // position; items before baseindex or already passing only add to
                       // testcount.
                       if (mTestBT) {
                           if(mBTResult == 0 && testcount >= baseindex) {
                               break findNext;
                           } else {
                               testcount++;
                           }
                       }
                       if (mTestWIFI) {
                           if(mWifiResult == 0 && testcount >= baseindex) {
                               break findNext;
                           } else {
                               testcount++;
                           }
                       }
                       if (mTestGPS) {
                           if(mGpsResult == 0 && testcount >= baseindex) {
                               break findNext;
                           } else {
                               testcount++;
                           }
                       }
                       // The SD card step never breaks: a passing SD card sets mLastTest, while a
                       // failing one leaves testcount just past the earlier enabled items.
                       if (mTestSDCARD) {
                           if(mSDCardResult != 0) {
                               mLastTest = true;
                           }
                       }
                   }
                   Log.d("Pavo","testItems:"+"testcount"+testcount);
                   // Equivalent to testcount >= mBackCount-1, i.e. past the last background slot;
                   // from 8 with Wi-Fi passed, 10-3+1+2 = 10, so the run ends.
                   if(mTestCount - mBackCount + 1 + testcount >= mTestCount) {
                       mLastTest = true;
                   }

                   if(!mLastTest) {
                       // From 8 with Wi-Fi failed, testcount is 1, so index 10-3+1+1 = 9 runs
                       // next.
                       requestNext = mTestCount - mBackCount + 1 + testcount;
                       testItems(requestNext);
                  } else {
                       int ret = SaveResult();
                           if (1 == ret) {
                              showAlertDialog();
                           } else {
                              Intent result_in = new Intent(this, TestResult.class);
                              startActivityForResult(result_in, mTestCount);
                           }
                       }
                } else {
                  int ret = SaveResult();
                  if (1 == ret) {
                    showAlertDialog();
                  } else {
                     Intent result_in = new Intent(this, TestResult.class);
                     startActivityForResult(result_in, mTestCount);
                  }
                }
            }
        } else if(requestCode == mTestCount - 1) { // show TestResult;
            // Result 3 becomes 1 (pass) when the last background bitmask matched mBGTestOK, and 2
            // (test again) otherwise.
            if (resultCode == 3) {
                if (mBgTestResult == mBGTestOK) {
                    resultCode = 1;
                } else {
                    resultCode = 2;
                }
            }
            if (resultCode == 2) {
                Log.d("Pavo", "Pavo testagain2");
                testItems(requestCode);
            } else if (resultCode == -1 || resultCode == 1) {
                Log.d("Pavo", "Pavo start TestResult");
                saveItemTestResult(requestCode, (resultCode == 1));
                int ret = SaveResult();
                if (1 == ret) {
                   showAlertDialog();
                } else {
                  Intent result_in = new Intent(this, TestResult.class);
                  startActivityForResult(result_in, mTestCount);
                }
            } else if (resultCode == 3) {

                testItems(requestCode);
            }
        } else if(requestCode == mTestCount) {
            // TestResult returns here because it was started with request code mTestCount;
            // teardown and finish follow.
            FactorytestUnInit();
            finish();
        }
    }

    /**
     * Builds the class name by prefixing the package name, and uses the item index as the request
     * code so onActivityResult knows which item returned.
     */
    void testItems(int item) {
        try{
            Log.d("Pavo","here test again than classname is:"+Config.get_item_classname(item) + "   requestcode = " + item);
            Class itemclass = Class.forName("com.velrolia.midtest."+Config.get_item_classname(item));
            Intent in = new Intent(this,itemclass);
            startActivityForResult(in, item);
        } catch(ClassNotFoundException e){
          e.printStackTrace();
        }
    }

    /**
     * The item's class name from Config is its database title; the database is opened and closed
     * on every call.
     */
    void saveItemTestResult(int item, boolean result) {
        DBAdapter db = new DBAdapter(this, UIT86);
        db.open();
        if (result) {
            db.updateTitle(Config.get_item_classname(item), true);
        } else {
            db.updateTitle(Config.get_item_classname(item), false);
        }
        db.close();
    }

    /**
     * Tries the external XML first; only when that fails is the bundled resource parsed, each
     * testitem tag becoming Config entry count with its first two attributes. The first attribute
     * also goes to mcheck.checkTestBGW. It returns 0 on every path.
     */
    public int readFromXml(){
        if (!PCBATest.readFromExternalXml("enable86",mcheck)) {
            XmlResourceParser xrp = MidtestInternal.this.getResources().getXml(R.xml.midtestinternal);
            //start to parse xml resource file
            int count = 0;
            // Config is cleared only before the bundled parse, not when the external read
            // succeeds.
            Config.Clear_testitem();
            try{
                while(xrp.getEventType() != XmlPullParser.END_DOCUMENT){
                    if(xrp.getEventType() == XmlPullParser.START_TAG){
                        if(xrp.getName().equals("testitem")){
                            Config.Set_item(count,xrp.getAttributeValue(0),
                                            xrp.getAttributeValue(1));
                            mcheck.checkTestBGW(xrp.getAttributeValue(0));
                            count++;
                        }
                    }
                    else if(xrp.getEventType() == XmlPullParser.END_TAG){
                    }
                    else if(xrp.getEventType() == XmlPullParser.TEXT){
                    }
                    // next() runs on every pass, so each event is visited once; end tags and text
                    // are skipped.
                    xrp.next();
                }
                Log.d(TAG,"read from xml item count = " + count);
            } catch(XmlPullParserException e){
                  e.printStackTrace();
            } catch(IOException e){
                  e.printStackTrace();
            } catch(Throwable e) {
                  // any other parse failure is ignored
            }
            // Reached after any parse failure, since all of them are caught inside the loop's try.
            xrp.close();
        }
        return 0;
    }

    @SuppressWarnings("WrongConstant")
    @Override
    protected void onDestroy(){
        Log.d(TAG,"this is Destory mWakeLock=" + mWakeLock);
        if (mWakeLock != null) {
        mWakeLock.release();
        mWakeLock = null;
        }
        try {
            mWm.setTestFlag(false);
        }
        catch (SecurityException ex) {
            Log.e(TAG, "unexpected security exception");
        }
        catch (RemoteException e) {
            Log.e(TAG, "unexpected remote exception");
        }

        try {
            if (mBrightness != -1) {
                mPM.setBacklightBrightness(mBrightness);
            }
            mPM.setButtonLight(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.d(TAG, "onDestroy serviceConnection=" + serviceConnection);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Runtime.exec(String) splits the command on whitespace without a shell; both output streams
     * are drained on their own threads so the child cannot block on a full pipe before waitFor
     * returns.
     */
    private void send_command(String cmd_string) {
        Log.d(TAG,"send_command()");
        try {
            Process proc = Runtime.getRuntime().exec(cmd_string);
            Log.d(TAG,"send command is:" + cmd_string);
            StreamGobbler errorGobbler = new StreamGobbler(
                    proc.getErrorStream(), "Error");
            StreamGobbler outputGobbler = new StreamGobbler(
                    proc.getInputStream(), "Output");
            errorGobbler.start();
            outputGobbler.start();
            proc.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads its stream line by line until end of stream, logging lines at error level for the
     * Error type and debug level otherwise.
     */
    class StreamGobbler extends Thread {

        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                while (true) {
                    String s = br.readLine();
                    if (s == null) {
                        break;
                    }
                    if (type.equals("Error")) {
                        Log.e(TAG, s);
                    } else {
                        Log.d(TAG, s);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean bl = true;
        // these keys are swallowed while testing
        switch (keyCode){
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            default:
                bl = super.dispatchKeyEvent(event);
                break;
        }

        return bl;
    }

    private BGWSerivce myService;
    /**
     * The cast to BGWSerivce.MyBinder only works when the service runs in this process and returns
     * that local binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, getBackGroundTestResult sees null and uses 0 as the bitmask.
            myService = null;
            Log.d(TAG, "Pavo onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Pavo", "Pavo onServiceConnected");
            BGWSerivce.MyBinder binder = (BGWSerivce.MyBinder) service;
            myService = binder.getService();
        }
    };

    private Handler mHandler;
    private Timer mTimer;
    private MyTimerTask mTimerTask;
    private ProgressDialog mProgressDialog;

    /**
     * Request code mTestCount sends TestResult's return to the final branch of onActivityResult,
     * which tears down and finishes.
     */
    public void showResultScreen() {
        Log.i(TAG, "--tom show result");
        Intent result_in = new Intent(this, TestResult.class);
        startActivityForResult(result_in, mTestCount);
    }

    /**
     * A TimerTask cannot be scheduled twice, so any pending task is cancelled and a new one is
     * fired after 3000 ms; nothing is scheduled while mTimer is null.
     */
    public void startWaitForSecond() {
        if (mTimer != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new MyTimerTask();
            mTimer.schedule(mTimerTask, 3000);
        }
    }

    /**
     * Not cancelable, so the OK button, which opens TestResult, is the only way out.
     */
    public void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertdialog_title)
                .setMessage(R.string.alertdialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showResultScreen();
                        }
                    })
                .setCancelable(false)
                .show();
    }

    /**
     * Writes LOCATION_MODE for the current user, sensors-only when enabling and off otherwise;
     * returns false without writing when DISALLOW_SHARE_LOCATION applies to that user.
     */
    private boolean setLocationEnabled(boolean enabled) {
         final int currentUserId = ActivityManager.getCurrentUser();
         final boolean restricted = isUserLocationRestricted(currentUserId);

         boolean result = false;

         if (!restricted) {
             Log.d(TAG, "ravi setLocationEnabled enabled=" + enabled);
             final ContentResolver cr = getContentResolver();
             final int mode = enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                     : Settings.Secure.LOCATION_MODE_OFF;
             final boolean success = Settings.Secure.putIntForUser(cr,
                     Settings.Secure.LOCATION_MODE, mode, currentUserId);
             result = success;
         }
         return result;
    }

    /**
     * A missing setting reads as LOCATION_MODE_OFF, so it reports disabled.
     */
    public boolean isLocationEnabled() {
        final ContentResolver resolver = getContentResolver();
        final int mode = Settings.Secure.getIntForUser(resolver,
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF,
                ActivityManager.getCurrentUser());
        Log.d(TAG, "ravi isLocationEnabled mode=" + mode);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private boolean isUserLocationRestricted(int userId) {
        final UserManager um = (UserManager)getSystemService(Context.USER_SERVICE);
        return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION, new UserHandle(userId));
    }

    /**
     * Runs on the Timer's thread, so it posts message 0 to mHandler, whose handleMessage runs on
     * the thread that created it in onCreate.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "--tom timer task");
            Message msg = mHandler.obtainMessage(0);
            msg.sendToTarget();
        }
    }

}
