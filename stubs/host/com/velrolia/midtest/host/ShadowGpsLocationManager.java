// Host stand-in, registered for all tests (robolectric.properties): the framework still serves the
// GpsStatus API to apps that target SDK 23, as this one does, but Robolectric's ShadowLocationManager
// refuses it at SDK 35. As the older framework did, each GpsStatus.Listener is served by a GnssStatus
// callback, so GNSS status that a test feeds (simulateGnssStatus …) reaches the listeners.
package com.velrolia.midtest.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsListeners = new HashMap<>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        gpsListeners.put(listener, callback);
        return registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = gpsListeners.remove(listener);
        if (callback != null) {
            unregisterGnssStatusCallback(callback);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }
}
