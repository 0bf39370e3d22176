/*
 * Runs an interactive GPS check. On creation it keeps the screen awake, sets the secure location
 * mode to GPS only, registers a location listener and a GPS status listener, and adds each step to
 * a running log on screen. Satellite status events count satellites whose signal-to-noise ratio is
 * above 32. The first event with at least one such satellite marks the test passed, enables OK,
 * cancels the 40 s timeout message and schedules an automatic finish 2 s later. The activity ends
 * with result 1 (OK or auto pass), -1 (error) or 2 (Home released), and onDestroy turns location
 * off.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Gps extends Activity {
    private final String TAG = "midtest-gps";
    private LocationManager mGPSManager = null;
    private TextView mMainView;
    private TextView mInfo;
    private TextView mResult;
    Button okButton;
    /**
     * Number of satellites above the SNR threshold in the latest status event; it is reset to zero
     * at the start of each satellite status event.
     */
    private int count = 0;
    /**
     * Set true only by the status listener; timeout_exit finishes the activity only when it is
     * true.
     */
    private boolean mTestResult = false;
    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on for the whole test.
     */
    PowerManager.WakeLock mWakeLock = null;
    PowerManager mPM;
    /**
     * Milliseconds after onCreate before the scan-timeout message appears; reaching it only
     * changes text and does not end the activity.
     */
    private final int TIMEOUT = 40000;
    /**
     * Milliseconds between a passing satellite event and the automatic finish.
     */
    private final int TIME_EXIT = 2000;

    private boolean oldLocationEnabledState;
    private int oldLocationMode;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps);

        mMainView =  (TextView)findViewById(R.id.main_textview);

        mInfo =  (TextView)findViewById(R.id.info);

        mResult =  (TextView)findViewById(R.id.result);

        okButton = (Button) findViewById(R.id.ok_button);
        Button errorButton = (Button) findViewById(R.id.error_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                destroy(1);
            }
        });

        // OK stays disabled until a satellite event finds a strong enough signal, so a pass can't
        // be reported before that.
        okButton.setEnabled(false);

        errorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                destroy(-1);
            }
        });

        mPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK,  "Gps");
        mWakeLock.acquire();

        mTestResult = false;
        mGlobal_sb.append(getString(R.string.gps_test).toString());
        mGlobal_sb.append("\n");
        mGlobal_sb.append(getString(R.string.start_get_service).toString());
        mGlobal_sb.append("\n");
        // mGlobal_sb is a field set at construction, so it is already non-null here even though it
        // is declared further down.
        mInfo.setText(mGlobal_sb);

        Log.d(TAG, "before gps manager");
        mGPSManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        // switch the location mode to GPS only unless it already is
        if(isLocationEnabled()){
        	setLocationEnabled(true);
        	}
        
        mGlobal_sb.append(getString(R.string.register_listener).toString());
        mGlobal_sb.append("\n");
        mInfo.setText(mGlobal_sb);
        // Asks for fixes every 1000 ms with no minimum distance; fixes are only logged, and the
        // pass decision comes from the status listener.
        mGPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,locationListener);
        mGlobal_sb.append(getString(R.string.add_gps_status_listener).toString());
        mGlobal_sb.append("\n");
        mInfo.setText(mGlobal_sb);
        mGPSManager.addGpsStatusListener(mReceiverGPS);
        // This reflects the provider state just after the mode change; later changes are reported
        // by onProviderEnabled and onProviderDisabled.
        boolean gpsEnabled=mGPSManager.isProviderEnabled("gps");
        Log.d(TAG, "alex gps gpsEnabled=" + gpsEnabled);
        if(mGPSManager.isProviderEnabled("gps")){
        	 mGlobal_sb.append(getString(R.string.GPS_provider_enabled).toString());
        	 mGlobal_sb.append("\n");
             mInfo.setText(mGlobal_sb);
             Log.d(TAG, "provider is enabled");
        } else {
            mGlobal_sb.append(getString(R.string.GPS_provider_disabled).toString());
            mGlobal_sb.append("\n");
            mInfo.setText(mGlobal_sb);
            Log.d(TAG, "provider is disabled");
        }
        // The task only replaces the result text; the user must still press a button or Home to
        // leave.
        mHandler.postDelayed(task, TIMEOUT);
    }

    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        public void run() {
            Log.d(TAG, "run--20seconds exit,return fail");

            // Auto-finish needs a pass, and both HandTest.mIsRunning and HandTestAgain.mIsRunning
            // must be false; otherwise nothing happens and the activity waits for a key or button.
            if(mTestResult == true && HandTest.mIsRunning == false && HandTestAgain.mIsRunning == false)
            {
                destroy(1);
            }
        }
    };
    /**
     * Both handlers are created on the main thread when the activity is constructed, so their
     * runnables run there and can update views.
     */
    private Handler mHandler = new Handler();
    private Runnable task = new Runnable() {
        public void run() {
            String strGpsScanTimeout = getString(R.string.GPS_scan_timeout).toString();
            mResult.setText(strGpsScanTimeout);
        }
    };
    LocationListener locationListener = new LocationListener(){
                public void onLocationChanged(Location location){
                    Log.d(TAG, "onLocationChanged");
                    if(location != null){
                        Log.i(TAG, "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                    }
                }
                public void onProviderDisabled(String provider) {
                    mGlobal_sb.append(getString(R.string.GPS_provider_disabled).toString());
                    mGlobal_sb.append("\n");
                    mInfo.setText(mGlobal_sb);
                    Log.i(TAG, "DISABLED");
                    // If the mode was changed away from GPS only while testing, it is forced back
                    // so the scan can continue.
                    if(isLocationEnabled()) {
            			setLocationEnabled(true);
            	    }
                }
                public void onProviderEnabled(String provider) {
                    Log.i(TAG, "ENABLED");
                    mGlobal_sb.append(getString(R.string.GPS_provider_enabled).toString());
                    mGlobal_sb.append("\n");
                    mInfo.setText(mGlobal_sb);
                }
               public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.i(TAG, "ONSTATUSCHANGED");
                }
        };


    GpsStatus mGpsStatus;
    StringBuilder mGlobal_sb = new StringBuilder();
    GpsStatus.Listener	mReceiverGPS = new GpsStatus.Listener()	{
        @Override
        public void onGpsStatusChanged(int event)	{
            StringBuilder sb =	null;
            Iterable<GpsSatellite>	allSatellites =	null;
            Log.d(TAG, "onGpsStatusChanged");
            // A fresh status is fetched for every event before the switch reads it.
            mGpsStatus	= mGPSManager.getGpsStatus(null);
            switch(event){
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.d(TAG, "GPS_EVENT_STARTED");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.d(TAG, "GPS_EVENT_STOPPED");
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    mGpsStatus.getTimeToFirstFix();
                    Log.d(TAG, "GPS_EVENT_FIRST_FIX");
                    break;
                  case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        Log.d(TAG, "GPS_EVENT_SATELLITE_STATUS");
                            // The text starts with the maximum satellite count, followed by one
                            // "PRN------SNR" line per satellite.
                            sb	= new StringBuilder();
                            int	maxSatellites =	mGpsStatus.getMaxSatellites();
                            sb.append(new Integer(maxSatellites).toString());
                            allSatellites = mGpsStatus.getSatellites();
                            count=0;
                            for(GpsSatellite s : allSatellites){
                                sb.append(new	Integer(s.getPrn()).toString()+"------");
                                sb.append(new	Float(s.getSnr()).toString());
                                // count satellites with a strong enough signal
                                if(s.getSnr()>32)
                                    count+=1;
                                sb.append("\n");
                            }
                            mMainView.setText(sb);
                            // Example: SNRs 35.0, 20.0 and 32.0 give count 1, because 32.0 is not
                            // greater than 32, so the test passes.
                            if(count>=1){
                                okButton.setEnabled(true);
                                mTestResult	= true;
                                mResult.setText(getString(R.string.GPS_test_ok).toString());
                                mHandler.removeCallbacks(task);
                                // Each further passing event posts another copy; destroy's
                                // removeCallbacks drops all pending copies at once.
                                timeout_handler.postDelayed(timeout_exit, TIME_EXIT);
                            }
                    break;
            } //	switch end
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                // Home is consumed on both press and release, but only the release ends the test
                // with result 2.
                if(event.getAction()==KeyEvent.ACTION_UP) {
                    destroy(2);
                }
                return true;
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
                // These keys are swallowed so they can't leave or disturb the test; any other key
                // goes to the default handling.
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
    private void destroy(int res){
        // Pending timers are cancelled first so neither can fire after the activity has finished.
        timeout_handler.removeCallbacks(timeout_exit);
        mHandler.removeCallbacks(task);
        mGPSManager.removeGpsStatusListener(mReceiverGPS);
        mGPSManager.removeUpdates(locationListener);
        Intent mIntent = new Intent();
        setResult(res, mIntent);
        finish();
    }

    @Override
    public void onDestroy(){
    	
    	// Location is set to off regardless of the mode before the test; this also runs after
    	// destroy, so the listeners are removed a second time.
    	setLocationEnabled(false);
    
        mGPSManager.removeGpsStatusListener(mReceiverGPS);
        mGPSManager.removeUpdates(locationListener);
        mWakeLock.release();
        Log.d(TAG, "this is onDestroy");
        super.onDestroy();
    }
   
    // Sets the location mode to GPS only (or off); does nothing for a restricted user.
    private boolean setLocationEnabled(boolean enabled) {
            int currentUserId = ActivityManager.getCurrentUser();
            if (isUserLocationRestricted(currentUserId)) {
                // A user barred from sharing location keeps the current mode; the caller ignores
                // the false result.
                return false;
            }
            Log.d(TAG,"Gps.java alex setLocationEnabled enabled="+enabled);
            ContentResolver cr = getContentResolver();
            return Settings.Secure.putIntForUser(cr,Settings.Secure.LOCATION_MODE,
                      enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY : Settings.Secure.LOCATION_MODE_OFF,currentUserId);
    }

    // Returns true while the location mode is anything other than GPS only.
    public boolean isLocationEnabled() {
		    ContentResolver resolver = getContentResolver();
            // When the setting is absent it reads as OFF, so this returns true and onCreate
            // switches to GPS only.
            int mode = Settings.Secure.getIntForUser(resolver,Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_OFF,ActivityManager.getCurrentUser());
             Log.d(TAG,"Gps.java alex isLocationEnabled mode="+mode);
            return mode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
	}
    
    private boolean isUserLocationRestricted(int userId) {
            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            // Checks the sharing-location restriction for the given user id, which is the current
            // foreground user.
            return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,new UserHandle(userId));
    }
    
    }
