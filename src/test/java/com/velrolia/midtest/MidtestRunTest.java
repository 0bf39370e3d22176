/*
 * Runs the automatic run end to end under Robolectric. A run is started from a dial code or from
 * the menu, and each foreground screen it opens for a result is answered in list order. The
 * background service is fed simulated Bluetooth, Wi-Fi and GNSS events, and the summary, retests,
 * NVRAM and serial flags, result table and final screen are then checked. The static helpers are
 * shared with HandTestRunTest: items reads the compiled item list, indexOf finds a class's
 * position, and expect consumes the latest for-result start. Because expect consumes starts, every
 * test must take them in the order the run makes them.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.TextView;
import com.velrolia.midtest.host.DeviceServices;
import com.velrolia.midtest.host.NvRAMAgentService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The automatic 87 run (Midtest): its starts, the item list, background checks, retests and results. */
@RunWith(RobolectricTestRunner.class)
public class MidtestRunTest {
    private final ContentResolver cr = app().getContentResolver();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void freshProcess() {
        // Sets the run's static finished flag before each test so a new dial starts a fresh run;
        // aSecondRunAfterAFailedOne also calls this between its two dials.
        ReflectionHelpers.setStaticField(Midtest.class, "mFinished", true);
    }

    @Test
    public void dial1111_runsTheBundledList_andTheSdCardFails_withoutExternalListOrSdCardPaths() throws Exception {
        // boot returns the NVRAM service that the run writes its flags to; file 60 is read back
        // later to see those writes.
        NvRAMAgentService nvram = DeviceServices.boot();
        // The first 17 characters form the barcode that must survive; the run's flag lands at
        // index 57 of the serial.
        SystemProperties.set("gsm.serial", "BARCODE0123456789");
        // Preset SIM pass flag: starting the run must keep it, and the failed run later clears it.
        Settings.Global.putInt(cr, "midtest_sim1_pass", 1);
        Midtest run = Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup().get();
        // The flag writers the run started take effect only once opened here; at start both
        // checked bytes read 'F'.
        openFlagScreens();
        assertEquals('F', nvram.readFile(60)[161]);
        assertEquals('F', nvram.readFile(60)[957]);
        String serial = SystemProperties.get("gsm.serial");
        assertEquals("BARCODE0123456789", serial.substring(0, 17));
        assertEquals('F', serial.charAt(57));
        assertEquals("a run's start keeps the SIM flags", 1, Settings.Global.getInt(cr, "midtest_sim1_pass"));

        // true adds a found Bluetooth device, so the Bluetooth check passes.
        feedBackground(run, true);
        // battery_test is left out of the expected list, so the run must not open it as a screen.
        List<String[]> items = items(R.xml.midtest, "battery_test");
        // MicRecLoopBack is answered with 2 first and must start again; the summary then opens at
        // the first background item's index.
        Intent summary = expect(run, "BackGroundTestResult", passForeground(run, items, "MicRecLoopBack", ""));
        BackGroundTestResult bg = Robolectric.buildActivity(BackGroundTestResult.class, summary).setup().get();
        assertEquals("PASS", text(bg, R.id.bt));
        assertEquals("PASS", text(bg, R.id.gps));
        // The measured SD card size is 0 here, so the SD card fails, shown in 0xffff0000, opaque
        // red.
        assertEquals("FAIL", text(bg, R.id.sdcard));
        assertEquals(0xffff0000, ((TextView) bg.findViewById(R.id.sdcard)).getCurrentTextColor());
        bg.findViewById(R.id.next).performClick();
        returnTo(run, summary, bg);

        // After the summary, the failed background item is retested at its own list index.
        Intent retest = expect(run, "TCard", indexOf(items, "TCard"));
        TCard card = Robolectric.buildActivity(TCard.class, retest).setup().get();
        // TCard measures storage on its handler's thread; settle passes messages back and forth
        // until the result text is written.
        settle((Handler) ReflectionHelpers.getField(card, "mHandler"));
        assertTrue(text(card, R.id.testinfo).endsWith("FAIL\n"));
        // A failed card disables OK, so the error button gives the result that returnTo passes
        // back.
        assertFalse(card.findViewById(R.id.ok_button).isEnabled());
        card.findViewById(R.id.error_button).performClick();
        returnTo(run, retest, card);

        // The failed retest makes the run start its flag writers again, and the byte stays 'F'.
        openFlagScreens();
        assertEquals('F', nvram.readFile(60)[161]);
        // Lets the run's broadcast be delivered before the SIM flag is read.
        ShadowLooper.idleMainLooper();
        assertEquals("the failed run's broadcast clears the SIM flags", 0, Settings.Global.getInt(cr, "midtest_sim1_pass"));
        // A passed item is stored as 1 and the failed TCard as 2, e.g. "Lcd5Color=1 ... TCard=2
        // ...".
        assertEquals(expectedRows(items, "TCard=2"), rows("midtest"));
        TestResult result = finalScreen(run, items.size());
        // The failed list numbers items from 1, so an item at index i appears as i+1 followed by
        // its title.
        assertEquals("Failed(1):\n" + (indexOf(items, "TCard") + 1) + "--SD card\n\n", text(result, R.id.tv));
        // Returning from TestResult at the request code items.size(), here with code 0, finishes
        // the run.
        shadowOf(run).receiveResult(expect(run, "TestResult", items.size()), 0, null);
        assertTrue(run.isFinishing());
    }

