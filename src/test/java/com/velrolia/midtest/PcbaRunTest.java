/*
 * Drives the PCBA run dialed with 89 through the item list read from R.xml.maintest, using the
 * shared MidtestRunTest helpers. The tests answer the foreground items, read the background
 * summary screen, answer the Bluetooth, SD card and SIM retests, and then check NvRAM record 60 at
 * offsets 163 and 959, the gsm.serial barcode, the stored maintest rows and the final result
 * screen. The list may end with a SimCard_test item, and both tests branch on that.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.MidtestRunTest.expect;
import static com.velrolia.midtest.MidtestRunTest.expectedRows;
import static com.velrolia.midtest.MidtestRunTest.feedBackground;
import static com.velrolia.midtest.MidtestRunTest.finalScreen;
import static com.velrolia.midtest.MidtestRunTest.indexOf;
import static com.velrolia.midtest.MidtestRunTest.items;
import static com.velrolia.midtest.MidtestRunTest.openFlagScreens;
import static com.velrolia.midtest.MidtestRunTest.passForeground;
import static com.velrolia.midtest.MidtestRunTest.returnTo;
import static com.velrolia.midtest.MidtestRunTest.rows;
import static com.velrolia.midtest.MidtestRunTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import com.velrolia.midtest.host.DeviceServices;
import com.velrolia.midtest.host.NvRAMAgentService;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The PCBA station run (secret code 89): its list, background retests, the 89 flags and results. */
@RunWith(RobolectricTestRunner.class)
public class PcbaRunTest {

    @Before
    public void freshProcess() {
        // These static fields keep their values from one test to the next in the same sandbox, so
        // each test starts with the PCBA run finished and neither manual menu marked as running.
        ReflectionHelpers.setStaticField(PCBATest.class, "mFinished", true);
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
    }

    @Test
    public void dial89_runsTheBundledList_retestsFailedItems_andWrites89Flags_withoutExternalList() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        // A 14-character number, 40 spaces, then "X ZPQ" from index 54, which the run rewrites
        // when it starts.
        SystemProperties.set("gsm.serial", "PCBA0123456789" + " ".repeat(40) + "X ZPQ");
        PCBATest run = Robolectric.buildActivity(PCBATest.class, SecretCodeTest.dial("89")).setup().get();
        openFlagScreens();
        assertEquals('F', nvram.readFile(60)[163]);
        assertEquals('F', nvram.readFile(60)[959]);
        String serial = SystemProperties.get("gsm.serial");
        // The run keeps the first 14 characters and changes the six from index 54 to the text the
        // assertion expects.
        assertEquals("PCBA0123456789", serial.substring(0, 14));
        assertEquals("89 fails; 87, 88 and 54 are cleared", "  Z  F", serial.substring(54, 60));

        feedBackground(run, false);
        List<String[]> items = items(R.xml.maintest);
        // A list whose last item is SimCard_test adds a SIM row to the summary and a final SIM
        // retest.
        boolean sim = items.get(items.size() - 1)[0].equals("SimCard_test");
        // The returned value is the summary's position in the run, which expect needs next.
        int first = passForeground(run, items, "ATV", "MicRecLoopBack");
        Intent summary = expect(run, "BackGroundTestResult", first);
        // The summary is built from the intent the run started, so the test reads exactly what the
        // run passed to it.
        BackGroundTestResult bg = Robolectric.buildActivity(BackGroundTestResult.class, summary).setup().get();
        assertEquals("FAIL", text(bg, R.id.bt));
        assertEquals("PASS", text(bg, R.id.wifi));
        assertEquals("a SIM item shows its row", sim ? View.VISIBLE : View.INVISIBLE, bg.findViewById(R.id.simcard).getVisibility());
        if (sim) {
            assertEquals("no operator name: the SIM fails", "FAIL", text(bg, R.id.simcard));
        }
        bg.findViewById(R.id.next).performClick();
        // Hands the summary's own result back to the run, which then starts the Bluetooth retest.
        returnTo(run, summary, bg);

        Intent retest = expect(run, "Bluetooth", first);
        Bluetooth screen = Robolectric.buildActivity(Bluetooth.class, retest).setup().get();
        // A found device makes the Bluetooth screen pass; idling one more second lets its delayed
        // finish run before its result is returned.
        MidtestRunTest.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        returnTo(run, retest, screen);
        // Result -1 fails the SD card retest, the second failure after the mic loopback.
        shadowOf(run).receiveResult(expect(run, "TCard", indexOf(items, "TCard")), -1, null);
        if (sim) {
            shadowOf(run).receiveResult(expect(run, "SimCard", items.size() - 1), 1, null);
        }

        openFlagScreens();
        assertEquals('F', nvram.readFile(60)[163]);
        assertEquals(expectedRows(items, "MicRecLoopBack=2", "TCard=2"), rows("maintest"));
        TestResult result = finalScreen(run, items.size());
        // Item numbers in the text are list positions plus one.
        assertEquals("Failed(2):\n" + (indexOf(items, "MicRecLoopBack") + 1) + "--Mic loopback\n"
                + (indexOf(items, "TCard") + 1) + "--SD card\n\n", text(result, R.id.tv));
        // Answering the result screen with 0 finishes the run.
        shadowOf(run).receiveResult(expect(run, "TestResult", items.size()), 0, null);
        assertTrue(run.isFinishing());
    }

    @Test
    public void allPassingAfterTheSdCardRetest_writes89Pass() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        PCBATest run = Robolectric.buildActivity(PCBATest.class, SecretCodeTest.dial("89")).setup().get();
        // An operator name lets the SIM background check pass; without one the summary shows the
        // SIM as FAIL.
        SystemProperties.set("gsm.operator.alpha", "OpA");
        feedBackground(run, true);
        List<String[]> items = items(R.xml.maintest);
        // Every foreground item passes; answering the summary with 3 then starts the SD card
        // retest.
        shadowOf(run).receiveResult(expect(run, "BackGroundTestResult", passForeground(run, items, "", "")), 3, null);
        shadowOf(run).receiveResult(expect(run, "TCard", indexOf(items, "TCard")), 1, null);
        if (items.get(items.size() - 1)[0].equals("SimCard_test")) {
            // The SIM item runs last even when its background check passed.
            shadowOf(run).receiveResult(expect(run, "SimCard", items.size() - 1), 1, null);
        }
        openFlagScreens();
        // With every item passed, both flag bytes become P.
        assertEquals('P', nvram.readFile(60)[163]);
        assertEquals('P', nvram.readFile(60)[959]);
        assertEquals("All tests passed", text(finalScreen(run, items.size()), R.id.tv));
    }
}
