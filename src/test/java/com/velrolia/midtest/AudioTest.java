/*
 * Robolectric tests for the speaker, receiver, earphone, vibrator, motor and FM screens, plus the
 * helpers that AudioMicTest imports. menuItem reaches a screen as a user would: it dials a secret
 * code, clicks a menu entry, builds the started item grid, clicks the labelled button and returns
 * the intent that button launched. manualItem first sets Build.LCT_HARDWARE_PLATFORM, and pcbaItem
 * steps a PCBA run by passing each item. open builds the screen from that intent. The tests then
 * drive buttons, keys, headset broadcasts and looper time, and check result codes and the audio,
 * vibrator and light state left behind.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.velrolia.midtest.host.DeviceServices;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/** Speaker, receiver, earphone, vibrator and FM screens, each from the item list that holds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * The application context. Headset broadcasts go through it to reach the screens' receivers,
     * and the Vibrator checked here comes from it.
     */
    static final Application app = RuntimeEnvironment.getApplication();
    private static final String platform = Build.LCT_HARDWARE_PLATFORM;

    /** Every clip and recording the screens open plays for one second. */
    static void mediaForAll() {
        // MediaInfo(1000, 0) means a one-second duration and no preparation delay, so playback
        // completes after idle(1000).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    @Before
    public void setUp() {
        mediaForAll();
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
        // Both grids' running flags and PCBATest's finished flag are reset before each test, so no
        // test inherits another's run.
        ReflectionHelpers.setStaticField(PCBATest.class, "mFinished", true);
    }

    @After
    public void tearDown() {
        HandTest.mIsRunning = false;
        HandTestAgain.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
    }

    /** The secret code's menu, its entry with this title, and the item button with this label. */
    static Intent menuItem(String code, Class<? extends PreferenceActivity> menuClass, String entry, String label)
            throws Exception {
        // SecretCodeTest.dial supplies the intent a dialled code would send; setup() takes the
        // menu through create, start and resume.
        PreferenceActivity menu = Robolectric.buildActivity(menuClass, SecretCodeTest.dial(code)).setup().get();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every entry with the title is clicked, but only the first activity started is used
            // below.
            if (entry.equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The menu's started intent becomes a live activity by loading its class name, so any menu
        // target works without naming its class here.
        Intent start = shadowOf(menu).getNextStartedActivity();
        Activity run = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        TableLayout table = run.findViewById(R.id.tablelayout);
        // Every cell of every TableRow is read as a Button and matched by its text. The first
        // button with the label is clicked.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                Button b = (Button) row.getChildAt(c);
                if (label.equals(b.getText().toString())) {
                    b.performClick();
                    // Returns the intent the grid started for a result, not a running screen; the
                    // caller opens it.
                    return shadowOf(run).getNextStartedActivityForResult().intent;
                }
            }
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no item " + label);
        return null;
    }

    /** 87, "Manual test": the platform picks HandTest's list. */
    static Intent manualItem(String platformName, String label) throws Exception {
        // The platform field decides which item list HandTest shows, so it is set before the menu
        // is built; tearDown restores it.
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platformName);
        return menuItem("87", Combile.class, "Manual test", label);
    }

    /** 89: the PCBA run passes each item until it starts this screen. */
    static Intent pcbaItem(String screen) throws Exception {
        DeviceServices.boot();
        PCBATest run = Robolectric.buildActivity(PCBATest.class, SecretCodeTest.dial("89")).setup().get();
        // Up to 30 items. Each started item that is not the wanted screen gets result 1, a pass,
        // and the run starts the next. The wanted item's request code must equal its position; for
        // example, the fourth item started has code 3.
        for (int i = 0; i < 30; i++) {
            IntentForResult next = shadowOf(run).getNextStartedActivityForResult();
            if (next.intent.getComponent().getClassName().equals("com.velrolia.midtest." + screen)) {
                assertEquals(i, next.requestCode);
                return next.intent;
            }
            shadowOf(run).receiveResult(next.intent, 1, null);
        }
        fail("no item " + screen);
        return null;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails when the grid label leads to a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle(long ms) {
        // Advances the paused main looper and the clock by ms, running everything due in that
        // span; idle(0) runs only what is already due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the activity's MediaPlayer field by name and fails when it is null, for example before
     * the screen has created it.
     */
    static ShadowMediaPlayer player(Activity a, String field) {
        MediaPlayer p = ReflectionHelpers.getField(a, field);
        assertNotNull(p);
        return shadowOf(p);
    }

    /**
     * Sends both a down and an up event, since a screen may act on either.
     */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The screen's own AudioManager: under Robolectric each context keeps its own audio state. */
    static AudioManager audio(Activity a) {
        return a.getSystemService(AudioManager.class);
    }

    static int volume(Activity a, int stream) {
        return audio(a).getStreamVolume(stream);
    }

    /** The volume each stream has here before a screen raises it (a fresh context's). */
    static final int DEFAULT = 0;

    static int max(Activity a, int stream) {
        return audio(a).getStreamMaxVolume(stream);
    }

    @Test
    public void speakerItem_loopsTheClipOnTheLeftAtFullVolume_andOkRestores() throws Exception {
        MediaSpeaker s = open(MediaSpeaker.class, manualItem("unknown", "Speaker"));
        ShadowMediaPlayer p = player(s, "myPlayer1");
        assertEquals(R.raw.water, p.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertTrue(s.myPlayer1.isLooping());
        // Full left volume and zero right volume, so the clip plays only on the left channel.
        assertEquals(1f, p.getLeftVolume(), 0f);
        assertEquals(0f, p.getRightVolume(), 0f);
        assertTrue(audio(s).isSpeakerphoneOn());
        assertEquals(max(s, AudioManager.STREAM_MUSIC), volume(s, AudioManager.STREAM_MUSIC));
        // OK ends with 1, moves the player to END, and turns the music volume and speakerphone
        // back.
        s.findViewById(R.id.ok_button).performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, shadowOf(s).getResultCode());
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        assertEquals(DEFAULT, volume(s, AudioManager.STREAM_MUSIC));
        assertFalse(audio(s).isSpeakerphoneOn());
    }

    @Test
    public void receiverItem_playsInCall_andHomeGivesAgainAndRestores() throws Exception {
        Receiver1 r = open(Receiver1.class, manualItem("sp8810ga", "Receiver"));
        assertEquals("Listen to the music at the receiver", text(r, R.id.info));
        assertEquals("1", SystemProperties.get("sys.midtest_receiver.vol"));
        assertEquals(AudioManager.MODE_IN_CALL, audio(r).getMode());
        assertEquals(max(r, AudioManager.STREAM_VOICE_CALL), volume(r, AudioManager.STREAM_VOICE_CALL));
        ShadowMediaPlayer p = player(r, "myPlayer1");
        assertEquals(R.raw.testmusic, p.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        // Home up ends the screen at once with 2. The in-call mode, the system property and both
        // volumes are restored on that path too.
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertTrue(r.isFinishing());
        assertEquals(2, shadowOf(r).getResultCode());
        assertEquals("0", SystemProperties.get("sys.midtest_receiver.vol"));
        assertEquals(AudioManager.MODE_NORMAL, audio(r).getMode());
        assertEquals(DEFAULT, volume(r, AudioManager.STREAM_MUSIC));
        assertEquals(DEFAULT, volume(r, AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void receiverItem_recreated_releasesTheOldPlayer_andKeepsTheUsersVolumes() throws Exception {
        org.robolectric.android.controller.ActivityController<Receiver1> screen =
                Robolectric.buildActivity(Receiver1.class, manualItem("sp8810ga", "Receiver")).setup();
        Receiver1 old = screen.get();
        ShadowMediaPlayer p = player(old, "myPlayer1");
        // recreate destroys the first instance, whose player must be released, and builds a new
        // one that starts its own.
        screen.recreate();
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        Receiver1 r = screen.get();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(r, "myPlayer1").getState());
        r.findViewById(R.id.ok_button).performClick();
        // The second instance must restore the volumes from before the first one raised them.
        assertEquals(DEFAULT, volume(r, AudioManager.STREAM_MUSIC));
        assertEquals(DEFAULT, volume(r, AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void vibratorItem_vibratesThePattern_andFailCancels() throws Exception {
        Motor1 m = open(Motor1.class, manualItem("lcsh75_gb2", "Vibrator"));
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        // The pattern waits 100 ms, then gives 300 on, 150 off and 400 on. Repeat index 1 loops
        // back to the 300 ms entry.
        assertEquals("[100, 300, 150, 400]", java.util.Arrays.toString(shadowOf(v).getPattern()));
        assertEquals(1, shadowOf(v).getRepeat());
        m.findViewById(R.id.error_button).performClick();
        assertEquals(-1, shadowOf(m).getResultCode());
        assertTrue(shadowOf(v).isCancelled());
    }

    /** The digit the screen's player holds, as the user hears it. */
    private static int heard(Activity a) {
        int res = player(a, "mMediaPlayer").getSourceResId();
        // Index n holds the clip for digit n; slot 0 is unused, so each index equals its digit.
        int[] raw = {0, R.raw.num1, R.raw.num2, R.raw.num3, R.raw.num4, R.raw.num5, R.raw.num6, R.raw.num7, R.raw.num8, R.raw.num9};
        for (int n = 1; n <= 9; n++) {
            if (raw[n] == res) {
                return n;
            }
        }
        fail("not a digit: " + res);
        return 0;
    }

    private static Button digit(Activity a, int n) {
        // Digit buttons are looked up at run time by the resource names num1 to num9.
        return a.findViewById(a.getResources().getIdentifier("num" + n, "id", a.getPackageName()));
    }

    @Test
    public void speakerDigitsItem_twoRightDigitsEnablePass() throws Exception {
        AutoSpeaker s = open(AutoSpeaker.class, menuItem("88", CombileAgain.class, "Manual test again", "Speaker digits"));
        assertEquals(max(s, AudioManager.STREAM_MUSIC), volume(s, AudioManager.STREAM_MUSIC));
        assertEquals("Tap the digits you hear, in order", text(s, R.id.auto_import));
        assertFalse(s.findViewById(R.id.ok_button).isEnabled());
        int first = heard(s);
        idle(3000);
        assertEquals("the first digit repeats until it is tapped", first, heard(s));
        digit(s, first).performClick();
        idle(3000);
        int second = heard(s);
        assertTrue(second != first);
        digit(s, second).performClick();
        assertEquals("Right digits: press Pass", text(s, R.id.auto_import));
        assertTrue(s.findViewById(R.id.ok_button).isEnabled());
        s.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(s).getResultCode());
    }

    @Test
    public void receiverDigitsItem_inCall_headsetHidesDigits_wrongDigitFails() throws Exception {
        AutoReceive r = open(AutoReceive.class, menuItem("88", CombileAgain.class, "Manual test again", "Receiver digits"));
        assertEquals(AudioManager.MODE_IN_CALL, audio(r).getMode());
        assertEquals("1", SystemProperties.get("sys.midtest_receiver.vol"));
        int first = heard(r);
        assertEquals(ShadowMediaPlayer.State.STARTED, player(r, "mMediaPlayer").getState());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertEquals("Please remove the headset", text(r, R.id.auto_import));
        // While the headset is in, the digit buttons are hidden, so no answer can be given.
        assertEquals(View.GONE, digit(r, first).getVisibility());
        idle(3000);
        assertEquals("with the headset in, the digit is not played", ShadowMediaPlayer.State.PREPARED,
                player(r, "mMediaPlayer").getState());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertEquals("Tap the digits you hear, in order", text(r, R.id.auto_import));
        assertEquals(View.VISIBLE, digit(r, first).getVisibility());

        // first % 9 + 1 always picks another digit in 1..9: 9 gives 1, and 4 gives 5.
        digit(r, first % 9 + 1).performClick();
        assertEquals("Wrong digit: test failed", text(r, R.id.auto_import));
        assertFalse(digit(r, first).isEnabled());
        assertFalse(r.findViewById(R.id.ok_button).isEnabled());
        // Pause and resume run on the same instance through instrumentation, to show that a resume
        // resets the round after a wrong answer.
        getInstrumentation().callActivityOnPause(r);
        getInstrumentation().callActivityOnResume(r);
        assertTrue("a resume starts the digits afresh", digit(r, first).isEnabled());
        assertEquals("Tap the digits you hear, in order", text(r, R.id.auto_import));
        // music_fail is this screen's fail button and ends it with -1.
        r.findViewById(R.id.music_fail).performClick();
        assertEquals(-1, shadowOf(r).getResultCode());
    }

    @Test
    public void earphoneItem_loopsMicToHeadset_hookKeyEnablesPass_withoutAccdetNode() throws Exception {
        Earphone e = open(Earphone.class, menuItem("88", CombileAgain.class, "Manual test again", "Earphone"));
        assertFalse("the Accdet node is absent here; the flag write fails quietly",
                new File("sys/bus/platform/drivers/Accdet_Driver/factory_flag").exists());
        assertFalse(e.findViewById(R.id.ok_button).isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertEquals("Headset plugged in: speak and press the hook key", text(e, R.id.tv));
        // The headset's hook key, not the screen, is what enables OK.
        key(e, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(e.findViewById(R.id.ok_button).isEnabled());
        e.findViewById(R.id.ok_button).performClick();
        // The screen finishes only once its loop thread has ended. The test waits up to 250 × 20
        // ms and idles the main looper each round.
        for (int i = 0; i < 250 && !e.isFinishing(); i++) {
            Thread.sleep(20);
            idle(200);
        }
        assertTrue("finishes once the loop thread has ended", e.isFinishing());
        assertEquals(1, shadowOf(e).getResultCode());
        assertEquals(AudioManager.MODE_NORMAL, audio(e).getMode());
    }

    @Test
    public void earphoneUnplugged_showsPlugIn_andHomeGivesAgainAtOnce() throws Exception {
        // Built from its class alone, with no item intent behind it.
        Earphone e = Robolectric.buildActivity(Earphone.class).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertEquals("Please plug in the headset", text(e, R.id.tv));
        // 0xffff0000 is opaque red.
        assertEquals(0xffff0000, ((TextView) e.findViewById(R.id.tv)).getCurrentTextColor());
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue("no loop thread: no wait", e.isFinishing());
        assertEquals(2, shadowOf(e).getResultCode());
    }
    @Test
    public void motorItemOf89_vibratesBlinksPlays_andPassNeedsTheSdCard() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // ShadowStatFs uses 4096-byte blocks, so 2048 blocks give the 8MB total and 1024 available
        // blocks give the 4MB shown.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 2048, 1024, 1024);
        Motor m = open(Motor.class, pcbaItem("Motor"));
        assertTrue(text(m, R.id.sdinfo).startsWith("Pass\nSD card mounted\nTotal size:\t8MB\nAvailable size:\t4MB"));
        // OK is enabled only because the card reads as mounted; without it, only Error can end the
        // screen.
        assertTrue(m.findViewById(R.id.ok_button).isEnabled());
        Vibrator v = app.getSystemService(Vibrator.class);
        assertEquals(1, shadowOf(v).getRepeat());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(m, "myPlayer1").getState());
        assertEquals(max(m, AudioManager.STREAM_MUSIC), volume(m, AudioManager.STREAM_MUSIC));
        idle(1500);
        assertEquals("off at 1 s, on 500 ms later", true, light(m));
        idle(500);
        assertEquals(false, light(m));
        // Back is swallowed like the other keys; only the buttons end this screen.
        key(m, KeyEvent.KEYCODE_BACK);
        assertFalse("keys are swallowed", m.isFinishing());
        m.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(m).getResultCode());
        assertTrue(shadowOf(v).isCancelled());
        assertEquals(DEFAULT, volume(m, AudioManager.STREAM_MUSIC));
        // Half a second after OK the light is still off, so the blink cycle has stopped.
        idle(500);
        assertEquals("the blink stops", false, light(m));
    }

    /**
     * Reads the mButtonLight field of the PowerManager the screen gets; the tests compare it with
     * true and false.
     */
    private static Object light(Activity a) {
        return ReflectionHelpers.getField(a.getSystemService(android.os.PowerManager.class), "mButtonLight");
    }

    @Test
    public void motorWithoutSdCard_showsFail_andOnlyErrorEnds() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        Motor m = Robolectric.buildActivity(Motor.class).setup().get();
        // Without a card, the SD line reports Fail and OK stays disabled.
        assertEquals("Fail\nSD card not mounted\n", text(m, R.id.sdinfo));
        assertEquals(0xffff0000, ((TextView) m.findViewById(R.id.sdinfo)).getCurrentTextColor());
        assertFalse(m.findViewById(R.id.ok_button).isEnabled());
        m.findViewById(R.id.error_button).performClick();
        assertEquals(-1, shadowOf(m).getResultCode());
    }

    @Test
    public void receiverAndVibratorItem_playsInCallAndVibrates_andOkRestoresTheMode() throws Exception {
        MotorReceiver r = open(MotorReceiver.class, manualItem("msm7x27a_qrd_pcb", "Receiver and vibrator"));
        assertEquals("Listen at the receiver and feel the vibrator", text(r, R.id.info));
        assertEquals(AudioManager.MODE_IN_CALL, audio(r).getMode());
        assertEquals(max(r, AudioManager.STREAM_VOICE_CALL), volume(r, AudioManager.STREAM_VOICE_CALL));
        assertEquals(R.raw.testmusic, player(r, "myPlayer1").getSourceResId());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        r.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(r).getResultCode());
        assertEquals(AudioManager.MODE_NORMAL, audio(r).getMode());
        assertEquals(DEFAULT, volume(r, AudioManager.STREAM_VOICE_CALL));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
    }

    @Test
    public void vibratorAndKeyLightItem_blinksAndPlays_errorStopsAll() throws Exception {
        // The light starts off, and the clip plays on the speakerphone from the start.
        Motor_jinli m = open(Motor_jinli.class, manualItem("ae760_pcb", "Vibrator and keypad light"));
        assertEquals(false, light(m));
        assertEquals(ShadowMediaPlayer.State.STARTED, player(m, "myPlayer1").getState());
        assertTrue(audio(m).isSpeakerphoneOn());
        idle(1500);
        assertEquals(true, light(m));
        // Taken before Error, so the released player can still be checked afterwards.
        ShadowMediaPlayer p = player(m, "myPlayer1");
        m.findViewById(R.id.error_button).performClick();
        assertEquals(-1, shadowOf(m).getResultCode());
        assertEquals(DEFAULT, volume(m, AudioManager.STREAM_MUSIC));
        assertFalse(audio(m).isSpeakerphoneOn());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void fmItemOf89_withoutFmApp_showsCannotFind_andOkPasses() throws Exception {
        // Preset to a known value, so the test can see the screen put it back.
        SystemProperties.set("persist.sys.fm", "orig");
        Intent item = pcbaItem("Fm");
        // checkActivities(true) makes starting an activity with no handler throw, as on a device
        // without the FM app.
        shadowOf(app).checkActivities(true);
        Fm fm = open(Fm.class, item);
        assertEquals("Cannot find the FM test", text(fm, R.id.info));
        assertEquals("orig", SystemProperties.get("persist.sys.fm"));
        // Home is ignored here; only the buttons end this screen.
        key(fm, KeyEvent.KEYCODE_HOME);
        assertFalse(fm.isFinishing());
        fm.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(fm).getResultCode());
    }

    /** An FM app that answers: its 1/-1/2 pass through, anything else fails after a second. */
    @Test
    public void fmApps_resultsPassThrough_otherCodesFailAfterOneSecond() {
        // Each row holds the action the FM app answers to and the persist.sys.fm value the screen
        // sets while that app runs.
        String[][] apps = {{"com.mediatek.FMRadio.FmMidTest", "qn8035"}, {"com.longcheer.fmradio.FmMidTest", "nmi600"}};
        for (String[] fmApp : apps) {
            // 1, -1 and 2 are handed on as they are. 0 is not a known result, so the screen waits
            // a second and then ends with -1.
            for (int code : new int[] {1, -1, 2, 0}) {
                SystemProperties.set("persist.sys.fm", "orig");
                // qn8035 goes with Fm, and the other chip with ATVFm.
                Class<? extends Activity> screen = fmApp[1].equals("qn8035") ? Fm.class : ATVFm.class;
                Activity fm = Robolectric.buildActivity(screen).setup().get();
                assertEquals(fmApp[1], SystemProperties.get("persist.sys.fm"));
                IntentForResult started = shadowOf(fm).getNextStartedActivityForResult();
                assertEquals(fmApp[0], started.intent.getAction());
                shadowOf(fm).receiveResult(started.intent, code, null);
                // Any answer from the FM app puts persist.sys.fm back before the screen ends.
                assertEquals("orig", SystemProperties.get("persist.sys.fm"));
                if (code == 0) {
                    assertFalse(fm.isFinishing());
                    idle(1000);
                }
                assertTrue(fm.isFinishing());
                assertEquals(code == 0 ? -1 : code, shadowOf(fm).getResultCode());
            }
        }
    }

    @Test
    public void atvFmItem_withoutApp_showsCannotFind_andHomeUpGivesAgain() throws Exception {
        Intent item = manualItem("ae760_pcb", "ATV FM radio");
        shadowOf(app).checkActivities(true);
        ATVFm fm = open(ATVFm.class, item);
        assertEquals("Cannot find the FM test", text(fm, R.id.info));
        // Home down alone does nothing; only the up event ends the screen, with 2.
        fm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertFalse(fm.isFinishing());
        fm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertEquals(2, shadowOf(fm).getResultCode());
    }
}
