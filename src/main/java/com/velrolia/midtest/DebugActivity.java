/*
 * Debug menu built from the debug_activity preference XML. Five preferences are looked up by key
 * and all share one click listener, which branches on the clicked key. The LCD entry opens a
 * dialog with VersionInfo.getLcdInfo(), the MTP entry opens a confirm dialog, and the others only
 * log.
 */
package com.velrolia.midtest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.WindowManager;

public class DebugActivity extends PreferenceActivity {
    private CheckBoxPreference mSS;
    private Preference mSleepLog;
    private Preference mLcd;
    private Preference mMtp;
    private Preference mSettings;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.debug_activity);
	// Each of these keys must exist in the XML; a missing one leaves its field null and init
	// throws.
	mSS = (CheckBoxPreference)findPreference("debug_ss");
        mSleepLog = findPreference("debug_sleeplog");
        mLcd = findPreference("debug_lcd");
        mMtp = findPreference("debug_mtp");
        mSettings = findPreference("debug_settings");

	init();
    }
    
    private void init(){
	mSS.setOnPreferenceClickListener(mPreferenceClickListener);
        mSleepLog.setOnPreferenceClickListener(mPreferenceClickListener);
        mLcd.setOnPreferenceClickListener(mPreferenceClickListener);
        mMtp.setOnPreferenceClickListener(mPreferenceClickListener);
        mSettings.setOnPreferenceClickListener(mPreferenceClickListener);
    }
    
	private final void showLcdDialog() {
		// A single OK button that only dismisses the dialog.
		new AlertDialog.Builder(this)
		        .setTitle(R.string.lcd_tile)
		        .setMessage(VersionInfo.getLcdInfo())
		        .setPositiveButton(R.string.ok, null)
                        .show();
        }

        private final void showMtpDialog() {
                // Both buttons dismiss the dialog; the positive one also logs.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mtp_tile);
		builder.setMessage(R.string.mtp_message);
		builder.setNegativeButton(R.string.factory_restore_cancel, null);
		builder.setPositiveButton(R.string.factory_restore_ok,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
			        Log.d("Midtest-Debug","-----------onClick----------");
			    }});
		AlertDialog dialog = builder.create();
		// TYPE_SYSTEM_ALERT draws the dialog above other windows; the platform requires the
		// system-alert-window permission for this window type.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
        }

    private Preference.OnPreferenceClickListener mPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
	    if (preference.getKey().equals("debug_sleeplog")) {
                Log.d("Midtest-Debug","-----------mSleepLog----------");
	    } else if(preference.getKey().equals("debug_lcd")) {
                Log.d("Midtest-Debug","-----------KEY_LCD----------");
		showLcdDialog();
	    } else if(preference.getKey().equals("debug_mtp")) {
                Log.d("Midtest-Debug","-----------mMtp----------");
	        showMtpDialog();
	    } else if(preference.getKey().equals("debug_settings")) {
	        Log.d("Midtest-Debug","-----------mSettings----------");
	    } else if(preference.getKey().equals("debug_ss")) {
	        Log.d("Midtest-Debug","-----------KEY_SS----------");
		// The checkbox toggles before its click listener runs, so isChecked gives the state after
		// this click.
		if(mSS.isChecked()){
		    Log.d("Midtest-Debug","-----------KEY_SS-----true-----");

	    	}else{
	    	    Log.d("Midtest-Debug","-----------KEY_SS-----false-----");
	    	}
	    }
	    // Returning false lets the framework go on to launch any intent attached to the
	    // preference.
	    return false;
	}};
}
