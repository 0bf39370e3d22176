/*
 * Drives the "again", "internal", manual, hardware and UB runs, the test report and the 7777
 * storage erase under Robolectric, each opened from the menu entry or dialed code that starts it.
 * A run is answered item by item with shadowOf(run).receiveResult in the order of Config's list,
 * using the shared MidtestRunTest helpers expect, feedBackground, openFlagScreens and finalScreen.
 * The tests then check bytes of NvRAM record 60, the rows in each run's SQLite database, the
 * report's text and the radios and location mode the screens switch. Tests that need the NvRAM
 * service start with DeviceServices.boot(), which hands it back.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.MidtestRunTest.expect;
import static com.velrolia.midtest.MidtestRunTest.feedBackground;
import static com.velrolia.midtest.MidtestRunTest.openFlagScreens;
import static com.velrolia.midtest.MidtestRunTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.velrolia.midtest.host.DeviceServices;
import com.velrolia.midtest.host.NvRAMAgentService;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The 88 and 86 runs, the internal and hardware menus, the and75 UB run, the report and the 7777 erase. */
@RunWith(RobolectricTestRunner.class)
public class MoreRunsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Items the runs check in the background instead of as started screens; answerForeground stops
     * counting at the first of these, so all foreground items must come before them in the list.
     */
    private static final List<String> BACKGROUND = Arrays.asList("bluetooth", "wifi_test", "gps_test", "SDCard");

    /**
     * Gives the erase test a folder it can fill and have wiped; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshProcess() {
        // The static field keeps its value from one test to the next in the same sandbox, so each
        // test resets it before building a run.
        ReflectionHelpers.setStaticField(MidtestAgain.class, "mFinished", true);
    }

    /** Opens the menu that the code (or the system, for a name) starts and clicks the entry with this title. */
    private Intent entry(Intent menuStart, String title) throws Exception {
        // The menu class is whatever the start intent names, from a dialed code or from byName;
        // setup() creates, starts and resumes it, and the cast fails if it is not a
        // PreferenceActivity.
        PreferenceActivity menu = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(menuStart.getComponent().getClassName()).asSubclass(Activity.class), menuStart).setup().get();
        ListView list = menu.getListView();
        // Clicks the first preference whose title matches exactly, then pops the activity that
        // click started from the application's queue so the caller builds the next screen with
        // that very intent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // A title missing from the menu fails the test here instead of returning null.
        throw new AssertionError("no entry " + title);
    }

    private Intent byName(String screen) {
        // Makes the explicit intent the system would use for a screen named only by its simple
        // class name, e.g. "Custom" becomes the package name plus ".Custom".
        return new Intent().setClassName(app, app.getPackageName() + "." + screen);
    }

    /** Answers each foreground item of the list the run read with resultCode; returns their number. */
    private int answerForeground(Activity run, int resultCode) {
        // Counts the leading items up to the first background name, or the whole list if it has
        // none; a list starting A, B, bluetooth gives 2.
        int foreground = 0;
        while (foreground < Config.get_count() && !BACKGROUND.contains(Config.get_item_name(foreground))) {
            foreground++;
        }
        for (int i = 0; i < foreground; i++) {
            // Items are answered strictly in list order, each on the intent the run started for
            // it, because expect for item i is called only after item i-1 has its result.
            shadowOf(run).receiveResult(expect(run, Config.get_item_classname(i), i), resultCode, null);
        }
        return foreground;
    }

    /** Passes the foreground items, then the SD card retest (its background check fails here: no SD card paths). */
    private void passRunWithoutSdCardPaths(Activity run) {
        // The background checks are fed as passing, yet the summary still reports the SD card as
        // FAIL since the host has no SD card paths; Bluetooth stays PASS.
        feedBackground(run, true);
        int foreground = answerForeground(run, 1);
        // The summary screen follows the last foreground item, so its position equals the
        // foreground count.
        Intent summary = expect(run, "BackGroundTestResult", foreground);
        assertEquals("FAIL", summary.getStringExtra("SDCARDRESULT"));
        assertEquals("PASS", summary.getStringExtra("BTRESULT"));
        // Answering the summary with 3 makes the run retest the SD card, expected at foreground +
        // 3, the position of the SDCard item in the list.
        shadowOf(run).receiveResult(summary, 3, null);
        shadowOf(run).receiveResult(expect(run, "TCard", foreground + 3), 1, null);
    }

    /**
     * Joins every row of the table as "classname=result", sorted by item and separated by single
     * spaces; a table with no rows gives "". A stored 2 is what the tests treat as a failure: in
     * the UB run, an item answered -1 is stored as =2.
     */
    private static String rows(String db, String table) {
        StringBuilder sb = new StringBuilder();
        // Opened read-only; try-with-resources closes the cursor and then the database even if a
        // read throws.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = d.rawQuery("select classname, result from " + table + " order by item", null)) {
            while (c.moveToNext()) {
                // The separator goes in only between pairs, so the string has no leading or
                // trailing space.
                sb.append(sb.length() > 0 ? " " : "").append(c.getString(0)).append('=').append(c.getString(1));
            }
        }
        return sb.toString();
    }

    @Test
    public void dial88_autoTestAgain_passesAndWritesMmi88_andTheReportShowsIt_withoutSdCardPaths() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        // A zeroed record with only its first 12 bytes set, the length of "AP0123456789"; the
        // report later shows those bytes under [S/N].
        byte[] record = new byte[NvRAMAgentService.RECORD_SIZE];
        System.arraycopy("AP0123456789".getBytes(), 0, record, 0, 12);
        nvram.writeFile(60, record);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched off first so the next assertion can prove the run switched it on.
        bt.disable();
        MidtestAgain run = Robolectric.buildActivity(MidtestAgain.class, entry(SecretCodeTest.dial("88"), "Auto test again")).setup().get();
        assertTrue("the run switches Bluetooth on", bt.isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        openFlagScreens();
        // The flag already reads F before any item is answered, so a run that stops early leaves F
        // behind.
        assertEquals('F', nvram.readFile(60)[162]);

        passRunWithoutSdCardPaths(run);
        openFlagScreens();
        assertEquals('P', nvram.readFile(60)[162]);
        assertEquals('P', nvram.readFile(60)[958]);
        // No item of the passing run is stored with result 2.
        assertFalse(rows("midtestagain.db", "midtestagain").contains("=2"));
        TestResult result = MidtestRunTest.finalScreen(run, Config.get_count());
        assertEquals("All tests passed", text(result, R.id.tv));
        // Answering the result screen with 0 finishes the run, and finishing also switches
        // Bluetooth back off.
        shadowOf(run).receiveResult(expect(run, "TestResult", Config.get_count()), 0, null);
        assertTrue(run.isFinishing());
        assertFalse("the run switches Bluetooth off again", bt.isEnabled());

        // The report, from the custom menu: serial numbers, IMEIs, addresses, NvRAM flags and the stored results.
        SystemProperties.set("gsm.serial", pad("PCBA0042 ", 30) + "PF" + pad("", 22) + "P.FPP.10P");
        // Two device ids, for slots 0 and 1, which the report lists one per line under [IMEI].
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, "861234567890123");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(1, "861234567890131");
        bt.enable();
        shadowOf(bt).setAddress("00:11:22:33:44:55");
        // The report reads the Wi-Fi address from the connection info the WifiManager shadow
        // returns.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        TestReport report = Robolectric.buildActivity(TestReport.class, entry(byName("Custom"), "Test report")).setup().get();
        assertEquals("PCBA NO.:\nPCBA0042\n[S/N]:\nAP0123456789", text(report, R.id.sn));
        assertEquals("[IMEI]:\n861234567890123\n861234567890131", text(report, R.id.imei));
        assertEquals("[BLT]:\n00:11:22:33:44:55", text(report, R.id.blt));
        assertEquals("[MAC]:\n02:00:00:aa:bb:cc", text(report, R.id.mac));
        // The expected text keeps the report's own spacing, including the double space after
        // "S/N:Pass," and the trailing ", ".
        assertEquals("[TESTINFO]:\nS/N:Pass,  BT: Pass, FT: Pass, WIFI:Fail, UIT89:NoTest, UIT87:Pass, CIT:Pass, "
                + "IMEI:Pass,  UIT88:Pass, ", text(report, R.id.testinfo));
        // Only the 88 section has results here; the 89 and 87 sections have no stored data.
        assertEquals(app.getString(R.string.notestdata), text(report, R.id.uit89));
        assertEquals(app.getString(R.string.notestdata), text(report, R.id.uit87));
        assertEquals("All tests passed", text(report, R.id.uit88));
        // 0xff00ff00 is opaque green in ARGB, the colour the report gives a passed section.
        assertEquals(0xff00ff00, ((TextView) report.findViewById(R.id.uit88)).getCurrentTextColor());
        report.findViewById(R.id.exit_button).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void report_aDatabaseWithoutResults_leavesTheNextSectionsFilled() throws Exception {
        DeviceServices.boot();
        // The first database is created and closed with no rows, and the report must still fill
        // the sections after it.
        new DBAdapter(app, 1).open().close();
        DBAdapter db = new DBAdapter(app, 2).open();
        // One row numbered 9 with result "2", which the 87 section lists as the single error,
        // "(1):\n9--".
        db.insertTitle("9", "lcd", "Lcd", "0", "2");
        db.close();
        TestReport report = Robolectric.buildActivity(TestReport.class).setup().get();
        assertEquals(app.getString(R.string.notestdata), text(report, R.id.uit89));
        assertTrue(text(report, R.id.uit87), text(report, R.id.uit87).startsWith(app.getString(R.string.error) + "(1):\n9--"));
    }

    /**
     * Right-pads with dots to the given length; a string that is already that long or longer is
     * returned unchanged. pad("", 22) is 22 dots.
     */
    private static String pad(String s, int length) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append('.');
        }
        return sb.toString();
    }

    @Test
    public void report_takesTheNvRamFlagsFirst_thenTheBarcode() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        // With no barcode property set, the serial is NoTest.
        String none = text(Robolectric.buildActivity(TestReport.class).setup().get(), R.id.testinfo);
        assertTrue("no barcode: " + none, none.startsWith("[TESTINFO]:\nS/N:NoTest, "));
        // A barcode without a space is the serial number alone; a zeroed (never written) flag record is NoTest.
        SystemProperties.set("gsm.serial", "NOSPACE123");
        TestReport report = Robolectric.buildActivity(TestReport.class).setup().get();
        assertEquals("[TESTINFO]:\nS/N:Pass,  BT: NoTest, FT: NoTest, WFT:NoTest, UIT89:NoTest, UIT87:NoTest, "
                + "CIT:NoTest, IMEI:NoTest, UIT88:NoTest, ", text(report, R.id.testinfo));
        // A zeroed record gives twelve NUL characters as the serial text, not an empty string.
        assertEquals("PCBA NO.:\nNOSPACE123\n[S/N]:\n" + new String(new char[12]), text(report, R.id.sn));

        // An unwritten flag is taken from the barcode, a Fail flag is overridden by it, a Pass flag stays.
        byte[] record = new byte[NvRAMAgentService.RECORD_SIZE];
        // Offsets 161 and 162 hold F and P; every other flag byte stays zero, which reads as
        // unwritten.
        record[161] = 'F';
        record[162] = 'P';
        nvram.writeFile(60, record);
        // "SN1 " padded with dots to 56 characters, so "PPFF 21" fills indexes 56 to 62.
        SystemProperties.set("gsm.serial", pad("SN1 ", 56) + "PPFF 21");
        String info = text(Robolectric.buildActivity(TestReport.class).setup().get(), R.id.testinfo);
        assertTrue(info, info.startsWith("[TESTINFO]:\nS/N:Pass,  BT: 2G Fail, FT: NoTest, "));
        assertTrue(info, info.contains("UIT89:Fail, UIT87:Pass, "));
        assertTrue(info, info.endsWith("UIT88:Pass, "));
    }

    @Test
    public void dial86_autoTestInternal_writesMmi86FailFirst_thenPass_withoutSdCardPaths() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        // Dialing 86 opens a menu whose "Auto test (internal)" entry gives the intent used to
        // build MidtestInternal.
        MidtestInternal run = Robolectric.buildActivity(MidtestInternal.class, entry(SecretCodeTest.dial("86"), "Auto test (internal)")).setup().get();
        openFlagScreens();
        // Both flag bytes of this run read F as soon as it starts, before any result.
        assertEquals('F', nvram.readFile(60)[168]);
        assertEquals('F', nvram.readFile(60)[956]);
        passRunWithoutSdCardPaths(run);
        openFlagScreens();
        assertEquals('P', nvram.readFile(60)[168]);
        assertEquals('P', nvram.readFile(60)[956]);
        // The internal run stores its rows in a database of its own, and none of them is a
        // failure.
        assertFalse(rows("midtestinternal.db", "midtestinternal").contains("=2"));
        TestResult result = MidtestRunTest.finalScreen(run, Config.get_count());
        assertEquals("All tests passed", text(result, R.id.tv));
        shadowOf(run).receiveResult(expect(run, "TestResult", Config.get_count()), 0, null);
        assertTrue(run.isFinishing());
    }

    @Test
    public void run86_againRetestsAnItem_andAFailedItemAndRetestWriteF_withoutSdCardPaths() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        // Built without a menu intent, so the run starts from its default intent.
        MidtestInternal run = Robolectric.buildActivity(MidtestInternal.class).setup().get();
        feedBackground(run, true);
        // Result 2 makes the run start item 0 again, and the -1 that follows fails it.
        shadowOf(run).receiveResult(expect(run, Config.get_item_classname(0), 0), 2, null);
        shadowOf(run).receiveResult(expect(run, Config.get_item_classname(0), 0), -1, null);
        int i = 1;
        // Starts at 1 because item 0 is answered; when the loop stops at the first background
        // name, i is the summary's position.
        for (; !BACKGROUND.contains(Config.get_item_name(i)); i++) {
            shadowOf(run).receiveResult(expect(run, Config.get_item_classname(i), i), 1, null);
        }
        shadowOf(run).receiveResult(expect(run, "BackGroundTestResult", i), 3, null);
        // The SD card retest also fails, so the run ends with two failures, item 1 and the SD
        // card.
        shadowOf(run).receiveResult(expect(run, "TCard", i + 3), -1, null);
        openFlagScreens();
        // A single failed item is enough to keep the flag at F.
        assertEquals('F', nvram.readFile(60)[168]);
        String failed = text(MidtestRunTest.finalScreen(run, Config.get_count()), R.id.tv);
        // The result text numbers items from 1, so item index 0 appears as "1--".
        assertTrue(failed, failed.startsWith("Failed(2):\n1--"));
        assertTrue(failed, failed.endsWith("--SD card\n\n"));
    }

    @Test
    public void dial86_manualTestInternal_setsGpsSensorsOnly_startsItems_andExitRestores() throws Exception {
        DeviceServices.boot();
        // Location is off before the menu opens, so the next assertion proves the menu switched it
        // to sensors-only, and the last one proves exit switched it back.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        HandTestInternal menu = Robolectric.buildActivity(HandTestInternal.class, entry(SecretCodeTest.dial("86"), "Manual test (internal)")).setup().get();
        assertEquals(Settings.Secure.LOCATION_MODE_SENSORS_ONLY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
        List<Button> buttons = buttons(menu);
        // One button per list item.
        assertEquals(Config.get_count(), buttons.size());
        // Bluetooth is the fourth item from the end of the list, matching the four background
        // items that close it.
        assertEquals(app.getString(R.string.bluetooth), buttons.get(Config.get_count() - 4).getText().toString());
        // Button 1 starts item 1 with that same index.
        buttons.get(1).performClick();
        expect(menu, Config.get_item_classname(1), 1);
        menu.findViewById(R.id.exit).performClick();
        assertTrue(menu.isFinishing());
        // Exit clears the static running flag as well as finishing the menu.
        assertFalse(HandTestInternal.mIsRunning);
        assertEquals(Settings.Secure.LOCATION_MODE_OFF,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void manualTestInternal_onAPhoneWithoutBluetooth_opensAndExits() throws Exception {
        DeviceServices.boot();
        // With Bluetooth unsupported the menu still builds one button per item and exits normally.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        HandTestInternal menu = Robolectric.buildActivity(HandTestInternal.class).setup().get();
        assertEquals(Config.get_count(), buttons(menu).size());
        menu.findViewById(R.id.exit).performClick();
        assertTrue(menu.isFinishing());
    }

    /**
     * Walks the table's rows top to bottom and each row's children left to right, so list index
     * matches item index. Every child of the table must be a TableRow holding only Buttons, or a
     * cast fails.
     */
    private static List<Button> buttons(Activity menu) {
        List<Button> buttons = new ArrayList<>();
        TableLayout table = menu.findViewById(R.id.tablelayout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                buttons.add((Button) row.getChildAt(c));
            }
        }
        return buttons;
    }

    @Test
    public void hardwareTest_fromTheCustomMenu_switchesRadiosOn_andEachButtonStartsItsItem() throws Exception {
        DeviceServices.boot();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth and location start off so the assertions below can prove that opening the menu
        // switched them on.
        bt.disable();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        HardwareTest menu = Robolectric.buildActivity(HardwareTest.class, entry(byName("Custom"), "Hardware test")).setup().get();
        assertTrue(bt.isEnabled());
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertEquals(Settings.Secure.LOCATION_MODE_SENSORS_ONLY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
        // Airplane mode reads 0, i.e. off, once the menu has opened.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        List<Button> buttons = buttons(menu);
        assertEquals(Config.get_count(), buttons.size());
        // Each button i must start item i with index i; any gap in the table would shift every
        // later index.
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).performClick();
            expect(menu, Config.get_item_classname(i), i);
        }
        // With the location mode already sensors-only, the radios are left as they are.
        bt.disable();
        Robolectric.buildActivity(HardwareTest.class).setup();
        assertFalse(bt.isEnabled());
    }

    @Test
    public void ubMbMenu_ubBoardTest_runsTheList_recordsEachResult_andShowsTheFailures() throws Exception {
        DeviceServices.boot();
        // The UbMb menu's "UB board test" entry gives the intent used to build the UB run.
        And75UB run = Robolectric.buildActivity(And75UB.class, entry(byName("UbMb"), "UB board test")).setup().get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        int count = Config.get_count();
        // Result 2 retests item 0 and the 1 that follows passes it, so item 0 is stored as =1.
        shadowOf(run).receiveResult(expect(run, Config.get_item_classname(0), 0), 2, null);
        shadowOf(run).receiveResult(expect(run, Config.get_item_classname(0), 0), 1, null);
        // Result -1 fails item 1, stored as =2.
        shadowOf(run).receiveResult(expect(run, Config.get_item_classname(1), 1), -1, null);
        for (int i = 2; i < count; i++) {
            shadowOf(run).receiveResult(expect(run, Config.get_item_classname(i), i), 1, null);
        }
        String stored = rows("and75ub.db", "dbname");
        assertTrue(stored, stored.startsWith(Config.get_item_classname(0) + "=1 " + Config.get_item_classname(1) + "=2 "));
        // Counts the "=2" pairs through split; this works because the last row is =1, since split
        // drops trailing empty strings and a final "=2" would not be counted.
        assertEquals(1, stored.split("=2").length - 1);
        // The result screen (its return would end the process, so it is only opened).
        Intent result = expect(run, "TestResult", count);
        TestResult screen = Robolectric.buildActivity(TestResult.class, result).setup().get();
        // The failure list numbers items from 1, so the failed item at index 1 appears as "2--".
        assertTrue(text(screen, R.id.tv), text(screen, R.id.tv).startsWith("Failed(1):\n2--"));
    }

    @Test
    public void dial7777_ok_erasesTheInternalStorageButTheKeptFolder_andAsksForMasterClear() throws Exception {
        // A tree with a plain file, nested folders and the kept folder holding its own file, so
        // the erase has to go deep and also skip one folder.
        File root = tmp.newFolder("sd");
        new File(root, "a.txt").createNewFile();
        new File(root, "x/y").mkdirs();
        new File(root, "x/y/z.txt").createNewFile();
        new File(root, "LenovoResource").mkdirs();
        new File(root, "LenovoResource/keep.txt").createNewFile();
        // The service erases the folder this property names, here the temporary one.
        SystemProperties.set("internal_sd_path", root.getPath());
        Intent reset = resetIntent();
        // startCommand(0, 1) passes flags 0 and start id 1, which starts the erase.
        ServiceController<StorageFormatterService> service = Robolectric.buildService(StorageFormatterService.class, reset).create().startCommand(0, 1);
        // The erase runs off the main thread, so this polls up to 100 times, 50 ms apart, idling
        // the main looper so posted work can run, until the master-clear broadcast appears.
        for (int i = 0; i < 100 && shadowOf(app).getBroadcastIntents().stream().noneMatch(b -> b.getAction().equals("android.intent.action.MASTER_CLEAR")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Everything but the kept folder is gone, including the nested folders.
        assertEquals(Arrays.asList("LenovoResource"), Arrays.asList(root.list()));
        assertTrue(new File(root, "LenovoResource/keep.txt").exists());
        Intent clear = shadowOf(app).getBroadcastIntents().stream().filter(b -> b.getAction().equals("android.intent.action.MASTER_CLEAR")).findFirst().get();
        // The broadcast carries the extra "7777" set to true.
        assertTrue(clear.getBooleanExtra("7777", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the erase is done, the dialog is dismissed and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void reset_withoutInternalSdPathProperty_keepsTheDialogUp_andErasesNothing() throws Exception {
        // No internal_sd_path property is set in this test, so the service has no folder to erase.
        ServiceController<StorageFormatterService> service = Robolectric.buildService(StorageFormatterService.class, resetIntent()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(b -> b.getAction().equals("android.intent.action.MASTER_CLEAR")));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service releases the wake lock that kept the device awake while it
        // waited.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Dials 7777, presses OK and checks that the manifest routes the service intent to StorageFormatterService. */
    private Intent resetIntent() throws Exception {
        Intent start = SecretCodeTest.dial("7777");
        // Dialing 7777 opens the confirmation screen; android.R.id.button1 is the positive button
        // of its dialog.
        Activity ask = Robolectric.buildActivity(LenovoCustomVersion.class, start).setup().get();
        ask.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        Intent reset = shadowOf(app).getNextStartedService();
        // Resolving through the package manager proves the manifest declares the service for this
        // intent, not only that some intent was sent.
        ResolveInfo target = app.getPackageManager().resolveService(reset, 0);
        assertEquals(StorageFormatterService.class.getName(), target.serviceInfo.name);
        return reset;
    }
}
