// Host stand-in, registered for all tests (robolectric.properties): the framework the app targets
// (SDK 23) still turns a location provider on or off through
// Settings.Secure.setLocationProviderEnabled; at SDK 35 that call does nothing. As the older
// framework did, the location service here follows the call: the provider's state changes and its
// listeners hear of it.
package com.velrolia.midtest.host;

import android.content.ContentResolver;
import android.location.LocationManager;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.Secure.class)
public class ShadowLocationProviderSettings extends ShadowSettings.ShadowSecure {
    @Implementation
    protected static void setLocationProviderEnabled(ContentResolver cr, String provider, boolean enabled) {
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ((ShadowLocationManager) Shadow.extract(location)).setProviderEnabled(provider, enabled);
    }
}
