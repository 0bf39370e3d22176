/*
 * Drives the Wifi and Bluetooth screens under Robolectric by feeding them fake radio state through
 * shadows, then advancing the main looper's clock. Each test then checks the screen's text,
 * buttons and result code, and the address it saved to shared preferences. Timed steps run only
 * while the looper is idled, so each idle length decides which stage of the screen is observed.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.MidtestRunTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The background items' own screens, started as the runs start them for a retest. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both flags are static and outlive a test, so clearing them before each test keeps a value
     * left by another test from changing how the screens behave.
     */
    @Before
    public void noManualRun() {
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
    }

    /**
     * A single access point at -80 is enough for PASS within 400 ms. The screen then closes itself
     * about a second later with result 1, the pass code, and saves the MAC that the shadow
     * WifiManager reports.
     */
    @Test
    public void wifiRetest_passesOnAnAccessPointAtMinus80_andStoresTheMac() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.level = -80;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        Wifi screen = Robolectric.buildActivity(Wifi.class, new Intent(app, Wifi.class)).setup().get();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("PASS", text(screen, R.id.test));
        assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals(wifi.getConnectionInfo().getMacAddress(),
                app.getSharedPreferences("MAC_addr", 0).getString("address", null));
    }

    /**
     * While the state is ENABLING the screen must keep waiting rather than fail: the radio comes
     * on after 2.2 s, and PASS must follow within the next 1.2 s.
     */
    @Test
    public void wifiRetest_waitsForWifiThatIsStillTurningOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.level = -80;
        shadowOf(wifi).setScanResults(Arrays.asList(ap));
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        Wifi screen = Robolectric.buildActivity(Wifi.class, new Intent(app, Wifi.class)).setup().get();
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals("PASS", text(screen, R.id.test));
    }

    /**
     * With discovery finished and no device found, the status ends with a count of 0 and the
     * test-again prompt, widget89 stays disabled and the screen stays open. Pressing widget90 sets
     * RESULT_OK, which is -1 and is the fail code here, against 1 for pass.
     */
    @Test
    public void bluetoothRetest_findingNoDevice_asksToTestAgain_andErrorFails() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress("00:11:22:33:44:77");
        Bluetooth screen = Robolectric.buildActivity(Bluetooth.class, new Intent(app, Bluetooth.class)).setup().get();
        assertTrue(adapter.isEnabled());
        // Idling after the STATE_ON broadcast lets the screen's receiver run; by then discovery
        // must be under way and the shadow's address saved under Bt_addr.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(adapter.isDiscovering());
        assertEquals("00:11:22:33:44:77", app.getSharedPreferences("Bt_addr", 0).getString("address", null));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(screen, R.id.status_textview).endsWith(app.getString(R.string.btdevicenum) + "0\n" + app.getString(R.string.testagain)));
        assertFalse(screen.findViewById(R.id.widget89).isEnabled());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.widget90).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
