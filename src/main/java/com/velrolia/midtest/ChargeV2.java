/*
 * Runs a charging test screen. A Handler loop reads battery and charger figures from sysfs files
 * every SAMPLE_STEP milliseconds, and an ACTION_BATTERY_CHANGED receiver supplies the plug type
 * and charge status. Both paths end in showResult, which redraws the readings and picks pass,
 * unsure or fail. The OK button is enabled only for a pass or a full battery. The buttons finish
 * with result 1 or -1, and the Home key finishes with 2; each of these first removes the polling
 * callback.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ChargeV2 extends Activity  {

	private final String TAG = "Midtest-charge";

    private FileReader mChargerCurrent = null;
    private int mChargerCurrentValue = 0;
    /**
     * Read into mChargerCurrentValue and shown as the charger current.
     */
    private final String mBatteryAverageCurrent = "/sys/class/power_supply/battery/BatteryAverageCurrent";  //mA

    private FileReader mChargerVoltage = null;
    private int mChargerVoltageValue = 0;
    /**
     * Read into mChargerVoltageValue; showResult divides it by 1000 to show volts, so the file is
     * taken to hold millivolts.
     */
    private final String mChargerVoltageString = "/sys/class/power_supply/battery/ChargerVoltage";
    
    private File file = null;
    /**
     * Set from the "plugged" extra of each battery broadcast; 0 means no charger, and showResult
     * then shows both charger values as 0.
     */
    private int mPlugtype = 0;
	private TextView Voltage;
	private TextView Current;
    Button okButton;
    private FileReader mrealChargeCurrentReader = null;
    private FileReader mBatteryVoltageReader = null;
	
    private TextView mRealChargeCurrentView;
    private TextView mBatteryVoltageView;
    private final String realChargeCurrentFile = "/sys/class/power_supply/battery/current_now";  //mA
    private final String batteryVoltage = "/sys/class/power_supply/battery/batt_vol";  //mV
    private double mRealChargeCurrent = 0.0;
    /**
     * Volts: the batt_vol reading is divided by 1000.0, so 3850 becomes 3.85.
     */
    private double mBatteryVoltagevalue = 0.0;
	
    /**
     * Set from the "status" extra of each battery broadcast; it chooses the branch taken in
     * showResult.
     */
    private int mStatusValue = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Counts samples since the last low reading was shown. High readings raise it but never reset
     * it, so after a run of them the next low reading shows at once.
     */
    private int mSampleCount = 0;
    /**
     * A current_now value above this is shown on the sample it is read in; lower values wait for
     * SAMPLE_COUNT samples.
     */
    private final int REAL_CHARGE_CURRENT_THRESHOLD = 400;
    private int SAMPLE_STEP = 100; // 100ms
    private int SAMPLE_COUNT = 15;
    private Handler handler = new Handler();
    /**
     * Reposts itself on every run, so polling goes on, paused or not, until the test ends and it is removed.
     */
    private Runnable processReadRealChargeCurrent = new Runnable() {
    	public void run() {
    		prepareFileAccess();
    		Log.d(TAG, "processReadRealChargeCurrent ");
    		handler.postDelayed(processReadRealChargeCurrent, SAMPLE_STEP);
    	}
    };
	
    private TextView mTextView;
    private TextView mStatus;
    private TextView mResult;
    
    private IntentFilter mIntentFilter;
    
    private int mId;
	
    /**
     * Splits tenths into whole and fractional parts: 37 gives tens 3 and remainder 37 - 30 = 7, so
     * the result is "3.7".
     */
    private final String tenthsToFixedString(int x) {
        int tens = x / 10;
        return Integer.toString(tens) + "." + (x - 10 * tens);
    }
	
	/**
	 * Ends the test with result code res. A reader still null because no poll has run throws, and
	 * the generic catch absorbs it, skipping the later closes. The callback is removed before
	 * finish so no further sample runs on the finishing activity.
	 */
	private void destroy(int res){		
		try{
			mrealChargeCurrentReader.close();
			mBatteryVoltageReader.close();
			mChargerCurrent.close();
			mChargerVoltage.close();
		} catch (IOException e){
			e.printStackTrace();
		} catch(Exception e){
			Log.e(TAG, "destroy--exception=" + e);
		}
		handler.removeCallbacks(processReadRealChargeCurrent);
        Intent mIntent = new Intent();
        setResult(res, mIntent);
		finish();
	}
	
	/**
	 * OK button: ends the test with result code 1.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(1);
		}
	};	
	
	/**
	 * Error button: ends the test with result code -1.
	 */
	View.OnClickListener listener2 = new View.OnClickListener() {
		public void onClick(View v) {
			destroy(-1);
		}
	};

	/**
	 * Reads four sysfs files in turn, each into a buffer sized by File.length(), and parses the
	 * text without its final character, the line end. For example, "1200\n" reads 5 chars and
	 * parses "1200". An IOException on any file returns false and leaves that value and all later
	 * values unchanged.
	 */
	boolean prepareFileAccess() {		
		try{			
			char[] igore = null;
			int igorelen = 0;
			// Fallback when current_now yields one char or fewer; 420 is above the threshold, so
			// it is shown at once.
			int temp = 420;
			//read current mRealChargeCurrent
			file = new File(realChargeCurrentFile);
			mrealChargeCurrentReader = new FileReader(file);
			igore = new char[(int)file.length()];
			igorelen = mrealChargeCurrentReader.read(igore);
			mrealChargeCurrentReader.close();
			// More than one char is needed so that dropping the line end still leaves a digit to
			// parse.
			if(igorelen > 1)
			temp = Integer.parseInt(new String(igore, 0, igorelen - 1));
			
			file = new File(batteryVoltage);
			mBatteryVoltageReader = new FileReader(file);
			igore = new char[(int)file.length()];
			igorelen = mBatteryVoltageReader.read(igore);
			mBatteryVoltageReader.close();
			if(igorelen > 1)
			mBatteryVoltagevalue = Integer.parseInt(new String(igore, 0, igorelen - 1)) / 1000.0;

			//read mChargerCurrentValue(mA)
			file = new File(mBatteryAverageCurrent);			
			mChargerCurrent = new FileReader(file);
			igore = new char[(int)file.length()];

			igorelen = mChargerCurrent.read(igore);
			mChargerCurrent.close();
			if(igorelen > 1)
				mChargerCurrentValue = Integer.parseInt(new String(igore, 0, igorelen - 1));

			//read mChargerVoltageStrngValue(mV)
			file = new File(mChargerVoltageString);			
			mChargerVoltage = new FileReader(file);
			igore = new char[(int)file.length()];

			igorelen = mChargerVoltage.read(igore);
			mChargerVoltage.close();
			if(igorelen > 1)
				mChargerVoltageValue = Integer.parseInt(new String(igore, 0, igorelen - 1));

			mSampleCount ++;
			// Readings over 400 mA show at once. A reading of 350 is held back until the 15th
			// sample, then shown, and the count restarts.
			if(temp > REAL_CHARGE_CURRENT_THRESHOLD) {
				mRealChargeCurrent = temp;
				showResult();
			} else {
				if(mSampleCount >= SAMPLE_COUNT) {
					mRealChargeCurrent = temp;
					showResult();
					mSampleCount = 0;
				}
			}
			Log.d(TAG,"mRealChargeCurrent = "+mRealChargeCurrent + 
					" mBatteryVoltagevalue=" + mBatteryVoltagevalue + 
					"  mChargerVoltageValue=" + mChargerVoltageValue+ 
					"  mChargerCurrentValue=" + mChargerCurrentValue);		
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
    /**
     * Redraws every reading and the verdict from the latest polled values plus mPlugtype and
     * mStatusValue. It is called from both the polling loop and the battery receiver, and both run
     * on the main thread.
     */
    private void showResult(){
    	int charger_voltage = (mPlugtype == 0) ? 0 : mChargerVoltageValue;
    	int charger_current = (mPlugtype == 0) ? 0 : mChargerCurrentValue;
    	Voltage.setText(getString(R.string.charge_voltage)+charger_voltage / 1000.0+"V");
    	Current.setText(getString(R.string.charge_current)+charger_current+ "mA");
		
        String statusString = getString(R.string.battery_info_status_label);
        String chargeResult = getString(R.string.battery_info_result);
		
		mRealChargeCurrentView.setText(getString(R.string.realCharegeCurren_label)+mRealChargeCurrent+ "mA");
		mBatteryVoltageView.setText(getString(R.string.batteryVoltage_label)+mBatteryVoltagevalue+"V");

        if(mStatusValue == BatteryManager.BATTERY_STATUS_CHARGING){
            // High battery voltage with little charger current counts as unsure and keeps OK
            // disabled; for example, 150 mA at 4.15 V lands here.
            if(charger_current <= 200 && (mBatteryVoltagevalue > 4.1) && (mPlugtype > 0 )) {
                statusString = statusString + getString(R.string.battery_info_status_charging);
                chargeResult = chargeResult + getString(R.string.battery_info_result_unsure);
                mStatus.setTextColor(0xFFFF33FF);
                okButton.setEnabled(false);
            } else if(mRealChargeCurrent > 400 && charger_current > 400 && (mPlugtype > 0 )) {
                // A pass needs both the polled current_now value and the charger current above 400
                // mA, with a charger plugged in.
                statusString = statusString + getString(R.string.battery_info_status_charging);
                chargeResult = chargeResult + getString(R.string.battery_info_result_pass);
                mStatus.setTextColor(0xFF0033FF);
                okButton.setEnabled(true);
            } else {
                statusString = statusString + getString(R.string.battery_info_status_not_charging);
                chargeResult = chargeResult + getString(R.string.battery_info_result_fail);
                mStatus.setTextColor(0xFFFF33FF);
                okButton.setEnabled(false);
            }
        }else if(mStatusValue == BatteryManager.BATTERY_STATUS_DISCHARGING){
            //mStatusValue = 3
            mStatus.setTextColor(0xFFFF33FF);
			// Below 4000 mV the charger readouts are overwritten with zeros; when unplugged,
			// charger_voltage is already 0, so this always happens then.
			if(charger_voltage < 4000){
				Voltage.setText(getString(R.string.charge_voltage)+"0V");
				Current.setText(getString(R.string.charge_current)+"0mA");
				mRealChargeCurrentView.setText(getString(R.string.realCharegeCurren_label)+"0mA");
			}
			statusString = statusString + getString(R.string.battery_info_status_discharging);
			chargeResult = chargeResult + getString(R.string.battery_info_result_fail);
			okButton.setEnabled(false);
        }else if(mStatusValue == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
            //mStatusValue = 4
            mStatus.setTextColor(0xFFFF33FF);
			if(charger_voltage < 4000){
				Voltage.setText(getString(R.string.charge_voltage)+"0V");
				Current.setText(getString(R.string.charge_current)+"0mA");
				mRealChargeCurrentView.setText(getString(R.string.realCharegeCurren_label)+"0mA");
			}
			statusString = statusString + getString(R.string.battery_info_status_not_charging);
			chargeResult = chargeResult + getString(R.string.battery_info_result_fail);
			okButton.setEnabled(false);
        }else if(mStatusValue == BatteryManager.BATTERY_STATUS_FULL){
            //mStatusValue = 5
            mStatus.setTextColor(0xFF33FF00);
			if(charger_voltage < 4000){
				Voltage.setText(getString(R.string.charge_voltage)+"0V");
				Current.setText(getString(R.string.charge_current)+"0mA");
				mRealChargeCurrentView.setText(getString(R.string.realCharegeCurren_label)+"0mA");
			}
			statusString = statusString + getString(R.string.battery_info_status_full);
			chargeResult = chargeResult + getString(R.string.battery_info_result_fail);
			// A full battery enables OK even though the result text reads fail.
			okButton.setEnabled(true);
        }else {
            //mStatusValue = 1: state unknown
            mStatus.setTextColor(0xFFFF3366);
			if(charger_voltage < 4000){
				Voltage.setText(getString(R.string.charge_voltage)+"0V");
				Current.setText(getString(R.string.charge_current)+"0mA");
				mRealChargeCurrentView.setText(getString(R.string.realCharegeCurren_label)+"0mA");
			}
			statusString = statusString + getString(R.string.battery_info_status_unknown);
			chargeResult = chargeResult + getString(R.string.battery_info_result_fail);
			okButton.setEnabled(false);
        }
        
        mStatus.setText(statusString);
        mResult.setText(chargeResult);
    }
	
	/**
	 * Copies plug type and status from ACTION_BATTERY_CHANGED and redraws; because that broadcast
	 * is sticky, one arrives as soon as onResume registers.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent){				
		    String action = intent.getAction();			
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)){
				mPlugtype = intent.getIntExtra("plugged", 0);				
				mStatusValue = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);			
				showResult();								
			}
		}
	};
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.battery_info_v2);       
		
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        okButton = (Button) findViewById(R.id.ok_button);
		Button errorButton = (Button) findViewById(R.id.error_button);	
		okButton.setOnClickListener(listener);
		errorButton.setOnClickListener(listener2);
		
		TextView tv = (TextView)findViewById(R.id.testagain);
		tv.setText(getString(R.string.testagainaftertestover).toString());

		Voltage=(TextView)findViewById(R.id.Voltage);
		Current=(TextView)findViewById(R.id.Current);
		
		// OK starts disabled; only showResult enables it.
		okButton.setEnabled(false);	

		mRealChargeCurrentView=(TextView)findViewById(R.id.realChargeCurrent);
		mBatteryVoltageView=(TextView)findViewById(R.id.batteryVoltage);
        mRealChargeCurrent = 0.0;
        handler.postDelayed(processReadRealChargeCurrent, SAMPLE_STEP);
        Log.d(TAG, "send processReadPointCurrent ");
	}

	@Override
	public void onResume(){
		super.onResume();
		
        mStatus = (TextView)findViewById(R.id.status);
        mResult = (TextView)findViewById(R.id.result);
		
		// Registered here and removed in onPause, so status and plug type update only while the
		// screen is in front.
		registerReceiver(mIntentReceiver, mIntentFilter);
		
        // Cleared so that the first redraw after resuming shows 0 mA, and a charging test fails,
        // until the next accepted sample.
        mRealChargeCurrent = 0.0;
	}

	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(mIntentReceiver);
	}

	/**
	 * Swallows the listed keys, Back included, by returning true, so the test is left only through
	 * its buttons or Home; every other key gets the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
			// Acts only on the key release (action 1): it sets result code 2, stops polling and
			// finishes; the press itself is still consumed.
			if(event.getAction() == 1){
				Intent mIntent = new Intent();
				setResult(2, mIntent);
				handler.removeCallbacks(processReadRealChargeCurrent);
				finish();
			}			
			break;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;			
		}
		return ret;
	}
}
