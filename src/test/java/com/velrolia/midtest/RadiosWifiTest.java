/*
 * Robolectric tests for the Wi-Fi RF test screens, run without any device tool, so they check the
 * command text each screen builds, the range checks it applies and the reports it shows on empty
 * output. Each test opens a screen with start, types into fields with set, presses buttons with
 * click, and then reads the hint, the report fields or the latest toast.
 * assertWifiOffAndScreenHeldOn checks what a screen must have done by the time it is open. steps
 * advances the main looper in 100 ms slices and records each new hint, so a timed command sequence
 * can be compared as a list that ends in "Over".
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.MidtestRunTest.text;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Wi-Fi RF tools of the customother menu (and the platform variants no menu names, started by
 * name): they switch framework Wi-Fi off, hold the screen on and drive the chip with the device
 * tools setprop, athtestcmd and wlarm_android, or with the myftm parameter file on /sdcard. This
 * host has none of these, so each command finds no tool and is only logged; the tests check what
 * the screens build, show and refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiosWifiTest {
    /**
     * The test application; its WifiManager is read to confirm that a screen turned Wi-Fi off when
     * it opened.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity from an intent that names it explicitly, then runs setup through create,
     * start and resume, so whatever the screen does on opening has already run when the controller
     * is returned.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new android.content.Intent()
                .setClassName("com.velrolia.midtest", screen.getName())).setup();
    }

    /**
     * Checks two effects together: Wi-Fi reports disabled, and the most recently created wake lock
     * is still held.
     */
    private void assertWifiOffAndScreenHeldOn() {
        assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static void set(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Runs the main looper until idle after the click, so toasts and hint updates posted by the
     * handler exist before the test reads them.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The commands a stepped sequence shows in its hint, until it shows "Over". */
    private static List<String> steps(Activity screen) {
        List<String> shown = new ArrayList<>();
        // Allows at most 100 polls of 100 ms each, which gives a sequence up to 10 seconds of
        // simulated time; the loop stops as soon as "Over" has been recorded.
        for (int i = 0; i < 100 && !shown.contains("Over"); i++) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            String hint = text(screen, R.id.hint);
            // A hint is added only when it differs from the last one recorded, so a command that
            // stays on screen across several polls appears once in the list.
            if (shown.isEmpty() || !hint.equals(shown.get(shown.size() - 1))) {
                shown.add(hint);
            }
        }
        return shown;
    }

    // ---- athtestcmd transmit screens

    @Test
    public void athtestcmdSend_buildsTheCommandFromTheDefaults_withoutTheTool() {
        // Each row pairs a screen class with the power flag its default command carries: two
        // variants use --txpwr and two use --tgtpwr, and the default power is 15 everywhere except
        // 13 on AW550CustomWifiSend.
        Object[][] screens = {
            {CustomWifiSend.class, "--txpwr 15"}, {AW550CustomWifiSend.class, "--txpwr 13"},
            {AW551CustomWifiSend.class, "--tgtpwr 15"}, {AE700CustomWifiSend.class, "--tgtpwr 15"},
        };
        for (Object[] s : screens) {
            Activity screen = start(((Class<?>) s[0]).asSubclass(Activity.class)).get();
            assertWifiOffAndScreenHeldOn();
            click(screen, R.id.send_button);
            // The class is the assertion message, so a failure names the variant that built the
            // wrong line.
            assertEquals(s[0].toString(), "athtestcmd --tx tx99 --txfreq 1 --txrate 11 " + s[1] + " --txantenna 1 --i wlan0",
                    text(screen, R.id.hint));
            ((RadioButton) screen.findViewById(R.id.sine)).setChecked(true);
            // Choosing sine changes the power field to 11 and the limit label to 0-11 at once,
            // before any send.
            assertEquals("11", text(screen, R.id.power));
            assertEquals("Power 0-11", text(screen, R.id.powerlimit));
            click(screen, R.id.send_button);
            // Only the prefix is compared, because the power flag that follows differs between
            // variants.
            assertTrue(text(screen, R.id.hint).startsWith("athtestcmd --tx sine --txfreq 1 --txrate 11"));
            click(screen, R.id.exit_button);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void athtestcmdSend_refusesOutOfRangeFields_andClearsOnlyTheBadOnes() {
        // The ranges exercised below are channel 1-13, rate up to 11, power up to 15 for tx99, and
        // antenna 0-2.
        CustomWifiSend screen = start(CustomWifiSend.class).get();
        // Each row gives the four fields, the expected toast and what is left in
        // freq/rate/power/antenna joined by slashes: only a field that failed its check is
        // cleared. With freq 0 and rate 12, both fail, so a single combined toast appears and both
        // fields are emptied. An empty rate is refused just as 12 is.
        String[][] cases = {
            // freq, rate, power, antenna, toast, the fields left
            {"14", "5", "15", "1", "Channel out of range (1-13)", "/5/15/1"},
            {"0", "12", "15", "1", "Channel and rate out of range", "//15/1"},
            {"3", "12", "15", "1", "Rate out of range", "3//15/1"},
            {"3", "5", "16", "1", "Power out of range", "3/5//1"},
            {"3", "5", "15", "3", "Antenna out of range (0-2)", "3/5/15/"},
            {"3", "", "15", "1", "Rate out of range", "3//15/1"},
        };
        for (String[] c : cases) {
            set(screen, R.id.freq, c[0]);
            set(screen, R.id.rate, c[1]);
            set(screen, R.id.power, c[2]);
            set(screen, R.id.antenna, c[3]);
            click(screen, R.id.send_button);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // The toast text serves as the assertion message, so a failing row can be told apart
            // from the others.
            assertEquals(c[4], c[5], text(screen, R.id.freq) + "/" + text(screen, R.id.rate) + "/"
                    + text(screen, R.id.power) + "/" + text(screen, R.id.antenna));
        }
        ((RadioButton) screen.findViewById(R.id.sine)).setChecked(true);
        set(screen, R.id.rate, "5");
        set(screen, R.id.power, "12");
        click(screen, R.id.send_button);
        // Power 12 passes the tx99 limit of 15 but fails once sine lowers the limit to 11.
        assertEquals("sine allows 11 at most", "Power out of range", ShadowToast.getTextOfLatestToast());

        // AE700CustomWifiSend accepts rate 19, which is above the limit of 11 that CustomWifiSend
        // enforces in the rows above, and puts it into the command unchanged.
        AE700CustomWifiSend ae700 = start(AE700CustomWifiSend.class).get();
        set(ae700, R.id.rate, "19");
        click(ae700, R.id.send_button);
        assertEquals("athtestcmd --tx tx99 --txfreq 1 --txrate 19 --tgtpwr 15 --txantenna 1 --i wlan0", text(ae700, R.id.hint));
    }

    // ---- athtestcmd receive screens and WifiTransmit

    @Test
    public void athtestcmdRecv_receivesOnChannels1To13_andShowsAnEmptyReport_withoutTheTool() {
        Class<?>[] screens = {CustomWifiRecv.class, AW550CustomWifiRecv.class, AW551CustomWifiRecv.class, AE700CustomWifiRecv.class};
        for (Class<?> c : screens) {
            Activity screen = start(c.asSubclass(Activity.class)).get();
            assertWifiOffAndScreenHeldOn();
            set(screen, R.id.freq2, "14");
            click(screen, R.id.receiver_button);
            assertEquals(c.getName(), "Channel out of range (1-13)", ShadowToast.getTextOfLatestToast());
            // The refused channel is cleared, so the next press sends with an empty channel field
            // and leaves the hint empty.
            assertEquals("", text(screen, R.id.freq2));
            click(screen, R.id.receiver_button);
            assertEquals("", text(screen, R.id.hint));
            set(screen, R.id.freq2, "6");
            click(screen, R.id.receiver_button);
            assertEquals("Receive: freq=6!", text(screen, R.id.hint));
            click(screen, R.id.result_button);
            // The report is read after 500 ms of simulated time; with no tool output it stays
            // empty.
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals("", text(screen, R.id.main_textview));
        }
    }

    @Test
    public void wifiTransmit_runsReceiveThenReport_andShowsTheEmptyOutput_withoutTheTool() {
        WifiTransmit screen = start(WifiTransmit.class).get();
        assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
        // Advances 6.5 seconds of looper time so the timed receive and report steps can run; by
        // then the screen's mCount field must read 3.
        ShadowLooper.idleMainLooper(6500, MILLISECONDS);
        assertEquals(2 + 1, (int) org.robolectric.util.ReflectionHelpers.getField(screen, "mCount"));
        assertEquals("", text(screen, R.id.main_textview));
        click(screen, R.id.exit_button);
        assertTrue(screen.isFinishing());
    }

    // ---- wlarm_android screens

    @Test
    public void wlarmSend_stepsThroughTheSequence_andOffRunsTheCarrierOnly_withoutTheTool() {
        Class<?>[] screens = {AE760CustomWifiSend.class, AE770CustomWifiSend.class, AW70CustomWifiSend.class};
        for (Class<?> c : screens) {
            Activity screen = start(c.asSubclass(Activity.class)).get();
            assertWifiOffAndScreenHeldOn();
            set(screen, R.id.rate, "2");
            // Clicks without idling, because steps advances the looper itself and must catch each
            // hint the sequence posts.
            screen.findViewById(R.id.send_button).performClick();
            // Rate 2 appears as 5.5 in the rate command; the channel stays at its default of 1 and
            // the power at 15, and the last step before "Over" starts packet transmission.
            assertEquals(c.getName(), Arrays.asList("wlarm_android down", "wlarm_android mpc 0", "wlarm_android up",
                    "wlarm_android channel 1", "wlarm_android rate 5.5", "wlarm_android txpwr1 -o -d 15",
                    "wlarm_android pkteng_start 00:11:22:33:44:55 tx 300 1500 0", "Over"), steps(screen));
            // Both buttons are enabled again once the sequence reaches "Over".
            assertTrue(screen.findViewById(R.id.send_button).isEnabled());
            assertTrue(screen.findViewById(R.id.exit_button).isEnabled());

            ((RadioButton) screen.findViewById(R.id.off)).setChecked(true);
            set(screen, R.id.freq, "13");
            screen.findViewById(R.id.send_button).performClick();
            // With the off option only two commands run, and the second one carries channel 13
            // from the freq field.
            assertEquals(c.getName(), Arrays.asList("wlarm_android out", "wlarm_android fqacurcy 13", "Over"), steps(screen));

            set(screen, R.id.freq, "14");
            click(screen, R.id.send_button);
            assertEquals("Channel out of range (1-13)", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void wlarmRecv_needsARateAndChannel_stepsThroughTheSetup_andShowsZeroCounters_withoutTheTool() {
        // Each row holds a screen, the sent count its first reading shows, and its credibility
        // text: AW70CustomWifiRecv starts from 0 sent, and its credibility shows NaN.
        Object[][] screens = {
            {AE760CustomWifiRecv.class, "1000", "0"}, {AE770CustomWifiRecv.class, "1000", "0"}, {AW70CustomWifiRecv.class, "0", "NaN"},
        };
        for (Object[] s : screens) {
            Activity screen = start(((Class<?>) s[0]).asSubclass(Activity.class)).get();
            assertWifiOffAndScreenHeldOn();
            set(screen, R.id.freq2, "6");
            set(screen, R.id.rate, "");
            click(screen, R.id.receiver_button);
            assertEquals("Enter a rate", ShadowToast.getTextOfLatestToast());
            set(screen, R.id.rate, "12");
            click(screen, R.id.receiver_button);
            // Rate 12 is refused because this field takes an index from 0 to 11.
            assertEquals("the rate is an index 0-11", "Rate out of range", ShadowToast.getTextOfLatestToast());
            set(screen, R.id.rate, "3");
            set(screen, R.id.freq2, "0");
            click(screen, R.id.receiver_button);
            assertEquals("Channel out of range (1-13)", ShadowToast.getTextOfLatestToast());
            set(screen, R.id.freq2, "6");
            screen.findViewById(R.id.receiver_button).performClick();
            // Only containment is checked, so variants may add setup steps between these; rate
            // index 3 shows as 11.0.
            List<String> shown = steps(screen);
            assertTrue(s[0] + " " + shown, shown.containsAll(Arrays.asList("wlarm_android disassoc", "wlarm_android channel 6",
                    "wlarm_android rate 11.0", "Over")));
            assertTrue(screen.findViewById(R.id.result_button).isEnabled());

            click(screen, R.id.result_button);
            ShadowLooper.idleMainLooper(500, MILLISECONDS);
            assertEquals(s[0].toString(), s[1], text(screen, R.id.newsendpkg));
            assertEquals("0", text(screen, R.id.newrecvpkg));
            // java.text.DecimalFormat prints NaN as U+FFFD by default, so the replace lets the
            // expected column spell it NaN.
            assertEquals(s[0].toString(), s[2], text(screen, R.id.newcredibility).replace("\uFFFD", "NaN"));

            // The counters are cumulative: a reading shows what came in since the reading before.
            for (int[] counters : new int[][] {{1000, 300}, {2000, 750}, {3000, 1200}}) {
                // Writes the screen's cumulative totals before each reading. The received count
                // goes 300, 750, 1200, so the last reading shows 1200 - 750 = 450.
                ReflectionHelpers.setField(screen, "mTotalPkg", counters[0]);
                ReflectionHelpers.setField(screen, "mReceivedpgk", counters[1]);
                click(screen, R.id.result_button);
                ShadowLooper.idleMainLooper(500, MILLISECONDS);
            }
            assertEquals(s[0].toString(), "450", text(screen, R.id.newrecvpkg));
        }
    }

    // ---- VRWifiSend (myftm parameter file on /sdcard)

    /** /sdcard does not exist here, so the parameter file cannot be written; the rest of the job runs. */
    @Test
    public void vrWifiSend_buildsTheMyftmLine_andStartsTheService_withoutSdcard() {
        // The controller is kept so the same screen can be paused, stopped and resumed later in
        // the test.
        ActivityController<VRWifiSend> controller = start(VRWifiSend.class);
        VRWifiSend screen = controller.get();
        assertWifiOffAndScreenHeldOn();
        // Opening the screen sets odm.openwifi_L to 1.
        assertEquals("1", SystemProperties.get("odm.openwifi_L"));
        click(screen, R.id.send_button);
        // With the defaults, channel 1 appears as frequency 2412 and power 15 as 15.0.
        assertEquals("myftm -J -M 4 -r 3 -f 2412 -c 0 -p 15.0 --dpdflag -a 1 -t 3", text(screen, R.id.hint));
        // The send sets vendor.sys.myftm to 1 even though the parameter file could not be written.
        assertEquals("1", SystemProperties.get("vendor.sys.myftm"));

        ((RadioButton) screen.findViewById(R.id.mod11n)).setChecked(true);
        // Choosing 11n sets the rate to 22, shows the spinner at position 7 and narrows the
        // channel limit to 1-13.
        assertEquals("22", text(screen, R.id.rate));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.spinner).getVisibility());
        assertEquals(7, ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("[1-13]", text(screen, R.id.channellimit));
        ((RadioButton) screen.findViewById(R.id.item40M)).setChecked(true);
        set(screen, R.id.channel, "6");
        set(screen, R.id.power, "12.34");
        ((android.widget.CheckBox) screen.findViewById(R.id.itemChain1)).setChecked(true);
        click(screen, R.id.send_button);
        // chain 0 was checked by the first send, which found no chain checked
        assertEquals("myftm -J -M 2 -r 22 -f 2437 -c 0 -p 12.3 --dpdflag -a 3 -t 3", text(screen, R.id.hint));

        // Pausing releases the wake lock and sets odm.closewifi_L to 1.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("1", SystemProperties.get("odm.closewifi_L"));

        // back on the screen, 11n is still the mode
        controller.stop().restart().resume();
        set(screen, R.id.power, "10");
        click(screen, R.id.send_button);
        // Only the power differs from the earlier line, so the mode, bandwidth, channel and chains
        // survive the stop and resume.
        assertEquals("myftm -J -M 2 -r 22 -f 2437 -c 0 -p 10.0 --dpdflag -a 3 -t 3", text(screen, R.id.hint));
    }

    @Test
    public void vrWifiSend_refusesPowerChannelAndRateOutOfRange() {
        VRWifiSend screen = start(VRWifiSend.class).get();
        // Power 20.5 and an empty power field are both refused. The channel is accepted up to 165
        // in this mode, and rate 9 is refused.
        String[][] cases = {
            // channel, rate, power, toast
            {"1", "3", "20.5", "Power out of range"}, {"1", "3", "", "Power out of range"},
            {"166", "3", "15", "Channel out of range (1-165)"}, {"1", "9", "15", "Rate out of range"},
        };
        for (String[] c : cases) {
            set(screen, R.id.channel, c[0]);
            set(screen, R.id.rate, c[1]);
            set(screen, R.id.power, c[2]);
            click(screen, R.id.send_button);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused sends wrote anything to the hint.
        assertEquals("", text(screen, R.id.hint));
        ((RadioButton) screen.findViewById(R.id.mod11ac)).setChecked(true);
        set(screen, R.id.rate, "14");
        click(screen, R.id.send_button);
        assertEquals("11ac needs 15-30 in the rate field", "Rate out of range", ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) screen.findViewById(R.id.empty_carrier_button)).setChecked(true);
        // Checking the empty-carrier box hides the view with id left.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.left).getVisibility());
        set(screen, R.id.channel, "13");
        set(screen, R.id.rate, "22");
        set(screen, R.id.power, "15");
        click(screen, R.id.send_button);
        // In empty-carrier mode, -J is followed by iwpriv commands for channel 13, joined by
        // newlines; the typed rate and power do not appear.
        assertEquals("myftm -J iwpriv wlan0 tx_cw_rf_gen 0\niwpriv wlan0 set_cb 0\niwpriv wlan0 set_channel 13\niwpriv wlan0 tx_cw_rf_gen 1",
                text(screen, R.id.hint));
    }
}