    @Test
    public void autoTestEntryOf87Menu_startsTheRun() throws Exception {
        DeviceServices.boot();
        PreferenceActivity menu = Robolectric.buildActivity(Combile.class, SecretCodeTest.dial("87")).setup().get();
        // Position 0 of the menu list is the entry that starts the run; the start is read from the
        // application because the menu does not start it for a result.
        menu.getListView().performItemClick(null, 0, 0);
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(Midtest.class.getName(), start.getComponent().getClassName());
        Midtest run = Robolectric.buildActivity(Midtest.class, start).setup().get();
        // The first item opens at request code 0.
        expect(run, "Lcd5Color", 0);
    }

    @Test
    public void failedBackgroundItems_areRetestedInListOrder_thenAPassWritesP() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        Midtest run = Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup().get();
        openFlagScreens();
        // false sends no found device, so Bluetooth fails while Wi-Fi at -80 dBm passes.
        feedBackground(run, false);
        List<String[]> items = items(R.xml.midtest, "battery_test");
        int first = passForeground(run, items, "", "");
        Intent summary = expect(run, "BackGroundTestResult", first);
        assertEquals("FAIL", summary.getStringExtra("BTRESULT"));
        assertEquals("PASS", summary.getStringExtra("WIFIRESULT"));
        assertEquals("FAIL", summary.getStringExtra("SDCARDRESULT"));
        // Code 3 from the summary makes the run retest the failed items in list order: Bluetooth
        // at the first background index, then TCard at its own index.
        shadowOf(run).receiveResult(summary, 3, null);
        shadowOf(run).receiveResult(expect(run, "Bluetooth", first), 1, null);
        shadowOf(run).receiveResult(expect(run, "TCard", indexOf(items, "TCard")), 1, null);
        openFlagScreens();
        // Once every retest passes, both checked bytes change to 'P'.
        assertEquals('P', nvram.readFile(60)[161]);
        assertEquals('P', nvram.readFile(60)[957]);
        TestResult result = finalScreen(run, items.size());
        assertEquals("All tests passed", text(result, R.id.tv));
        // 0xff00ff00 is opaque green.
        assertEquals(0xff00ff00, ((TextView) result.findViewById(R.id.tv)).getCurrentTextColor());
    }

    @Test
    public void firstItemAborted_endsTheRun_andTheNextDialStartsAgain() throws Exception {
        DeviceServices.boot();
        Midtest run = Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup().get();
        // Code -2 from the first screen aborts the run: it finishes and releases its wake lock.
        shadowOf(run).receiveResult(expect(run, "Lcd5Color", 0), -2, null);
        assertTrue(run.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After an abort, a new dial starts at the first item again without mFinished being reset
        // in between.
        Midtest again = Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup().get();
        expect(again, "Lcd5Color", 0);
    }


    @Test
    public void aSecondRunAfterAFailedOne_startsWithoutTheOldResults() throws Exception {
        DeviceServices.boot();
        Midtest run = Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup().get();
        // -1 fails the first item, so it is stored as Lcd5Color=2.
        shadowOf(run).receiveResult(expect(run, "Lcd5Color", 0), -1, null);
        assertTrue(rows("midtest").startsWith("Lcd5Color=2 "));
        // Resets mFinished before the second dial, as before every test.
        freshProcess();
        Midtest again = Robolectric.buildActivity(Midtest.class, SecretCodeTest.dial("1111")).setup().get();
        expect(again, "Lcd5Color", 0);
        // Built without an intent, TestResult shows the stored results; the second run's start has
        // dropped the old rows, so it shows the notestdata string.
        TestResult result = Robolectric.buildActivity(TestResult.class).setup().get();
        assertEquals(app().getString(R.string.notestdata), text(result, R.id.tv));
    }


    /**
     * The hardware the run's background service watches: a device found (or none), an AP at the
     * -80 dBm threshold, a satellite at the SNR threshold 32; the SD card size is measured (and is 0 here).
     */
    static void feedBackground(Activity run, boolean btDeviceFound) {
        // The Bluetooth state ON broadcast goes first, then an optional found device with a fixed
        // address.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        if (btDeviceFound) {
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        }
        ScanResult ap = new ScanResult();
        ap.level = -80;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // One GPS satellite whose third argument, the C/N0 value, is 32.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 32f, 30f, 100f, true, true, true, false, 0f, false, 0f).build());
        // The run's service handler carries the storage measurement; settle flushes it together
        // with the main looper so the background results are ready before any item is answered.
        settle((Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(run, "myService"), "mHandler"));
    }

    /** The compiled item list as the runners read it: {name (attribute 0), class (attribute 1)}, skipped names left out. */
    static List<String[]> items(int xml, String... skipped) throws Exception {
        List<String[]> items = new ArrayList<>();
        XmlResourceParser xrp = app().getResources().getXml(xml);
        // Reads attributes by position, not by name, so the order of attributes in each testitem
        // tag matters; skipped names are compared with attribute 0.
        for (int e; (e = xrp.next()) != XmlResourceParser.END_DOCUMENT; ) {
            if (e == XmlResourceParser.START_TAG && xrp.getName().equals("testitem")
                    && !Arrays.asList(skipped).contains(xrp.getAttributeValue(0))) {
                items.add(new String[] {xrp.getAttributeValue(0), xrp.getAttributeValue(1)});
            }
        }
        return items;
    }

    static int indexOf(List<String[]> items, String className) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i)[1].equals(className)) {
                return i;
            }
        }
        // Throws instead of returning -1, so a class missing from the list fails the test at once.
        throw new AssertionError(className + " not in the list");
    }

    /**
     * Answers each foreground screen the run starts, checking it is the list's next item at its index:
     * the class named again gets 2 first (and must start again), the class named failed gets -1, the rest 1.
     * Returns the index of the first background item (bluetooth, Wi-Fi, GPS, SD card, SIM).
     */
    static int passForeground(Activity run, List<String[]> items, String again, String failed) {
        // Items are matched by name (attribute 0) here, while screens are checked by class
        // (attribute 1).
        List<String> background = Arrays.asList("bluetooth", "wifi_test", "gps_test", "SDCard", "SimCard_test", "UimCard_test");
        int i = 0;
        for (; !background.contains(items.get(i)[0]); i++) {
            String screen = items.get(i)[1];
            if (screen.equals(again)) {
                // Answering 2 makes the run open the same screen again at the same index, so
                // expect is called twice for that item.
                shadowOf(run).receiveResult(expect(run, screen, i), 2, null);
            }
            // An empty string for again or failed matches no class, so every screen then passes.
            shadowOf(run).receiveResult(expect(run, screen, i), screen.equals(failed) ? -1 : 1, null);
        }
        return i;
    }

    /** The rows expected in item order: every class passed (1) unless given as "Class=result". */
    static String expectedRows(List<String[]> items, String... others) {
        StringBuilder sb = new StringBuilder();
        for (String[] item : items) {
            String result = "1";
            for (String other : others) {
                // Matching the "Class=" prefix keeps a class whose name is a prefix of another
                // from matching it; "TCard=2" gives "2" for TCard.
                if (other.startsWith(item[1] + "=")) {
                    result = other.substring(item[1].length() + 1);
                }
            }
            // Space-joined in the same format rows() builds, e.g. "Lcd5Color=1 TCard=2".
            sb.append(sb.length() > 0 ? " " : "").append(item[1]).append('=').append(result);
        }
        return sb.toString();
    }

    /** The screen the run opened last for a result, checked by class and request code. */
    static Intent expect(Activity run, String screen, int requestCode) {
        IntentForResult next = shadowOf(run).getNextStartedActivityForResult();
        // Compares a single "Class@code" string so a failure shows both; getShortClassName gives
        // ".TCard" for a class in this package, and substring(1) drops the dot.
        assertEquals(screen + "@" + requestCode, next.intent.getComponent().getShortClassName().substring(1) + "@" + next.requestCode);
        return next.intent;
    }

    static void returnTo(Activity run, Intent request, Activity screen) {
        // The screen must have finished itself; its result code and data are then handed to the
        // run as the system would.
        assertTrue(screen.isFinishing());
        shadowOf(run).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Opens the flag writers the run started, in the order it started them, as the system would. */
    static void openFlagScreens() {
        // getNextStartedActivity returns the most recent start first, so inserting at 0 puts the
        // starts back in the order they were made.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        for (Intent i : started) {
            // Only flag writer starts are opened, and each must finish itself during setup; the
            // other drained starts are dropped.
            if (i.getComponent().getClassName().equals(WriteMmiFlagActivity.class.getName())) {
                assertTrue(Robolectric.buildActivity(WriteMmiFlagActivity.class, i).setup().get().isFinishing());
            }
        }
        // Lets the messages posted by the flag writers run before the test reads NVRAM.
        ShadowLooper.idleMainLooper();
    }

    /** The final dialog's OK opens TestResult with the run's request code. */
    static TestResult finalScreen(Activity run, int requestCode) {
        // Uses the latest alert dialog, which must be titled "Test finished".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Test finished", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // peek leaves the start queued, unlike expect, which consumes it, so the run's start is
        // still there for a later expect.
        IntentForResult next = shadowOf(run).peekNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(TestResult.class, next.intent).setup().get();
    }

    /** Lets the storage measurement thread and the main thread hand each other their messages. */
    static void settle(Handler measurement) {
        // Each of the four rounds idles the main looper and then the measurement looper, so an
        // exchange of up to four round trips completes; the final idle delivers the last reply.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(measurement.getLooper()).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The stored results, "classname=result" in item order. */
    static String rows(String table) {
        StringBuilder sb = new StringBuilder();
        // The database file is named after its table; casting item to an integer sorts "10" after
        // "9" rather than after "1".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(table + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("select classname, result from " + table + " order by cast(item as integer)", null)) {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? " " : "").append(c.getString(0)).append('=').append(c.getString(1));
            }
        }
        return sb.toString();
    }
}
