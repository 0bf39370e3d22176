/*
 * Runs a dual-SIM presence test and hands a result code back to whatever started this activity.
 * onCreate asks ITelephonyEx whether slots 0 and 1 hold a card, reads the stored per-slot pass
 * flags from Settings.Global, and builds a PASS or FAIL report in sb. The OK button is enabled
 * only for a passing report. The OK and error buttons and the Home key all end through destroy,
 * with result codes 1, -2 and 2. The reboot dialog path persists the flags and sends a broadcast
 * through writeResult1.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mediatek.common.telephony.ITelephonyEx;

public class MultipleSimStatusCheck extends Activity {
	private final String TAG = "SimStatusCheck";
	private boolean mResult = false;
	StringBuilder sb = new StringBuilder();
	/**
	 * Per-slot pass flags loaded in onCreate from the midtest_sim1_pass and midtest_sim2_pass
	 * settings, where a nonzero value means true. The OK listener and writeResult1 write them back
	 * as 1.
	 */
	private boolean passSim1;
	private boolean passSim2;
	private boolean isSinglebyMode;
	private TextView mMainView;
	private String mTitle = null;
	private String mPass1 = null;
	private String mError1 = null;
	private String mPass2 = null;
	private String mError2 = null;
	Button local_ok_button ;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simstatuscheck);
	
			
		TextView TV = (TextView) findViewById(R.id.test);
		mMainView =(TextView) findViewById(R.id.testinfo);
	
		// The CDMA phone type picks the Uim label resources and every other type picks the Sim
		// ones. The has-test and not-test strings below are the same for both.
		switch (TelephonyManager.getDefault().getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				mTitle = getString(R.string.Uim).toString();
				mPass1 = getString(R.string.Uim1_has_insert).toString();
				mError1 = getString(R.string.Uim1_not_insert).toString();
				mPass2 = getString(R.string.Uim2_has_insert).toString();
				mError2 = getString(R.string.Uim2_not_insert).toString();
				break;
			default:
				mTitle = getString(R.string.Sim).toString();
				mPass1 = getString(R.string.Sim1_has_insert).toString();
				mError1 = getString(R.string.Sim1_not_insert).toString();
				mPass2 = getString(R.string.Sim2_has_insert).toString();
				mError2 = getString(R.string.Sim2_not_insert).toString();
				break;
		}
		String mSim1HasTest = getString(R.string.sim1_has_test).toString();
		String mSim2HasTest = getString(R.string.sim2_has_test).toString();
		String mSim1NotTest = getString(R.string.sim1_not_test).toString();
		String mSim2NotTest = getString(R.string.sim2_not_test).toString();
		TV.setText(mTitle);
		TV.setTextColor(Color.RED);

		local_ok_button = (Button) findViewById(R.id.ok_button);
		Button local_error_button = (Button) findViewById(R.id.error_button);
		local_ok_button.setOnClickListener(listener);
		local_error_button.setOnClickListener(listener2);

		ITelephonyEx iTel = ITelephonyEx.Stub.asInterface(ServiceManager.getService("phoneEx"));

		boolean hasSim1 = false;
		boolean hasSim2 = false;

		// slot 0 is SIM1, slot 1 is SIM2
	    try {
			// A RemoteException leaves the flag false, so a failed query reads the same as an
			// empty slot.
			hasSim1 = iTel.hasIccCard(0);
	    } catch (RemoteException e) {

	    }
	    try {
		    hasSim2 = iTel.hasIccCard(1);
	    } catch (RemoteException e) {

	    }
	    
	    
	    // single standby mode is not used
	    isSinglebyMode=false;
		// A missing setting defaults to 0, which reads as not yet passed.
		passSim1=Settings.Global.getInt(this.getContentResolver(), "midtest_sim1_pass", 0) != 0;
		passSim2=Settings.Global.getInt(this.getContentResolver(), "midtest_sim2_pass", 0) != 0;
		Log.v("","jdoepassSim1:"+passSim1+"  /passSim2:"+passSim2);

		// Each of the four cases writes a PASS or FAIL header and then one line per slot. For
		// example, with slot 0 empty and slot 1 holding a card, the report is FAIL, the slot 1
		// not-inserted text, then the slot 2 inserted text, and OK stays disabled.
		if (hasSim1 && hasSim2) {
			sb.append("PASS\n");
			sb.append(mPass1 + "\n");
			sb.append(mPass2 + "\n");
			mResult = true;
			mMainView.setText(sb);

			local_ok_button.setEnabled(true);

		} else if (!hasSim1 && hasSim2) {
			// In single-standby mode, a card in slot 1 only counts as a pass. Slot 2 is marked
			// passed, and slot 1 is listed from its stored flag rather than as missing.
			if(isSinglebyMode==true)
			{
				passSim2=true;
				sb.append("PASS\n");
				if(passSim1 == true)
				{
					sb.append(mSim1HasTest+"\n");
				}else
				{
					sb.append(mSim1NotTest+"\n");
				}
				sb.append(mPass2+"\n");
				mMainView.setText(sb);
				local_ok_button.setEnabled(true);
			}else
			{
				sb.append("FAIL\n");
				sb.append(mError1+"\n");
				sb.append(mPass2+"\n");
				mMainView.setText(sb);
				local_ok_button.setEnabled(false);
			}

		} else if (hasSim1 && !hasSim2) {
			if(isSinglebyMode==true)
			{
				passSim1=true;
				sb.append("PASS\n");
				sb.append(mPass1+"\n");
				if(passSim2 == true)
				{
					sb.append(mSim2HasTest+"\n");
				}else
				{
					sb.append(mSim2NotTest+"\n");
				}
				mMainView.setText(sb);
				local_ok_button.setEnabled(true);
			}else
			{
				sb.append("FAIL\n");
				sb.append(mPass1+"\n");
				sb.append(mError2+"\n");
				mMainView.setText(sb);
				local_ok_button.setEnabled(false);
			}

		} else if (!hasSim1 && !hasSim2) {
			sb.append("FAIL\n");
			if(isSinglebyMode==true)
			{
					if(passSim1 == true)
					{
						sb.append(mSim1HasTest+"\n");
					}else
					{
						sb.append(mError1+"\n");
					}
				if(passSim2 == true)
				{
					sb.append(mSim2HasTest+"\n");
				}else
				{
					sb.append(mError2+"\n");
				}
			}else
			{
				sb.append(mError1+"\n");
				sb.append(mError2+"\n");
			}
			mMainView.setText(sb);
			local_ok_button.setEnabled(false);
		}
	}
		/**
		 * In single-standby mode, OK persists both flags and finishes with 1 only if both have
		 * passed. Otherwise it opens the reboot dialog for the slot that passed, using 0 for slot
		 * 1 and 1 for slot 2. If neither passed, nothing happens. In any other mode OK finishes
		 * with 1.
		 */
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isSinglebyMode==true)
				{
					if(passSim1==true&&passSim2==true)
					{
						Settings.Global.putInt(getContentResolver(),"midtest_sim1_pass", 1);
						Settings.Global.putInt(getContentResolver(),"midtest_sim2_pass", 1);
						destroy(1);
					}else if(passSim1 == true)
					{
						Log.v("","jdoepassSim1-1");

						showRebootDialog(0);		
					}else if(passSim2==true)
					{
						Log.v("","jdoepassSim2-1");
						showRebootDialog(1);
					}
				}else
				{
					destroy(1);
				}
				
			}
		};
		/**
		 * The error button finishes with result -2.
		 */
		View.OnClickListener listener2 = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				destroy(-2);
			}
		};

	
	/**
	 * setResult runs before finish so the caller receives res along with an empty Intent.
	 */
	private void destroy(int res) {
		Intent mIntent = new Intent();
		setResult(res, mIntent);
		finish();
	}

	/**
	 * Any simId other than 0 or 1 leaves the dialog without a message. Reboot later finishes with
	 * -2. Reboot now calls writeResult1 and then shows a non-cancelable indeterminate progress
	 * dialog, leaving this activity open.
	 */
	private void showRebootDialog(int simId) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sim_status_test);	
		if(simId==0)
		{
			builder.setMessage(R.string.sim_test_success_1);
		}else if(simId==1)
		{
			builder.setMessage(R.string.sim_test_success_2);
		}
		
		builder.setNegativeButton(R.string.reboot_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				destroy(-2);
			}
		});
		builder.setPositiveButton(R.string.reboot_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Log.v("","jdoevalue:");
					writeResult1();
					ProgressDialog.show(MultipleSimStatusCheck.this, null,
							getString(R.string.single_standby_switch_process_message), true, false);
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not persist screen timeout setting", e);
				}
			}
		});
		AlertDialog dialog = builder.create();
		// The window type is set before show() so the dialog is created as a system alert window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		
	}
	
	/**
	 * The listed keys return true without reaching super, so they are consumed and do nothing.
	 * Home finishes with 2, but only on key release, so the press does not also trigger it.
	 * Unlisted keys go through normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					Log.d(TAG, "destroy 2");
					destroy(2);
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
		}
		return ret;
	}
		/**
		 * This only ever sets flags to 1 and never clears them, so a slot that passed earlier
		 * stays passed. It then sends the broadcast built below without waiting for any reply.
		 */
		private void writeResult1() {
		
			if(passSim1==true)
			{
				Settings.Global.putInt(this.getContentResolver(),"midtest_sim1_pass", 1);
			}	
			if(passSim2==true)
			{				
				Settings.Global.putInt(this.getContentResolver(),"midtest_sim2_pass", 1);
			}
			Intent mSendAction = new Intent("com.android.External.MMI87_TEST");
			mSendAction.putExtra("MSG", "switch_sim");
			mSendAction.putExtra("item", "change_card");
			Log.v("SimStatusCheck", "asmith::sendBroadcastAction2:oncreate");
			sendBroadcast(mSendAction);
			
		}

}
