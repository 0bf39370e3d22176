/*
 * Runs a GPS receiver test: it registers a location listener and a GPS status listener with the
 * LocationManager, counts seconds on screen until the first location arrives, and fills the
 * longitude, latitude, altitude, speed, accuracy and bearing views from each location. Progress
 * messages accumulate in one StringBuilder, which is shown again in the info view after every
 * append. A full wake lock is taken in onCreate. The exit button path and onDestroy both remove
 * the tick, both listeners and the wake lock, and onDestroy releases only if the lock is still
 * held, so leaving through the button does not release twice. Many hardware keys are swallowed, so
 * the exit button is the usual way out.
 */
package com.velrolia.midtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FieldGps extends Activity {
    private final String TAG = "midtest-gps";
    /**
     * Message code for the seconds counter; handleMessage acts only on this code, and any other
     * code falls through to the empty default.
     */
    private static final int EVENT_TICK = 1;
    private LocationManager mGPSManager = null;
    // GPS
    private Location mLocation = null;
    /**
     * Set as a side effect of getLocationPrivider to the provider name that getBestProvider picks;
     * it is null when no enabled provider matches.
     */
    private String strLocationPrivider = "";

    private TextView mInfo;
    private TextView mResult;
    private TextView mMainView;
    private TextView mTime;
    private TextView mLongitude;
    private TextView mLatitude;
    private TextView mHeight;
    private TextView mSpeed;
    private TextView mAccuracy;
    private TextView mBearing;
    /**
     * Acquired in onCreate and released in destroy_2 or onDestroy, so the screen stays on while the
     * test is open.
     */
    PowerManager.WakeLock mWakeLock = null;
    PowerManager mPM;
    GpsStatus mGpsStatus;
    /**
     * Holds a tick count, not a timestamp: updateTime adds one per tick and shows it, so after
     * three ticks the time view reads 3.
     */
    private long mTimeStart;

    /**
     * Running log for the info view. Text is only ever appended, never cleared, and each writer
     * passes the whole builder to setText, so the view always shows the full history.
     */
    StringBuilder mGlobal_sb = new StringBuilder();

    /**
     * Ticks once per second, and each tick reschedules itself. The count runs until EVENT_TICK is
     * removed by a fix, by destroy_2 or by onDestroy.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case EVENT_TICK:
                updateTime();
                sendEmptyMessageDelayed(EVENT_TICK, 1000);
                break;
            default:
                break;
            }
        }
    };

    GpsStatus.Listener mReceiverGPS = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            Log.d(TAG, "onGpsStatusChanged");

            // The status is read again on every callback, before the switch, because each branch
            // needs the latest values; passing null makes the manager allocate a new GpsStatus.
            mGpsStatus = mGPSManager.getGpsStatus(null);
            switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Log.d(TAG, "GPS_EVENT_STARTED");
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                int timeToFirstFix = mGpsStatus.getTimeToFirstFix();
                // GPS_EVENT_FIRST_FIX shows on screen only through the window title; the time to
                // that event goes only to the log.
                setTitle("GPS_EVENT_FIRST_FIX");
                Log.d(TAG, "GPS_EVENT_FIRST_FIX" + mGpsStatus.getTimeToFirstFix());
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                Log.d(TAG, "GPS_EVENT_SATELLITE_STATUS");
                // Builds the satellite text: the maximum satellite count, then one line per
                // satellite with its PRN, six dashes and its signal-to-noise ratio. No separator
                // follows the count, so a maximum of 255 and a satellite with PRN 5 and SNR 30.0
                // give 2555------30.0 on the first line.
                StringBuilder sb = new StringBuilder();
                int maxSatellites = mGpsStatus.getMaxSatellites();
                sb.append(new Integer(maxSatellites).toString());
                Iterable<GpsSatellite> allSatellites = mGpsStatus.getSatellites();

                for (GpsSatellite satellite : allSatellites) {
                    sb.append(new Integer(satellite.getPrn()).toString() + "------");
                    sb.append(new Float(satellite.getSnr()).toString());
                    sb.append("\n");
                }
                mMainView.setText(sb);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Log.d(TAG, "GPS_EVENT_STOPPED");
                break;

            }
        }
    };

    LocationListener locationListener = new LocationListener() {

        // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "ONSTATUSCHANGED");
        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "ENABLED");
            // Only adds a line to the running log; the tick counter and the registrations are left
            // as they are.
            mGlobal_sb.append(getString(R.string.GPS_provider_enabled).toString());
            mGlobal_sb.append("\n");
            mInfo.setText(mGlobal_sb);
        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {
            mGlobal_sb.append(getString(R.string.GPS_provider_disabled).toString());
            mGlobal_sb.append("\n");
            mInfo.setText(mGlobal_sb);

            Log.i(TAG, "DISABLED");
            //when gps is disabled, make our app enalbe automatically
            if (isLocationEnabled()) {
                setLocationEnabled(true);
            }
        }

        // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
        @Override
        public void onLocationChanged(Location location) {
            Log.d("midtest-gps", "onLocationChanged");
            // The null check covers the log line as well as the update; processLocationUpdated
            // checks for null again on its own.
            if (location != null) {
                mGlobal_sb.append("onLocationChanged");
                mGlobal_sb.append("\n");
                mInfo.setText(mGlobal_sb);
                processLocationUpdated(location);
            }
        }
    };

    /**
     * Runs on the main thread through mHandler, so it can set the view text directly.
     */
    private void updateTime() {
        mTimeStart++;
        mTime.setText(mTimeStart + "");
    }

    /**
     * Exit-button path: it stops the tick, unregisters both listeners and releases the wake lock
     * before finish, so the activity schedules no more ticks or location callbacks. It releases
     * without checking isHeld, which is why onDestroy checks before its own release.
     */
    private void destroy_2() {
        mHandler.removeMessages(EVENT_TICK);
        mGPSManager.removeGpsStatusListener(mReceiverGPS);// 用于去除gps监听器
        mGPSManager.removeUpdates(locationListener);
        Log.d(TAG, "this is onDestroy");
        mWakeLock.release();
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fieldgps);
        mMainView = (TextView) findViewById(R.id.main_textview);

        mInfo = (TextView) findViewById(R.id.info);
        mResult = (TextView) findViewById(R.id.result);
        mTime = (TextView) findViewById(R.id.time);
        mLongitude = (TextView) findViewById(R.id.longitude);
        mLatitude = (TextView) findViewById(R.id.latitude);
        mSpeed = (TextView) findViewById(R.id.speed);
        mHeight = (TextView) findViewById(R.id.height);
        mAccuracy = (TextView) findViewById(R.id.accuracy);
        mBearing = (TextView) findViewById(R.id.bearing);
        Button local_exit_button = (Button) findViewById(R.id.exit_button);
        local_exit_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                destroy_2();
            }
        });
        // The wake lock is created and acquired before any listener is registered; FULL_WAKE_LOCK
        // keeps the screen and keyboard backlight at full brightness while it is held.
        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "GPS");
        mWakeLock.acquire();

        mGlobal_sb.append(getString(R.string.gps_test).toString());
        mGlobal_sb.append("\n");
        mGlobal_sb.append(getString(R.string.start_get_service).toString());
        mGlobal_sb.append("\n");
        mInfo.setText(mGlobal_sb);
        Log.d(TAG, "before gps manager");
        mGPSManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mGlobal_sb.append(getString(R.string.register_listener).toString());
        mGlobal_sb.append("\n");
        mInfo.setText(mGlobal_sb);
        // Asks the GPS provider for updates about every 1000 ms with a minimum distance of 0 m, so
        // updates keep arriving while the device stands still.
        mGPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);

        mGlobal_sb.append(getString(R.string.add_gps_status_listener).toString());
        mGlobal_sb.append("\n");
        mInfo.setText(mGlobal_sb);
        mGPSManager.addGpsStatusListener(mReceiverGPS);

        // This check only reports the provider state. Registration above happens either way, so if
        // the provider is turned on later, the listeners already registered receive its updates.
        if (mGPSManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mGlobal_sb.append(getString(R.string.GPS_provider_enabled).toString());
            mGlobal_sb.append("\n");
            mInfo.setText(mGlobal_sb);
            mTimeStart = 0;
            Log.d(TAG, "provider is enabled");
        } else {
            mGlobal_sb.append(getString(R.string.GPS_provider_disabled).toString());
            mGlobal_sb.append("\n");
            mInfo.setText(mGlobal_sb);
            Log.d(TAG, "provider is disabled");
        }

        mTime.setText("0");
        // The first tick is posted after 1000 ms, and mTimeStart is set to zero again after that,
        // so the counter starts from 0 in both branches, even though only the enabled branch reset
        // it.
        mHandler.sendEmptyMessageDelayed(EVENT_TICK, 1000);
        mTimeStart = 0;

    }

    @Override
    protected void onDestroy() {
        // Repeats the cleanup of destroy_2 for exits that bypass the button, such as the system
        // ending the activity; removing messages or listeners that are already gone has no effect.
        mHandler.removeMessages(EVENT_TICK);
        mGPSManager.removeGpsStatusListener(mReceiverGPS);
        mGPSManager.removeUpdates(locationListener);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the event before the window handles it, so back, menu and the
        // other listed keys do nothing on this screen; unlisted keys go to the default dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Get Location
     */
    public Location getLocationPrivider(LocationManager lm) {
        // Picks the best enabled provider for a fine-accuracy, low-power request that needs
        // altitude, bearing and speed, and returns that provider's last cached location. Null
        // comes back when there is no cached location, or when any exception is caught and
        // printed.
        Location retLocation = null;
        try {
            Criteria mCriteria01 = new Criteria();
            mCriteria01.setAccuracy(Criteria.ACCURACY_FINE);// High accuracy
            mCriteria01.setAltitudeRequired(true);// requires altitude locaitonInfo
            mCriteria01.setBearingRequired(true);// requires orientation locaitonInfo
            mCriteria01.setCostAllowed(true); // allowed to charge
            mCriteria01.setSpeedRequired(true); // requires speed locaitonInfo
            mCriteria01.setPowerRequirement(Criteria.POWER_LOW); // low power
            // With enabledOnly set to true, only providers that are currently enabled can be
            // chosen.
            strLocationPrivider = lm.getBestProvider(mCriteria01, true);
            retLocation = lm.getLastKnownLocation(strLocationPrivider);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retLocation;
    }

    private void processLocationUpdated(Location location) {
        if (location == null) {
            return;
        }
        try {
            mLongitude.setText(String.valueOf(location.getLongitude()));
            mLatitude.setText(String.valueOf(location.getLatitude()));
            mHeight.setText(String.valueOf(location.getAltitude()));
            mSpeed.setText(String.valueOf(location.getSpeed()));
            mAccuracy.setText(String.valueOf(location.getAccuracy()));
            mBearing.setText(String.valueOf(location.getBearing()));
            // Removing the tick here stops the time view at the number of seconds it took for the
            // first location to arrive; later updates find no message to remove and only refresh
            // the six values.
            mHandler.removeMessages(EVENT_TICK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean setLocationEnabled(boolean enabled) {
        // Writes LOCATION_MODE for the current foreground user: sensors only when enabled is true,
        // off when it is false. If that user has the share-location restriction, nothing is
        // written and false is returned; otherwise the result of putIntForUser is returned.
        int currentUserId = ActivityManager.getCurrentUser();
        boolean allowed = !isUserLocationRestricted(currentUserId);
        if (allowed) {
            Log.d(TAG, "jdoe setLocationEnabled enabled=" + enabled);
            ContentResolver cr = getContentResolver();
            allowed = Settings.Secure.putIntForUser(cr, Settings.Secure.LOCATION_MODE,
                    enabled ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                            : Settings.Secure.LOCATION_MODE_OFF, currentUserId);
        }
        return allowed;
    }

    public boolean isLocationEnabled() {
        int allowed = 0;
        ContentResolver cr = getContentResolver();
        // An unset setting reads as off. The comparison is against sensors only, so off returns
        // true, high accuracy returns true and sensors only returns false.
        allowed = Settings.Secure.getIntForUser(cr, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF, ActivityManager.getCurrentUser());
        Log.d(TAG, "jdoe isLocationEnabled mode=" + allowed);
        return allowed != Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }

    private boolean isUserLocationRestricted(int userId) {
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        // True when the user has DISALLOW_SHARE_LOCATION; setLocationEnabled then skips the write.
        return um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION,
                new UserHandle(userId));
    }
}
