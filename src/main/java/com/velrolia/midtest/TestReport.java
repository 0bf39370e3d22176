/*
 * Builds a factory test report screen from device identity data, an NVRAM record, the serial
 * number and several result databases. onCreate shows both IMEI slots, the Bluetooth address and
 * the Wi-Fi MAC. It then calls getNewMMIFlag to read an NVRAM record through the NvRAMAgent
 * binder, and setSNandBTFT to parse the serial number returned by the phoneEx service. The second
 * method reads the flags and the mAPSN text that the first one sets, so that order is required.
 * onCreate then joins the per-test fragments into one summary line, while onResume opens up to
 * four result databases through DBAdapter and lists their failed and untested items.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mediatek.common.telephony.ITelephonyEx;
import com.mediatek.telephony.TelephonyManagerEx;

import java.io.File;

public class TestReport extends Activity {
    private static final String TAG = "Midtest-TestReport";
    private TextView mTestinfo;
    private TextView mSn;
    private TextView mImei;
    private TextView mBlt;
    private TextView mMac;
    private TextView mUit87;
    private TextView mUit89;
    private TextView mUit88;

    private TextView mUit86;
    private TextView mcut_off_line114;
    private TextView marea3132;
    private TextView mcut_off_line115;
    private TextView marea3133;
    
    StringBuilder mGlobal_sb = new StringBuilder();
    private String mTestInfo=null;
    private String mBltaddr=null;
    private String mSnNum=null;
    private String mImeiNum=null;
    private String fromefile= "/productinfo/productinfo.bin";
    
    /**
     * Display strings filled by setSNandBTFT and getNewMMIFlag: SN holds the S/N block for mSn,
     * and the fragments ending in text are pieces of the summary line that onCreate concatenates,
     * most carrying their own trailing comma.
     */
    private String SN;
    private String BTtext;
    private String FTtext;
    private String SNtext;
    private String Checktext;
    private String IMEItext;
    private String CITtext;
    private String UIT87text;
    private String UIT89text;
   
    private String UIT88text;
    private String UIT86text;
    private String WifiBTtext;
    private String WifiFTtext;
    
    /**
     * Label plus the part of the serial number before its first space, the whole trimmed number
     * when it has no space, or null when no serial number was read; shown above SN in mSn.
     */
    private String PCBA_SN;
    
   

    /**
     * Each of these masks is a single bit, from 0x2 up to 0x80, so several results can be combined
     * in one value with bitwise OR and tested with AND.
     */
    private final short SN_TEST_RESULT = 0X2;
    private final short CFT_TEST_RESULT = 0X4;
    private final short UIT89_TEST_RESULT = 0X8;
    private final short CIT_TEST_RESULT = 0X10;
    private final short IMEI_TEST_RESULT = 0X20;
    private final short UIT87_TEST_RESULT = 0X40;
    private final short CHECK_TEST_RESULT = 0X80; 

    private final int  NV_EFS_VERSION_I = 7237;
    private final int  NV_TEST_INF2_I = 7235;
    private final int  NV_BD_ADDR_I = 447;
    private final int  NV_LCTSN_SN_I = 7233;
    private final int  NV_UE_IMEI_I = 550;
    private final int  NV_MEID_I = 1943;
    private final int  NV_ESN_I = 0;

    /**
     * Phone type from TelephonyManager; onCreate uses it to pick the first IMEI label.
     */
    private int activePhoneType = 0;
    public TelephonyManager tm;
    /**
     * Whether the Bluetooth and Wi-Fi areas are shown; all three branches of the Build.INTERNAL
     * check in onCreate overwrite both before they are read, so these initial values do not take
     * effect.
     */
    private boolean mShowBT = true;
    private boolean mShowWifi = true;
    private int count;
    
    BluetoothAdapter bluetooth;
    /**
     * Selectors passed to the DBAdapter constructor in onResume, each paired with one database
     * file: 1 with maintest.db, 2 with midtest.db, 3 with midtestagain.db and 4 with
     * midtestinternal.db.
     */
    private int UIT89 = 1;
    private int UIT87 = 2;
    private int UIT88 = 3;
    private int UIT86 = 4;
    /**
     * Initialised to true and not reassigned in this class, so setSNandBTFT takes its PCBA
     * branches: the serial number fills PCBA_SN and the NVRAM-derived mAPSN fills SN.
     */
    private boolean isSupportLenovoSN = true;

    // Set from the NVRAM flags: "old" means no new-style flag was written, "fail" means the new flag reports a failure
    private boolean mIsOld87 = false;
    /**
     * With a new Fail flag, a P or F in the serial number may replace the Fail text; with an old
     * record, the serial number decides Pass, Fail or NoTest; a new Pass flag is left as it is.
     */
    private boolean mNew87Fail = false;
    private boolean mIsOld88 = false;
    private boolean mNew88Fail = false;
    private boolean mIsOld89 = false;
    private boolean mNew89Fail = false;
    /**
     * UIT86 has only the old-record flag: a Fail byte for it sets the Fail text but no flag, so
     * setSNandBTFT does not revisit that result.
     */
    private boolean mIsOld86 = false;
    
    /**
     * Builds the static part of the report once, in a fixed order: identity fields, then NVRAM
     * flags, then serial-number parsing, then the summary line. The database lists are filled
     * later in onResume, which runs after onCreate and again each time the screen returns to the
     * front.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testreport);
        mSn = (TextView)findViewById(R.id.sn);
        mImei = (TextView)findViewById(R.id.imei);
        mBlt = (TextView)findViewById(R.id.blt);
        mMac = (TextView)findViewById(R.id.mac);
        mTestinfo = (TextView)findViewById(R.id.testinfo);
        mUit87 = (TextView)findViewById(R.id.uit87);
        mUit89 = (TextView)findViewById(R.id.uit89);
        mUit88 = (TextView)findViewById(R.id.uit88);
        mUit86 = (TextView)findViewById(R.id.uit86);
        // The UIT86 view is hidden here, although onResume still writes its text and colour.
        mUit86.setVisibility(View.GONE);

        Button mExitButton =(Button)this.findViewById(R.id.exit_button);
        mExitButton.setOnClickListener(listener);

        // The label chosen here from the phone type is replaced below by the two-slot IMEI text,
        // which begins with [IMEI] whatever the phone type.
        activePhoneType = TelephonyManager.getDefault().getPhoneType();
        if (TelephonyManager.PHONE_TYPE_CDMA == activePhoneType) {
            mImei.setText("[MEID]:");
            
        }  else if (TelephonyManager.PHONE_TYPE_GSM == activePhoneType) {
            mImei.setText("[IMEI]:");
        } else {
            mImei.setText("[NONE]:");
        }

        
        mcut_off_line114 = (TextView)findViewById(R.id.cut_off_line114);
        marea3132 = (TextView)findViewById(R.id.area3132);
        mcut_off_line115 = (TextView)findViewById(R.id.cut_off_line115);
        marea3133 = (TextView)findViewById(R.id.area3133);
        
        // Build.INTERNAL is searched for model markers: a value containing LQAPC03 shows Wi-Fi
        // only, LQAPC02 shows neither area, and any other value shows both. If a value held both
        // markers, the LQAPC03 check comes first and wins.
        if(Build.INTERNAL.indexOf("LQAPC03") != -1){
            mShowWifi = true;
            mShowBT = false;
        }else if(Build.INTERNAL.indexOf("LQAPC02") != -1){
            mShowWifi = false;
            mShowBT = false;
        }else{
            mShowWifi = true;
            mShowBT = true;
        }
        // Device IDs for slot 0 and slot 1; a slot that returns null is shown as the text null on
        // its own line.
        String imei1 = TelephonyManagerEx.getDefault().getDeviceId(0);//imei 卡口一信息
        String imei2 = TelephonyManagerEx.getDefault().getDeviceId(1);//imei 第二卡口信息
        String imeiStr = "[IMEI]:\n"+imei1+"\n"+imei2;
        mImei.setText(imeiStr);
        // The summary status depends on how many slots returned an ID: two gives Pass, none gives
        // NoTest, and exactly one gives Fail.
        if (imei1 == null && imei2 == null) {

            IMEItext = "IMEI:NoTest, ";
        } else if (imei1 != null && imei2 != null) {

            IMEItext = "IMEI:Pass,  ";
        } else {
            IMEItext = "IMEI:Fail, ";

        }
        if (!mShowBT){
            mcut_off_line114.setVisibility(View.GONE);
            marea3132.setVisibility(View.GONE);
            mBlt.setVisibility(View.GONE);
        } else {
            mcut_off_line114.setVisibility(View.VISIBLE);
            marea3132.setVisibility(View.VISIBLE);
            mBlt.setVisibility(View.VISIBLE);
            // With no adapter or with Bluetooth switched off, concatenating the null String prints
            // the word null, so the area reads [BLT]: followed by null.
            bluetooth  = BluetoothAdapter.getDefaultAdapter();
            String bluetoothaddr;
            if (bluetooth!= null) {
                if (bluetooth.isEnabled()) {
                    String mdString = bluetooth.getAddress();    
                    bluetoothaddr = "[BLT]:\n"+mdString;
                } else {
                    bluetoothaddr = "[BLT]:\n"+(String)null;
                }
            } else {
                bluetoothaddr = "[BLT]:\n"+(String)null;
            }
            mBlt.setText(bluetoothaddr);
        }

        if (!mShowWifi) {
            mcut_off_line115.setVisibility(View.GONE);
            marea3133.setVisibility(View.GONE);
            mMac.setVisibility(View.GONE);
        } else {
            mcut_off_line115.setVisibility(View.VISIBLE);
            marea3133.setVisibility(View.VISIBLE);
            mMac.setVisibility(View.VISIBLE);
            count =0;
            // The MAC comes from the current Wi-Fi connection info and is shown as returned.
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            String mac = info.getMacAddress();
            mMac.setText("[MAC]:\n"+mac);
        }
        // getNewMMIFlag must run before setSNandBTFT, because it fills mAPSN, the UIT texts and
        // the old and new-fail flags that the serial-number parsing reads.
        getNewMMIFlag();

        setSNandBTFT();
        
        Checktext   = "CKECK:NoTest ";
        // Fragments are joined in a fixed order, S/N, BT, FT, Wi-Fi, UIT89, UIT87, CIT, IMEI and
        // UIT88, with no separator added here because each fragment carries its own. A fragment
        // field that was never assigned is rendered by string concatenation as null.
        String testinfo =  "[TESTINFO]:"+"\n"+SNtext
                          +BTtext+FTtext+WifiFTtext+UIT89text
                          +UIT87text+CITtext+IMEItext+UIT88text;
        mTestinfo.setText(testinfo);            

    }
    
    /**
     * Reads the stored Bluetooth address from the private Bt_addr preferences file; when the key
     * is absent it returns the four-letter string null rather than a null reference.
     */
    public String getBtAddress() {
    	return this.getSharedPreferences("Bt_addr", 0).getString("address", "null");
    }
    
    /**
     * Same lookup as getBtAddress, in the MAC_addr preferences file, with the same four-letter
     * null default.
     */
    public String getMacAddress() {
    	return this.getSharedPreferences("MAC_addr", 0).getString("address", "null");
    }

    /**
     * Rebuilds the database sections each time the activity resumes. Each section checks that its
     * file exists, opens it through DBAdapter, and runs three queries: code 1 is counted as
     * passed, 2 is counted and listed as failed, and 0 is counted and listed as untested. The
     * listing goes to that section's view, and a missing file shows the no-test-data string.
     */
    @Override
    public void onResume() {
        super.onResume();
        int ok_count = 0;
        int err_count = 0;
        int notest_count = 0;
        // One builder per section, so texts from different databases never mix: sb for
        // maintest.db, sb87 for midtest.db, sb88 for midtestagain.db and sbInternal for
        // midtestinternal.db.
        StringBuilder sb = new StringBuilder("");
        StringBuilder sb87 = new StringBuilder("");
        StringBuilder sb88 = new StringBuilder("");
        StringBuilder sbInternal = new StringBuilder("");
        DBAdapter db = null;
        Cursor cur = null;

        // getDatabasePath only builds the path; the exists check makes a section whose file is
        // absent show the no-test-data string instead of querying.
        File file = getDatabasePath("maintest.db");
        if(file.exists())
        {
          db = new DBAdapter(this,UIT89);
          if (db != null) {
            db.open();
            try 
            {
                // Only the row count is taken from the pass query; passed rows are never listed.
                cur = db.getResultTitle("1");
                ok_count = cur.getCount();
            } catch (SQLException e) {
                    e.printStackTrace();
            } finally {
                cur.close();
            }
            
            try 
            {
                // The fail cursor is both counted and iterated, so it stays open until the finally
                // block below closes it.
                cur = db.getResultTitle("2");
                err_count = cur.getCount();
                
                // A database with no passed and no failed rows is reported as having no test data.
                // Its untested-row listing below is then skipped; the later sections still run.
                if(err_count == 0 && ok_count == 0)
                {
                    sb.append(getString(R.string.notestdata));
                    mUit89.setText(sb.toString());
                    cur.close();
                }
                
                // The header is the error string, then the count in brackets, e.g. two failures
                // give error text plus (2): and a newline. Each row is written as its first
                // column, two dashes, then its second column passed through convert; a row with
                // columns 3 and key_test becomes 3-- followed by the key_test string resource if
                // one exists, else 3--key_test.
                if (cur != null && err_count > 0) {
                        sb.append(getString(R.string.error) + "(");
                        sb.append(Integer.toString(err_count));
                        sb.append("):\n");
                   while(cur.isAfterLast() == false)
                   {
                            sb.append(cur.getString(0));
                            sb.append("--");
                            sb.append(convert(cur.getString(1)));
                            sb.append("\n");
                        cur.moveToNext();
                   }
                   sb.append("\n");
                }
            } catch (SQLException e) {
                e.printStackTrace();
                } finally {
                    cur.close();
                } 
          
            // This guard also keeps the all-pass message from ever appearing for a database with
            // no pass or fail rows.
            if (err_count != 0 || ok_count != 0) {
                try 
                {
                    // Untested rows are listed in the same row format as failed ones, under the
                    // no-test heading with their count.
                    cur = db.getResultTitle("0");
                    notest_count = cur.getCount();
                    if (cur != null && notest_count > 0) {
                        sb.append(getString(R.string.no_test)+ "(");
                        sb.append(Integer.toString(notest_count));
                        sb.append("):\n");
                        while(cur.isAfterLast() == false)
                        {
                            sb.append(cur.getString(0));
                            sb.append("--");
                            sb.append(convert(cur.getString(1)));
                            sb.append("\n");
                            cur.moveToNext();
                        }
                    }
                    
                    // All-pass needs zero failed and zero untested rows: 5 passed, 0 failed and 0
                    // untested appends the all-pass string and turns the text green, while 5, 0, 1
                    // lists the one untested row and leaves the colour unchanged.
                    if(notest_count + err_count == 0)
                    {
                        sb.append(getString(R.string.all_pass));
                        mUit89.setTextColor(Color.GREEN);
                    }
                    mUit89.setText(sb.toString());
                       
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    cur.close();
                }
            }
        
            // The database is closed after all three queries, and each cursor is closed in its own
            // finally block.
            db.close();
          }
        }else{
            mUit89.setText(getString(R.string.notestdata).toString());
        }
        //UIT87
        File file1 = getDatabasePath("midtest.db");
        if(file1.exists())
        {
            // Same sequence for midtest.db with selector 2. The pass and fail counters and the
            // cursor are reset first, because they still hold the values from the previous
            // section.
            db = new DBAdapter(this,UIT87);
            if (db != null) {
            db.open();
            cur = null;
            ok_count = 0;
            err_count = 0;
            try 
            {
                cur = db.getResultTitle("1");
                ok_count = cur.getCount();
            } catch (SQLException e) {
                    e.printStackTrace();
            } finally {
                cur.close();
            }
            
            try 
            {
                cur = db.getResultTitle("2");
                err_count = cur.getCount();
                
                // Same rule as the first database. The UIT88 and UIT86 sections still run.
                if(err_count == 0 && ok_count == 0)
                {
                    sb87.append(getString(R.string.notestdata));
                    mUit87.setText(sb87.toString());
                    cur.close();
                }
                
                if (cur != null && err_count > 0) {
                        sb87.append(getString(R.string.error) + "(");
                    sb87.append(Integer.toString(err_count));
                        sb87.append("):\n");
                   while(cur.isAfterLast() == false)
                   {
                        sb87.append(cur.getString(0));
                        sb87.append("--");
                        sb87.append(convert(cur.getString(1)));
                        sb87.append("\n");
                        cur.moveToNext();
                   }
                   sb87.append("\n");
                }
            } catch (SQLException e) {
                e.printStackTrace();
                } finally {
                    cur.close();
                } 
            if (err_count != 0 || ok_count != 0) {
                try 
                {
                    cur = db.getResultTitle("0");
                    notest_count = cur.getCount();
                    if (cur != null && notest_count > 0) {
                        sb87.append(getString(R.string.no_test)+ "(");
                        sb87.append(Integer.toString(notest_count));
                        sb87.append("):\n");
                        while(cur.isAfterLast() == false)
                        {
                            sb87.append(cur.getString(0));
                            sb87.append("--");
                            sb87.append(convert(cur.getString(1)));
                            sb87.append("\n");
                            cur.moveToNext();
                        }
                    }
                    
                    if(notest_count + err_count == 0)
                    {
                        sb87.append(getString(R.string.all_pass));
                        mUit87.setTextColor(Color.GREEN);
                    }
                    mUit87.setText(sb87.toString());
                       
                    } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    cur.close();
                }
            }
        
            db.close();
          }
        }else{
            mUit87.setText(getString(R.string.notestdata).toString());
        }
         //end  -- UIT87 
        
        //UIT88
        File file2 = getDatabasePath("midtestagain.db");
        if(file2.exists())
        {
            // Same sequence for midtestagain.db with selector 3, with the counters and cursor
            // reset in the same way.
            db = new DBAdapter(this,UIT88);
            if (db != null) {
            db.open();
            cur = null;
            ok_count = 0;
            err_count = 0;
            try 
            {
                cur = db.getResultTitle("1");
                ok_count = cur.getCount();
            } catch (SQLException e) {
                    e.printStackTrace();
            } finally {
                cur.close();
            }
            
            try 
            {
                cur = db.getResultTitle("2");
                err_count = cur.getCount();
                
                // An empty database here closes the cursor and the database and then returns from
                // onResume, so the midtestinternal.db section below is not reached on this resume.
                if(err_count == 0 && ok_count == 0)
                {
                    sb88.append(getString(R.string.notestdata));
                    mUit88.setText(sb88.toString());
                    cur.close();
                    db.close();
                    return;
                }
                
                if (cur != null && err_count > 0) {
                        sb88.append(getString(R.string.error) + "(");
                        sb88.append(Integer.toString(err_count));
                        sb88.append("):\n");
                   while(cur.isAfterLast() == false)
                   {
                            sb88.append(cur.getString(0));
                            sb88.append("--");
                            sb88.append(convert(cur.getString(1)));
                            sb88.append("\n");
                        cur.moveToNext();
                   }
                   sb88.append("\n");
                }
            } catch (SQLException e) {
                e.printStackTrace();
                } finally {
                    cur.close();
                } 
            {
                // This block has no pass-or-fail guard, but the early return above has already
                // left only the case where at least one pass or fail row exists.
                try 
                {
                    cur = db.getResultTitle("0");
                    notest_count = cur.getCount();
                    if (cur != null && notest_count > 0) {
                        sb88.append(getString(R.string.no_test)+ "(");
                        sb88.append(Integer.toString(notest_count));
                        sb88.append("):\n");
                        while(cur.isAfterLast() == false)
                        {
                            sb88.append(cur.getString(0));
                            sb88.append("--");
                            sb88.append(convert(cur.getString(1)));
                            sb88.append("\n");
                            cur.moveToNext();
                        }
                    }
                    
                    if(notest_count + err_count == 0)
                    {
                        sb88.append(getString(R.string.all_pass));
                        mUit88.setTextColor(Color.GREEN);
                    }
                    mUit88.setText(sb88.toString());
                       
                    } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    cur.close();
                }
            }
        
            db.close();
          }
        }else{
            mUit88.setText(getString(R.string.notestdata).toString());
        }
        //end -- UIT88
        
        //UIT86, internal again
        File file3 = getDatabasePath("midtestinternal.db");
        if (file3.exists()) {
            // Same sequence for midtestinternal.db with selector 4; its view is hidden in
            // onCreate, so this text is filled but not shown.
            db = new DBAdapter(this,UIT86);
            if (db != null) {
            db.open();
            cur = null;
            ok_count = 0;
            err_count = 0;
            try 
            {
                cur = db.getResultTitle("1");
                ok_count = cur.getCount();
            } catch (SQLException e) {
                    e.printStackTrace();
            } finally {
                cur.close();
            }
            
            try 
            {
                cur = db.getResultTitle("2");
                err_count = cur.getCount();
                
                // Returning here ends onResume; this is the last section, so nothing else is
                // skipped.
                if(err_count == 0 && ok_count == 0)
                {
                    sbInternal.append(getString(R.string.notestdata));
                    mUit86.setText(sbInternal.toString());
                    cur.close();
                    db.close();
                    return;
                }
                
                if (cur != null && err_count > 0) {
                        sbInternal.append(getString(R.string.error) + "(");
                        sbInternal.append(Integer.toString(err_count));
                        sbInternal.append("):\n");
                   while(cur.isAfterLast() == false)
                   {
                            sbInternal.append(cur.getString(0));
                            sbInternal.append("--");
                            sbInternal.append(convert(cur.getString(1)));
                            sbInternal.append("\n");
                        cur.moveToNext();
                   }
                   sbInternal.append("\n");
                }
            } catch (SQLException e) {
                e.printStackTrace();
                } finally {
                    cur.close();
                } 
            {
                try 
                {
                    cur = db.getResultTitle("0");
                    notest_count = cur.getCount();
                    if (cur != null && notest_count > 0) {
                        sbInternal.append(getString(R.string.no_test)+ "(");
                        sbInternal.append(Integer.toString(notest_count));
                        sbInternal.append("):\n");
                        while(cur.isAfterLast() == false)
                        {
                            sbInternal.append(cur.getString(0));
                            sbInternal.append("--");
                            sbInternal.append(convert(cur.getString(1)));
                            sbInternal.append("\n");
                            cur.moveToNext();
                        }
                    }
                    
                    if(notest_count + err_count == 0)
                    {
                        sbInternal.append(getString(R.string.all_pass));
                        mUit86.setTextColor(Color.GREEN);
                    }
                    mUit86.setText(sbInternal.toString());
                       
                    } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    cur.close();
                }
            }
        
            db.close();
          }
        }else{
            mUit86.setText(getString(R.string.notestdata).toString());
        }
        //end -- UIT86
    } 
    
    /**
     * Returns true for every listed key, which marks the event handled and keeps it from the
     * activity's default handling, such as Back closing the screen. Any other key goes to the
     * superclass as usual. Because only the key code is checked, both the down and the up events
     * of a listed key are consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean consumed;   
        switch (event.getKeyCode())
        {
            case  KeyEvent.KEYCODE_HOME :
            case  KeyEvent.KEYCODE_BACK:
            case  KeyEvent.KEYCODE_CALL:
            case  KeyEvent.KEYCODE_ENDCALL:
            case  KeyEvent.KEYCODE_DPAD_UP:  
            case  KeyEvent.KEYCODE_DPAD_DOWN: 
            case  KeyEvent.KEYCODE_DPAD_LEFT:  
            case  KeyEvent.KEYCODE_DPAD_RIGHT: 
            case  KeyEvent.KEYCODE_DPAD_CENTER:  
            case  KeyEvent.KEYCODE_VOLUME_UP:  
            case  KeyEvent.KEYCODE_VOLUME_DOWN:
            case  KeyEvent.KEYCODE_POWER:
            case  KeyEvent.KEYCODE_CAMERA:
            case  KeyEvent.KEYCODE_ENTER:
            case  KeyEvent.KEYCODE_HEADSETHOOK:
            case  KeyEvent.KEYCODE_FOCUS:
            case  KeyEvent.KEYCODE_MENU:
            case  KeyEvent.KEYCODE_SEARCH:
                consumed = true;
                break;
            default:
                consumed = super.dispatchKeyEvent(event);
                break;
        }       
        return consumed;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    /**
     * Exit button handler; since Back is consumed above, this finish call is how the screen closes
     * itself.
     */
    View.OnClickListener listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        finish();
        }
    };

    /**
     * Treats the given text as the name of a string resource in the com.velrolia.midtest package
     * and returns that string. getIdentifier returns 0 when no such resource exists, and
     * getString(0) then throws; the catch turns that into returning the input unchanged. For
     * example, key_test yields the resource text if R.string.key_test exists, and key_test
     * otherwise.
     */
    String convert(String old) {
        String temp;
        try {
            int id = getResources().getIdentifier(old, "string", "com.velrolia.midtest");
            temp = getString(id);
        } catch(Exception e) {
            temp = old;  
        }
          return temp;
       }    
       
       /**
        * Builds the S/N display and the BT, FT, Wi-Fi and CIT summary fragments from the serial
        * number, and may overwrite UIT texts set by getNewMMIFlag. It reads mAPSN and the old and
        * new-fail flags, so it must run after getNewMMIFlag. It handles three cases: no serial
        * number, a number without spaces, and a number with a space, where fixed character
        * positions hold individual test results.
        */
       private void setSNandBTFT()
       {
           String barcodeNumber = null;
           // read serial number
           ITelephonyEx telephonyEx = ITelephonyEx.Stub.asInterface(ServiceManager.getService("phoneEx"));
           try{
               barcodeNumber = telephonyEx.getSerialNumber(); 
           }
           catch (RemoteException ex)
           {
               Log.i(TAG, "ex: " + ex);
           }
           Log.i(TAG, "barcodeNumber==" + barcodeNumber);
           
           // With no serial number every fragment is NoTest and PCBA_SN shows null, while SN still
           // shows the NVRAM-derived mAPSN; the UIT texts from getNewMMIFlag are left untouched.
           if (barcodeNumber == null) {
               if(isSupportLenovoSN == true)
               {
                 PCBA_SN =  "PCBA NO.:\nnull";
                 SN =  "[S/N]:\n" + mAPSN;
              }
              else
              {
                  SN =  "[S/N]:\n" + "null";
              }
               SNtext =  "S/N:NoTest, ";
               BTtext = "BT: NoTest, ";
               FTtext = "FT: NoTest, ";
               WifiBTtext = "WBT:NoTest, ";
               WifiFTtext = "WFT:NoTest, ";
               CITtext = "CIT:NoTest, ";
           } else if (barcodeNumber.indexOf(" ") == -1) {
               if(isSupportLenovoSN == true)
               {
                  PCBA_SN =  "PCBA NO.:\n"+barcodeNumber.trim();
                  SN =  "[S/N]:\n" + mAPSN;
               }
               else
               {
                   SN =  "[S/N]:\n" + barcodeNumber.trim();
               }
               SNtext =  "S/N:Pass,  ";
               BTtext = "BT: NoTest, ";
               FTtext = "FT: NoTest, ";
               WifiBTtext = "WBT:NoTest, ";
               WifiFTtext = "WFT:NoTest, ";
               CITtext = "CIT:NoTest, ";
           } else {
               if(isSupportLenovoSN == true)
               {
                   // PCBA_SN takes the text before the first space, e.g. ABC123 followed by a
                   // space and further fields gives ABC123.
                   PCBA_SN = "PCBA NO.:\n"+ barcodeNumber.substring(0,barcodeNumber.indexOf(" ")).trim();
                   SN =  "[S/N]:\n"+mAPSN;
                   Log.e("miditest ", "sam1  SN = " +SN);
               }
               else
               {
                   SN =  "[S/N]:\n" + barcodeNumber.substring(0,barcodeNumber.indexOf(" ")).trim();
               }
               SNtext =  "S/N:Pass,  ";        

               // The last three characters, trimmed, select BT and FT: a serial ending in 10P
               // gives BT and FT Pass, and one ending in a space and 10 trims to 10, which gives
               // BT Pass and FT NoTest. A first digit of 1, 2 or 3 picks the plain, 2G or 3G
               // wording, a second digit of 0 or 1 picks BT Pass or Fail, and a P or F suffix sets
               // FT. Any unlisted code gives NoTest for both.
               String btftString=barcodeNumber.substring(barcodeNumber.length()-3).trim();
               
               if ("10".equals(btftString)){
                     BTtext="BT: Pass, ";
                     FTtext="FT: NoTest, ";
                 }else if("10P".equals(btftString)){
                     BTtext="BT: Pass, ";
                     FTtext="FT: Pass, ";
                 }else if("10F".equals(btftString)){
                     BTtext="BT: Pass, ";
                     FTtext="FT: Fail, ";
                 }else if("11".equals(btftString)){
                     BTtext="BT: Fail, ";
                     FTtext="FT: NoTest, ";
                 }else if("20".equals(btftString)){
                     BTtext="BT: 2G Pass,";
                     FTtext="FT: NoTest, ";
                 }else if("20P".equals(btftString)){
                     BTtext="BT: 2G Pass, ";
                     FTtext="FT: 2G Pass, ";
                 }else if("20F".equals(btftString)){
                     BTtext="BT: 2G Pass, ";
                     FTtext="FT: 2G Fail, ";
                 }else if("21".equals(btftString)){
                     BTtext="BT: 2G Fail, ";
                     FTtext="FT: NoTest, ";
                 }else if("30".equals(btftString)){
                     BTtext="BT: 3G Pass, ";
                     FTtext="FT: NoTest, ";
                 }else if("30P".equals(btftString)){
                     BTtext="BT: 3G Pass, ";
                     FTtext="FT: 3G Pass, ";
                 }else if("30F".equals(btftString)){
                     BTtext="BT: 3G Pass, ";
                     FTtext="FT: 3G Fail, ";
                 }else if("31".equals(btftString)){
                     BTtext="BT: 3G Fail, ";
                     FTtext="FT: NoTest, ";
                 }else {
                     BTtext="BT: NoTest, ";
                     FTtext="FT: NoTest, ";
                 }
              // Index 57 is read only when NVRAM had an old record or a new Fail flag for UIT87.
              // With an old record, P, F or any other character gives Pass, Fail or NoTest. With a
              // new Fail flag, P or F replaces the text, and any other character keeps the Fail
              // set by getNewMMIFlag. The serial number must then be at least 58 characters long.
              if(mIsOld87 == true || mNew87Fail == true)
              {
                if ((barcodeNumber.charAt(57)) == 'P') {
                    UIT87text = "UIT87:Pass, ";
                    Log.v("Midtest-TestReport", "robin:UIT87:Pass");
                } else if ((barcodeNumber.charAt(57)) == 'F') {
                    UIT87text = "UIT87:Fail, ";
                    Log.v("Midtest-TestReport", "robin:UIT87:Fail");
                } else {
                    if(mIsOld87)
                               UIT87text= "UIT87:NoTest, ";
                    Log.v("Midtest-TestReport", "robin:UIT87:NoTest");
                }
              }
             // Same rule for UIT89, using index 59, which needs a serial number of at least 60
             // characters.
             if(mIsOld89 == true || mNew89Fail == true)
              {
                if ((barcodeNumber.charAt(59)) == 'P') {
                    UIT89text = "UIT89:Pass, ";
                    Log.v("Midtest-TestReport", "robin:UIT89:Pass");
                } else if ((barcodeNumber.charAt(59)) == 'F') {
                    UIT89text = "UIT89:Fail, ";
                    Log.v("Midtest-TestReport", "robin:UIT89:Fail");
                } else {
                    if(mIsOld89)
                        UIT89text= "UIT89:NoTest, ";
                    Log.v("Midtest-TestReport", "robin:UIT89:NoTest");
                }
              }
            // Indexes 30, 31 and 54 are read in this branch without any flag check, so the number
            // must be at least 55 characters long. Index 30 maps P, F or anything else to Pass,
            // Fail or NoTest for WBT.
            if ((barcodeNumber.charAt(30)) == 'P') {
                WifiBTtext = "WBT:Pass, ";
                Log.v("Midtest-TestReport", "robin:WBT:Pass,");
            } else if ((barcodeNumber.charAt(30)) == 'F') {
                WifiBTtext = "WBT:Fail, ";
                Log.v("Midtest-TestReport", "robin:WBT:Fail,");
            } else {
                WifiBTtext = "WBT:NoTest, ";
                Log.v("Midtest-TestReport", "robin:WBT:NoTest,");
            }

             // Same rule for UIT88 at index 58. These texts carry no trailing comma, unlike the
             // NVRAM versions, and UIT88 is the last fragment of the summary line.
             if(mIsOld88 == true || mNew88Fail == true)
             {
                if ((barcodeNumber.charAt(58)) == 'P') {
                    UIT88text = "UIT88:Pass" ;
                    Log.v("Midtest-TestReport", "robin:WBT:Pass");
                } else if ((barcodeNumber.charAt(58)) == 'F') {
                    UIT88text = "UIT88:Fail";
                    Log.v("Midtest-TestReport", "robin:WBT:Fail");
                } else {
                    if(mIsOld88)
                        UIT88text= "UIT88:NoTest";
                    Log.v("Midtest-TestReport", "robin:WBT:NoTest");
                }
              }
             // internal again
             if(mIsOld86 == true)
             {
                // Index 56 is mapped like the others, and because only an old record reaches here,
                // a character other than P or F writes NoTest.
                if ((barcodeNumber.charAt(56)) == 'P') {
                    UIT86text = "UIT86:Pass";
                    Log.v("Midtest-TestReport", "robin:WBT:Pass");
                } else if ((barcodeNumber.charAt(56)) == 'F') {
                    UIT86text = "UIT86:Fail";
                    Log.v("Midtest-TestReport", "robin:WBT:Fail");
                } else {
                    UIT86text = "UIT86:NoTest";
                    Log.v("Midtest-TestReport", "robin:WBT:NoTest");
                    }
            } 
            // Index 31 gives the WIFI fragment that the summary shows, separate from the index-30
            // WBT result.
            if ((barcodeNumber.charAt(31)) == 'P') {
                WifiFTtext = "WIFI:Pass, ";
            } else if ((barcodeNumber.charAt(31)) == 'F') {
                WifiFTtext = "WIFI:Fail, ";
            } else {
                WifiFTtext = "WIFI:NoTest, ";
            }
            
            // Index 54 gives the CIT fragment, with the same P, F or NoTest mapping.
            if ((barcodeNumber.charAt(54)) == 'P') {
                CITtext = "CIT:Pass, ";
            } else if ((barcodeNumber.charAt(54)) == 'F') {
                CITtext = "CIT:Fail, ";
            } else {
                CITtext = "CIT:NoTest, ";
            }         
           }
           // In the PCBA case mSn shows PCBA_SN above SN on two lines; otherwise it shows only SN
           // with a trailing newline.
           if(isSupportLenovoSN == true)
           {
               mSn.setText(PCBA_SN+"\n"+SN);
           }
           else
           {
               mSn.setText(SN+"\n");
           }
           
    }
    
        /**
         * Twelve characters from the start of the NVRAM record, appended by getNewMMIFlag. It
         * starts empty, so when the read fails SN shows nothing after its label.
         */
        String mAPSN = "";
    /**
     * Reads record 60 from the NvRAMAgent service into mBuff, then derives mAPSN from its first 12
     * bytes and the UIT87, UIT88, UIT86 and UIT89 results from bytes 161, 162, 168 and 163. For
     * UIT87, UIT88 and UIT89, a result byte of 80 sets Pass, 70 sets Fail and marks a new-style
     * failure, and any other value sets NoTest and marks the record as old, which tells
     * setSNandBTFT to consult the serial number instead. UIT86 uses the same values but sets no
     * flag on Fail.
     */
    private void getNewMMIFlag() 
    {
        byte [] mBuff = null;

        try
        {
            byte MMI_NEW_FLAG_TEST_RESULT87_I = 60;
            IBinder binder = ServiceManager.getService("NvRAMAgent");
            NvRAMAgent agent = NvRAMAgent.Stub.asInterface(binder);
            try
            {
                // If readFile throws, all four UIT texts become NoTest and mBuff stays null. The
                // parsing below is then skipped and every old and new-fail flag stays false, so
                // setSNandBTFT leaves these NoTest texts alone.
                mBuff = agent.readFile(MMI_NEW_FLAG_TEST_RESULT87_I);
            }
            catch (Exception e)
            {
                UIT87text= "UIT87:NoTest, ";
                UIT88text= "UIT88:NoTest, ";
                UIT89text= "UIT89:NoTest, ";
                UIT86text= "UIT86:NoTest, ";
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            // An exception from looking up the service skips the inner block, leaving the UIT
            // texts unset, so they appear as null in the summary line.
            e.printStackTrace();
        }

        if (mBuff != null) {
            // Each of the first 12 bytes becomes one char by its numeric value, e.g. a byte of 65
            // gives A, so the record must hold at least 12 bytes; a zero byte is appended as a NUL
            // character rather than ending the text.
            for (int i=0; i<12; i++){

                char mValue = (char)(new Byte(mBuff[i])).intValue();  
                mAPSN = mAPSN + String.valueOf(mValue);
            }
        }

        // Index 168 is read below, so a non-null record must hold at least 169 bytes.
        if(mBuff != null)
        {
            // Byte.toString gives the signed decimal value, so the strings 80 and 70 match the
            // 0x50 and 0x46 of the note: a byte of 0x50 produces 80 and selects Pass.
            String ss87 = new Byte(mBuff[161]).toString();  // 0x50:Pass,0x46:fail
            if("80".equals(ss87))
            {
                UIT87text= "UIT87:Pass, ";
            }
            else if("70".equals(ss87))
            {
                UIT87text= "UIT87:Fail, ";
                mNew87Fail = true;
                
            }else{
                UIT87text= "UIT87:NoTest, ";
                mIsOld87 = true;
            }
             
            String ss88 = new Byte(mBuff[162]).toString();  // 0x50:Pass,0x46:fail
            if("80".equals(ss88))
            {
                UIT88text= "UIT88:Pass, ";
            }
            else if("70".equals(ss88))
            {
                UIT88text= "UIT88:Fail, ";
                mNew88Fail = true;
            }else{
                UIT88text= "UIT88:NoTest, ";
                mIsOld88 = true;
            }
            
            // Unlike the other three results, a UIT86 Fail sets no flag, so setSNandBTFT does not
            // revisit it.
            String ss86 = new Byte(mBuff[168]).toString();  // 0x50:Pass,0x46:fail
            if("80".equals(ss86))
            {
                UIT86text= "UIT86:Pass,";
            }
            else if("70".equals(ss86))
            {
                UIT86text= "UIT86:Fail,";
            }else{
                UIT86text= "UIT86:NoTest,";
                mIsOld86 = true;
         }

            String ss89 = new Byte(mBuff[163]).toString(); // 0x50:Pass,0x46:fail
            if( "80".equals(ss89))
            {
                UIT89text= "UIT89:Pass, ";
           
            }
            else if("70".equals(ss89))
            {
                UIT89text= "UIT89:Fail, ";
                mNew89Fail = true;
            }else{
                UIT89text= "UIT89:NoTest, ";
                mIsOld89 = true;
            }
        }
  }
}
