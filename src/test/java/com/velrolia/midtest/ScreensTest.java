/*
 * Drives the info, GPS, CDMA-mode, ATV and Tpversion_upgrade screens under Robolectric, starting
 * each the way a user reaches it. dial() sends a secret code through SecretCodeTest.dial and
 * builds the activity it starts, while debugEntry() first opens the 79837 preference menu and taps
 * one entry. open() keeps the controller of the last screen it built in the shared field opened,
 * so a test can later pause, stop and destroy that same screen and check what it puts back.
 * Time-driven behaviour is checked by advancing the main looper with ShadowLooper, and inputs are
 * seeded through SystemProperties, Build fields, NvRAMAgentService and the shadow location,
 * telephony and audio services.
 */
package com.velrolia.midtest;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.velrolia.midtest.host.DeviceServices;
import com.velrolia.midtest.host.NvRAMAgentService;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The info, GPS, CDMA-mode, ATV and TP-upgrade screens, each from its secret code or menu entry. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The application whose shadow holds the queues of started activities and services that the
     * tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Overwritten by every open(), so after debugEntry() it holds the screen the menu started, not
     * the menu; tests that call opened.pause().stop().destroy() depend on this.
     */
    private ActivityController<? extends Activity> opened;

    /** Does the system's part for a dialled code and builds the screen that opens. */
    private Activity dial(String code) throws Exception {
        // SecretCodeTest.dial returns null when no activity starts, and open() then fails on
        // getComponent() instead of returning null.
        return open(SecretCodeTest.dial(code));
    }

    private Activity open(Intent started) throws Exception {
        // The class comes from the intent's component name, so one helper serves every screen;
        // asSubclass fails early if that class is not an Activity, and setup() takes the screen
        // through create, start and resume before it is returned.
        opened = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup();
        return opened.get();
    }

    /** Taps the entry of the hardware-debug menu (*#*#79837#*#*) and builds the screen it opens. */
    private Activity debugEntry(String key) throws Exception {
        PreferenceActivity menu = (PreferenceActivity) dial("79837");
        ListView list = menu.getListView();
        // Each entry whose key matches is clicked; the loop does not stop at the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The tapped entry starts its screen through the application, so the intent is read from
        // the application's queue, not from the menu.
        return open(shadowOf(app).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Click handlers may post work such as finishing or dismissing to the main looper, so the
        // queue is run before the caller asserts anything.
        ShadowLooper.idleMainLooper();
    }

    private static int preferredMode(Phone phone) {
        // The reply message is never sent through the looper; it only carries the result back.
        Message reply = new Handler(Looper.getMainLooper()).obtainMessage();
        phone.getPreferredNetworkType(reply);
        // reply.obj is read straight after the call without idling, so this returns a value only
        // when the phone fills the reply within getPreferredNetworkType itself; element 0 is the
        // mode.
        return ((int[]) ((android.os.AsyncResult) reply.obj).result)[0];
    }

    // ---- LenovoCustomVersion: the CustomReceiver dialogs

    @Test
    public void versionCodesShowTheirVersionDialogs() throws Exception {
        // Each source gets a distinct value so every code's message shows which source it read.
        SystemProperties.set("ro.build.display.id.cta", "CTA_V1");
        SystemProperties.set("ro.custom.product.version", "PRODUCT_V2");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "DISPLAY_V3");
        // Each row is the code, the expected dialog title and the expected message.
        String[][] codes = {
            {"2008", "External version", "CTA_V1"}, {"5993", "Internal version", "PRODUCT_V2"},
            {"0000", "External version", "DISPLAY_V3"},
        };
        for (String[] code : codes) {
            Activity dialog = dial(code[0]);
            // The dialog title view has no public id in android.R, so it is looked up by the
            // framework name alertTitle.
            assertEquals(code[0], code[1], text(dialog, dialog.getResources().getIdentifier("alertTitle", "id", "android")));
            assertEquals(code[0], code[2], text(dialog, android.R.id.message));
            // button1 is the positive button; every version dialog is expected to close its
            // activity on it.
            click(dialog, android.R.id.button1);
            assertTrue(code[0], dialog.isFinishing());
        }
    }

    @Test
    public void code2222ShowsBarcodeBeforeItsSpaceAndApSnFromNvram() throws Exception {
        NvRAMAgentService nvram = DeviceServices.boot();
        // Only the part before the space, PCBA0001, is expected under PCBA SN.
        SystemProperties.set("gsm.serial", "PCBA0001 10");
        // Of the bytes written, only the first eight, AP123456, are expected under AP SN; the
        // trailing text is dropped.
        nvram.writeFile(60, "AP123456tail".getBytes());
        Activity dialog = dial("2222");
        assertEquals("PCBA SN:\nPCBA0001\nAP SN:\nAP123456", text(dialog, android.R.id.message));
    }

    @Test
    public void code06ShowsBothImeisAndInvalidForAnEmptySlot() throws Exception {
        // Only slot 0 gets an id, so the second line of the message is expected to read Invalid
        // IMEI after a blank line.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(0, "861234567890123");
        Activity dialog = dial("06");
        assertEquals("861234567890123\n\nInvalid IMEI", text(dialog, android.R.id.message));
    }

    @Test
    public void code7777StartsFactoryResetOnlyOnOk() throws Exception {
        Activity cancelled = dial("7777");
        assertEquals("Erase all data and restore the factory settings?", text(cancelled, android.R.id.message));
        // button2 is the negative button: the dialog closes and no service may be started.
        click(cancelled, android.R.id.button2);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // A new dialog is dialled because the first one has already finished; here the positive
        // button is pressed.
        click(dial("7777"), android.R.id.button1);
        Intent reset = shadowOf(app).getNextStartedService();
        assertEquals("com.android.phone.DELETE_AND_FACTORY_RESET", reset.getAction());
        // The reset intent is expected to be aimed at this app's own package.
        assertEquals("com.velrolia.midtest", reset.getPackage());
    }

    // ---- PrefmodeSelect (1234)

    @Test
    public void code1234ShowsModemModeAndSetsTheChosenOne_withoutReadwritenv() throws Exception {
        // With the value 2 the screen stays open; with 1 it closes, as
        // code1234ClosesOnANonCdmaPhone shows.
        SystemProperties.set("gsm.current.phone-type", "2");
        Phone phone = PhoneFactory.getDefaultPhone();
        // The mode is set before dialling so the screen can show it when it opens; the null
        // message asks for no reply.
        phone.setPreferredNetworkType(Phone.NT_MODE_CDMA_NO_EVDO, null);
        Activity screen = dial("1234");
        assertFalse(screen.isFinishing());
        RadioGroup modes = screen.findViewById(R.id.prefersel);
        assertEquals(R.id.cdmaonly, modes.getCheckedRadioButtonId());

        // Tapping a mode's radio button writes that mode to the phone straight away, read back
        // here with preferredMode.
        click(screen, R.id.evdoonly);
        assertEquals(Phone.NT_MODE_EVDO_NO_CDMA, preferredMode(phone));
        click(screen, R.id.exit_button);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void code1234ClosesOnANonCdmaPhone() throws Exception {
        SystemProperties.set("gsm.current.phone-type", "1");
        assertTrue(dial("1234").isFinishing());
    }

    // ---- CustomExternalVersion (2011)

    @Test
    public void code2011ShowsApAndModemBuildDatesAndVersion() throws Exception {
        // The trailing space and the dashes are expected to turn into the A_2012_05_17_10:20:30
        // form below, with the separators replaced by underscores.
        ReflectionHelpers.setStaticField(Build.class, "BUILDDATE", "2012-05-17 10:20:30 ");
        ReflectionHelpers.setStaticField(Build.class, "EXTERNAL", "EXT_V1");
        // The modem time May 7 2012 is expected as M_2012_05_07_10:20:30, with the month as a
        // number and the day padded to two digits.
        SystemProperties.set("factory.arm9.build_time", "May 7 2012 10:20:30");
        Activity screen = dial("2011");
        assertEquals("A_2012_05_17_10:20:30", text(screen, R.id.custom_external));
        assertEquals("M_2012_05_07_10:20:30", text(screen, R.id.custom_arm9external));
        assertEquals("Version: EXT_V1", text(screen, R.id.custom_version));
        click(screen, R.id.ok_button);
        assertTrue(screen.isFinishing());
    }

    // ---- HardwareDebug entries: Sn, Receive

    @Test
    public void snEntryAsksTheNvToolAndShowsTheSerialOfItsReply_withoutReadwritenv() throws Exception {
        // Clearing the log first keeps entries from earlier tests out of the check.
        ShadowLog.clear();
        Sn screen = (Sn) debugEntry("sn");
        assertTrue(ShadowLog.getLogsForTag("Midtest-CustomVersionSn").stream()
                .anyMatch(log -> log.msg.equals("send_command()")));
        // The tool's reply on stderr: a line with two colons is ignored, "S/N:<sn>" is shown.
        screen.new StreamGobbler(new ByteArrayInputStream("S/N:A:B\n".getBytes()), "Error").run();
        // The gobbler hands its result to the main looper, so the looper is run before looking for
        // a dialog.
        ShadowLooper.idleMainLooper(1, SECONDS);
        // The two-colon line shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A StreamGobbler built on an in-memory stream replaces the output of a real process.
        screen.new StreamGobbler(new ByteArrayInputStream("S/N:ABC123\n".getBytes()), "Error").run();
        ShadowLooper.idleMainLooper(1, SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The shown text puts a space after the colon that the reply did not have.
        assertEquals("S/N: ABC123", ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void receiverEntryPlaysInCallModeAtFullVolumeAndRestoresOnExit() throws Exception {
        // Every media source is given a 1000 ms length and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager am = app.getSystemService(AudioManager.class);
        // A starting volume below the maximum makes both the raise to full and the return to 3
        // visible.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Receive screen = (Receive) debugEntry("receiver");
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.myPlayer1.isPlaying() && screen.myPlayer1.isLooping());

        click(screen, R.id.exit_button);
        // The restored mode and volume are checked only after the full teardown, so these
        // assertions hold whether the exit button or the teardown does the restoring.
        opened.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(screen.myPlayer1.isPlaying());
    }

    // ---- FieldGps (6666) and Gps (09, and the runs' gps_test retest)

    private static GnssStatus satellite(float snr) {
        // Builds a status with one GPS satellite: svid 5, the given signal strength, elevation 30
        // and azimuth 90, with ephemeris, almanac and used-in-fix set. Only the strength varies
        // between tests, with 31 and 32 used as weak and 35 and 40 as strong.
        return new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 5, snr, 30f, 90f,
                true, true, true, false, 0f, false, 0f).build();
    }

    private LocationManager location() {
        return app.getSystemService(LocationManager.class);
    }

    @Test
    public void code6666ShowsSatellitesAndStopsTheClockAtTheFirstFix() throws Exception {
        Activity screen = dial("6666");
        shadowOf(location()).simulateGnssStatus(satellite(31f));
        ShadowLooper.idleMainLooper();
        // The satellite line ends with the strength 31.0 passed in.
        assertEquals("15------31.0\n", text(screen, R.id.main_textview));

        // Two seconds pass before the location arrives; three more pass after it, yet the time
        // field reads 2, so the clock stopped at the first location.
        ShadowLooper.idleMainLooper(2, SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1);
        fix.setLongitude(2);
        shadowOf(location()).simulateLocation(fix);
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals("2.0", text(screen, R.id.longitude));
        assertEquals("2", text(screen, R.id.time));

        click(screen, R.id.exit_button);
        assertTrue(screen.isFinishing());
        // Exiting must also release the wake lock the screen holds.
        assertFalse(shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getLatestWakeLock().isHeld());
    }

    @Test
    public void fieldGpsPutsLocationBackToSensorsOnlyWhenGpsIsTurnedOff() throws Exception {
        Activity screen = dial("6666");
        // Turning the provider off is expected to be reported in the info text and to set the
        // location mode to sensors only.
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertTrue(text(screen, R.id.info).endsWith("GPS provider disabled\n"));
        assertEquals(Settings.Secure.LOCATION_MODE_SENSORS_ONLY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void code09PassesOnAStrongSatelliteAndTurnsLocationOffAfter() throws Exception {
        Activity screen = dial("09");
        // Opening the 09 screen switches the location mode to sensors only, and OK stays disabled
        // until a strong satellite is seen.
        assertEquals(Settings.Secure.LOCATION_MODE_SENSORS_ONLY,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
        assertFalse(screen.findViewById(R.id.ok_button).isEnabled());
        shadowOf(location()).simulateGnssStatus(satellite(35f));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.findViewById(R.id.ok_button).isEnabled());
        assertEquals("GPS test OK", text(screen, R.id.result));

        // Without any tap, the screen finishes by itself within two seconds with result 1.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        // The location mode is turned off only by the teardown.
        opened.pause().stop().destroy();
        assertEquals(Settings.Secure.LOCATION_MODE_OFF,
                Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE));
    }

    @Test
    public void gpsRetestTimesOutOnWeakSatellitesAndReturnsFailOrAgain() throws Exception {
        // Built directly with a plain intent, as a run starts it for a retest, rather than from
        // the 09 code.
        Gps weak = Robolectric.buildActivity(Gps.class, new Intent(app, Gps.class)).setup().get();
        shadowOf(location()).simulateGnssStatus(satellite(32f));
        // Forty seconds with only a weak satellite end in a timeout, yet the screen stays open for
        // the tester to choose.
        ShadowLooper.idleMainLooper(40, SECONDS);
        assertEquals("GPS scan timed out", text(weak, R.id.result));
        assertFalse(weak.isFinishing());
        click(weak, R.id.error_button);
        assertEquals(-1, shadowOf(weak).getResultCode());

        Gps again = Robolectric.buildActivity(Gps.class, new Intent(app, Gps.class)).setup().get();
        // The release of Home is expected to finish the screen with result 2.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertEquals(2, shadowOf(again).getResultCode());
    }

    @Test
    public void gpsWaitsForTheButtonsWhileAHandTestRuns() throws Exception {
        // The flag is static, so it is set back in finally to keep it from leaking into other
        // tests.
        HandTest.mIsRunning = true;
        try {
            Gps screen = Robolectric.buildActivity(Gps.class, new Intent(app, Gps.class)).setup().get();
            shadowOf(location()).simulateGnssStatus(satellite(40f));
            // Even three seconds after a strong satellite the screen does not close by itself;
            // only the OK button ends it.
            ShadowLooper.idleMainLooper(3, SECONDS);
            assertFalse(screen.isFinishing());
            click(screen, R.id.ok_button);
            assertEquals(1, shadowOf(screen).getResultCode());
        } finally {
            HandTest.mIsRunning = false;
        }
    }

    // ---- ATV (65289) and Tpversion_upgrade (878747233)

    @Test
    public void code65289WithoutTheAtvAppSaysSoAndCloses() throws Exception {
        // With activity checking on, starting an activity that nothing resolves throws, so the ATV
        // app counts as absent.
        shadowOf(app).checkActivities(true);
        Activity screen = dial("65289");
        assertEquals("Cannot find the ATV test", text(screen, R.id.info));
        // The message stays up for about two seconds, then the screen closes.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void code878747233StartsUpgradeAndPolls_withoutDeviceNode() throws Exception {
        Activity screen = dial("878747233");
        assertEquals("", text(screen, R.id.tp));
        click(screen, R.id.ok_button);
        // Five seconds of polling leave the lcm field empty here.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals("", text(screen, R.id.lcm));
        click(screen, R.id.error_button);
        assertTrue(screen.isFinishing());
        // After the screen finishes, no task is left scheduled on the main looper, so the polling
        // stopped with it.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
