/*
 * Starts each radio screen with the explicit intent its menu entry or item list would give, then
 * drives it through Robolectric shadows: Bluetooth broadcasts, GNSS status, NFC settings keys, the
 * Hotknot adapter and media-mount broadcasts. Many screens act on timers, so tests advance the
 * main looper by exact delays (2 s, 6.5 s, 12 s, 40 s) to reach each timed step. The tests check
 * screen text, button states and result codes; where the tests press them, the OK buttons return 1
 * and the error buttons -1.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.MidtestRunTest.settle;
import static com.velrolia.midtest.MidtestRunTest.text;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ListView;
import com.mediatek.hotknot.HotKnotAdapter;
import com.velrolia.midtest.host.DeviceServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bluetooth field tools (bluetoothtest menu), GPS, NFC, HotKnot, OTG and the ATV/GPS result checks
 * (items of the hardware list), and the ATV field tool (fieldtest menu), each started with the
 * intent its menu entry or runner gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * The default adapter is shadowed, so tests set its name, address, state and scan mode
     * directly.
     */
    private final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

    /** The intent a menu entry or item list holds for the screen. */
    private <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup() takes the screen through create, start and resume, so it is ready before the
        // test touches it.
        return Robolectric.buildActivity(screen, new Intent().setClassName("com.velrolia.midtest", screen.getName())).setup();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idles the main looper after the click so posted work and broadcast handling finish
        // before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private void btState(int state) {
        // Idling after the broadcast lets the screen's registered receivers react before the next
        // assertion.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins each adapter item's text with no separator, so two found devices read as one long
     * string.
     */
    private static String entries(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(list.getAdapter().getItem(i));
        }
        return sb.toString();
    }

    // ---- Bluetooth field tools

    @Test
    public void btDetail_listsNameAddressStateAndVisibility() {
        // Each of these four adapter values feeds one line of the detail list.
        bt.setName("Phone");
        shadowOf(bt).setAddress("00:11:22:33:44:55");
        shadowOf(bt).setEnabled(true);
        shadowOf(bt).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        FieldBTDetail screen = start(FieldBTDetail.class).get();
        assertEquals("Device name: Phone\nDevice address: 00:11:22:33:44:55\nBluetooth: enabled\n"
                + "Visibility: connectable and discoverable\n", entries((ListView) screen.findViewById(R.id.bt_device_listview)));
        click(screen, R.id.exit_button);
        assertTrue(screen.isFinishing());

        shadowOf(bt).setEnabled(false);
        shadowOf(bt).setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        String off = entries((ListView) start(FieldBTDetail.class).get().findViewById(R.id.bt_device_listview));
        assertTrue(off, off.endsWith("Bluetooth: disabled\nVisibility: not visible\n"));
    }

    @Test
    public void btDut_turnsBluetoothOnAndExitTurnsItOff_withoutSetprop() {
        // Just opening the screen turns Bluetooth on.
        FieldBTDut screen = start(FieldBTDut.class).get();
        assertTrue(bt.isEnabled());
        btState(BluetoothAdapter.STATE_ON); // its setprop command finds no tool here and is only logged
        assertFalse(screen.isFinishing());
        // Exit turns Bluetooth off and closes the screen.
        click(screen, R.id.exit_button);
        assertFalse(bt.isEnabled());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void btSearch_listsEachFoundDevice_andShowsTheCountAfter12s() {
        FieldBTSearch screen = start(FieldBTSearch.class).get();
        assertEquals("Enabling Bluetooth...", text(screen, R.id.main_textview));
        // Exit stays disabled until discovery finishes.
        assertFalse(screen.findViewById(R.id.exit_button).isEnabled());
        // The on-state broadcast starts discovery and changes the status line.
        btState(BluetoothAdapter.STATE_ON);
        assertEquals("Searching for devices...", text(screen, R.id.main_textview));
        assertTrue(bt.isDiscovering());
        BluetoothDevice device = bt.getRemoteDevice("00:11:22:33:44:66");
        // The same device is reported twice and listed twice, so the list is not de-duplicated and
        // the count is 2.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.findViewById(R.id.exit_button).isEnabled());
        assertEquals("00:11:22:33:44:6600:11:22:33:44:66", entries((ListView) screen.findViewById(R.id.bt_device_listview)));
        // Twelve seconds after start, the screen shows the count and stops discovery.
        ShadowLooper.idleMainLooper(12, SECONDS);
        assertEquals("Devices found: 2", text(screen, R.id.main_textview));
        assertFalse(bt.isDiscovering());
    }

    @Test
    public void btSearch_turnedOffDuringTheTest_isTurnedOnAgain_orShowsAnErrorAfter6500ms() {
        FieldBTSearch screen = start(FieldBTSearch.class).get();
        shadowOf(bt).setEnabled(false);
        // An off-state broadcast during the test makes the screen enable Bluetooth again.
        btState(BluetoothAdapter.STATE_OFF);
        assertTrue("turned on again", bt.isEnabled());
        shadowOf(bt).setEnabled(false); // it does not come on
        // If Bluetooth is still off 6500 ms later, the screen shows the error and enables exit.
        ShadowLooper.idleMainLooper(6500, MILLISECONDS);
        assertEquals("Cannot enable Bluetooth", text(screen, R.id.main_textview));
        assertTrue(screen.findViewById(R.id.exit_button).isEnabled());
    }

    // ---- GPS

    private static GnssStatus satellite(float snr) {
        // One GPS satellite, svid 7, with the given C/N0 value, elevation 30 and azimuth 90,
        // marked as having ephemeris and almanac and used in the fix.
        return new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, snr, 30f, 90f,
                true, true, true, false, 0f, false, 0f).build();
    }

    @Test
    public void gpsAuto_passesOnASatelliteAbove32_andFinishesWith1After2s() {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsAuto screen = start(GpsAuto.class).get();
        assertTrue(text(screen, R.id.info).endsWith("GPS provider enabled\n"));
        shadowOf(location).simulateGnssStatus(satellite(32f));
        ShadowLooper.idleMainLooper();
        assertEquals("17------32.0\n", text(screen, R.id.main_textview));
        // The threshold is strictly above 32: a value of 32 leaves OK disabled, while 33 enables
        // it.
        assertFalse("32 is not above 32", screen.findViewById(R.id.ok_button).isEnabled());

        shadowOf(location).simulateGnssStatus(satellite(33f));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
        assertEquals("GPS test OK", text(screen, R.id.result));
        // Two seconds after the pass, the screen finishes with result 1.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void gpsAuto_turnsGpsBackOn_andWithoutSatellitesTimesOutAfter40s_butStaysOpen() {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsAuto screen = start(GpsAuto.class).get();
        // Switching GPS off makes the screen log the change and switch the provider back on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertTrue(text(screen, R.id.info).endsWith("GPS provider disabled\nGPS provider enabled\n"));
        assertTrue(location.isProviderEnabled(LocationManager.GPS_PROVIDER));
        // Forty seconds without a satellite above the threshold show the timeout, but the screen
        // stays open for the tester.
        ShadowLooper.idleMainLooper(40, SECONDS);
        assertEquals("GPS scan timed out", text(screen, R.id.result));
        assertFalse(screen.isFinishing());
        click(screen, R.id.error_button);
        assertEquals(-1, shadowOf(screen).getResultCode());
    }

    /** GpsCheck and ATVCheck read the results stored under /data/data/..., which this host has not. */
    @Test
    public void resultChecks_withoutTheStoredResultFiles_showNoTestData_andReturn0After2s() {
        // Both check screens show no test data and, after 2 s, finish with RESULT_CANCELED, which
        // is 0.
        Activity[] screens = {start(GpsCheck.class).get(), start(ATVCheck.class).get()};
        assertEquals("GPS test check:No test data", text(screens[0], R.id.info));
        assertEquals("ATV test check:No test data", text(screens[1], R.id.info));
        ShadowLooper.idleMainLooper(2, SECONDS);
        for (Activity screen : screens) {
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        }
    }

    // ---- NFC

    @Test
    public void nfc_countsEachReportedTag_thenOkPasses_andNfcGoesBackOff() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        // NFC starts off so the next assertion can prove the screen switched it on.
        shadowOf(nfc).setEnabled(false);
        ActivityController<Nfc> controller = start(Nfc.class);
        Nfc screen = controller.get();
        assertTrue(nfc.isEnabled());
        assertEquals("Hold an NFC tag to the phone", text(screen, R.id.info));
        assertFalse(screen.findViewById(R.id.ok_button).isEnabled());
        // The screen sets the testing key to 1 while it is open.
        assertEquals(1, Settings.System.getInt(cr, "midtest.nfctest.testing", -1));
        // Each write of result 1, followed by 300 ms of looper time, counts as one tag, and the
        // screen resets the key to 0 after reading it; two rounds give "x 2".
        for (int i = 0; i < 2; i++) {
            Settings.System.putInt(cr, "midtest.nfctest.result", 1);
            ShadowLooper.idleMainLooper(300, MILLISECONDS);
        }
        assertEquals("NFC tag detected x 2", text(screen, R.id.info));
        assertEquals(0, Settings.System.getInt(cr, "midtest.nfctest.result", -1));
        click(screen, R.id.ok_button);
        assertEquals(1, shadowOf(screen).getResultCode());
        // Destroying the screen sets the testing key back to 0 and turns NFC off again.
        controller.pause().stop().destroy();
        assertEquals(0, Settings.System.getInt(cr, "midtest.nfctest.testing", -1));
        assertFalse(nfc.isEnabled());
    }

    // ---- HotKnot

    @Test
    public void hotknot_failsOnATouchBeforeSend_andPassesOnATouchThatSendsTheText() {
        shadowOf(app.getPackageManager()).setSystemFeature("com.mediatek.hotknot", true);
        ActivityController<Hotknot> controller = start(Hotknot.class);
        Activity screen = controller.get();
        HotKnotAdapter adapter = HotKnotAdapter.getDefaultAdapter(app);
        // The text to send is 50 random letters and digits.
        String data = text(screen, R.id.inputText);
        assertTrue(data, data.matches("[0-9a-zA-Z]{50}"));
        // A touch before Send carries no message, and the screen treats it as a failure.
        assertNull("no message before Send", adapter.touch());
        ShadowLooper.idleMainLooper();
        assertEquals("HotKnot test failed", text(screen, R.id.appLabel));
        assertFalse(screen.findViewById(R.id.ok_button).isEnabled());

        click(screen, R.id.sendBtn);
        assertEquals("Sending: keep the screens together", text(screen, R.id.appLabel));
        // After Send, a touch carries exactly the shown text, and the screen then passes.
        assertEquals(data, new String(adapter.touch().getData()));
        ShadowLooper.idleMainLooper();
        assertEquals("HotKnot test passed", text(screen, R.id.appLabel));
        click(screen, R.id.ok_button);
        assertEquals(1, shadowOf(screen).getResultCode());
        controller.pause().stop().destroy();
        // Destroying the screen leaves the adapter with no message to hand over.
        assertNull("HotKnot is off once the screen is gone", adapter.touch());
    }

    @Test
    public void hotknot_onAPhoneWithoutHotKnot_saysSoAndErrorFails() {
        Activity screen = start(Hotknot.class).get();
        // Without the feature flag the screen says so, repeats it in a toast on Send, and fails
        // with -1 through the error button.
        assertEquals("HotKnot is not available on this device.", text(screen, R.id.inputText));
        click(screen, R.id.sendBtn);
        assertEquals("HotKnot is not available on this device.", ShadowToast.getTextOfLatestToast());
        assertEquals("HotKnot is not available on this device", text(screen, R.id.appLabel));
        click(screen, R.id.error_button);
        assertEquals(-1, shadowOf(screen).getResultCode());
    }

    // ---- OTG

    /** The OTG stick's mount point /storage/usbotg does not exist here, so every measurement finds no space. */
    @Test
    public void otg_withoutUsbOtgStorage_failsAndRemeasuresOnAMountEvent() {
        DeviceServices.boot();
        Otg screen = start(Otg.class).get();
        // The screen measures on this handler, and settle runs it until it is idle.
        Handler measurement = ReflectionHelpers.getField(screen, "mHandler");
        settle(measurement);
        assertEquals("OTG", text(screen, R.id.test));
        assertEquals("OTG storage not mounted\n\nFAIL\n", text(screen, R.id.testinfo));
        assertFalse(screen.findViewById(R.id.ok_button).isEnabled());

        // A mount event for the stick's path starts a fresh measurement that replaces the report
        // instead of adding to it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usbotg")));
        settle(measurement);
        assertEquals("the report starts afresh", "OTG storage not mounted\n\nFAIL\n", text(screen, R.id.testinfo));
        click(screen, R.id.error_button);
        assertEquals(-1, shadowOf(screen).getResultCode());
        // filesize divides by 1024 per unit: 1536 bytes is 1.5 of the next unit, and 3221225472 is
        // 3 × 1024³, which gives GB.
        assertEquals("1.5", screen.filesize(1536)[0]);
        assertEquals("GB", screen.filesize(3221225472L)[1]);
    }

    // ---- ATV field tool

    @Test
    public void fieldAtv_startsTheAtvApp_andClosesWhenItReturns_orWithoutItAfter2s() {
        FieldATV screen = start(FieldATV.class).get();
        // The screen starts the ATV action for a result, and any returned result closes it.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.longcheer.atv.ATV", started.intent.getAction());
        shadowOf(screen).receiveResult(started.intent, 1, null);
        assertTrue(screen.isFinishing());

        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so the screen shows its message and closes itself after 2 s.
        shadowOf(app).checkActivities(true);
        FieldATV without = start(FieldATV.class).get();
        assertEquals("Cannot find the ATV test", text(without, R.id.info));
        assertFalse(without.isFinishing());
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(without.isFinishing());
    }
}
