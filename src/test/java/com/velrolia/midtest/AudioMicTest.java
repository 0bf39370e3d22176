/*
 * Robolectric tests for the microphone screens, reached the way a user reaches them: through the
 * PCBA run or the manual-test grid for a chosen platform. Each test walks a screen through
 * recording, playback, headset events, keys, and pause and resume. It then checks the result code,
 * the mic-selection parameters left in the screen's AudioManager, and the music volume. setUp
 * gives every media source a one-second length and clears the static running flags; tearDown
 * restores the Build field the helpers rewrite.
 */
package com.velrolia.midtest;

import static com.velrolia.midtest.AudioTest.DEFAULT;
import static com.velrolia.midtest.AudioTest.app;
import static com.velrolia.midtest.AudioTest.audio;
import static com.velrolia.midtest.AudioTest.max;
import static com.velrolia.midtest.AudioTest.volume;
import static com.velrolia.midtest.AudioTest.idle;
import static com.velrolia.midtest.AudioTest.manualItem;
import static com.velrolia.midtest.AudioTest.open;
import static com.velrolia.midtest.AudioTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The microphone screens: record and replay (Recorder), live loopback, and the dual-mic pair. */
@RunWith(RobolectricTestRunner.class)
public class AudioMicTest {
    /**
     * Read once at class load, so tearDown can restore the static Build field that manualItem
     * overwrites.
     */
    private static final String platform = Build.LCT_HARDWARE_PLATFORM;

    @Before
    public void setUp() {
        AudioTest.mediaForAll();
        HandTest.mIsRunning = false;
        // PCBATest.mFinished is set by reflection before every test, so each run starts from the
        // same flag.
        ReflectionHelpers.setStaticField(PCBATest.class, "mFinished", true);
    }

    @After
    public void tearDown() {
        HandTest.mIsRunning = false;
        ReflectionHelpers.setStaticField(Build.class, "LCT_HARDWARE_PLATFORM", platform);
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    /** Records 3 s, plays the sample back (1 s here), then the worker judges it. */
    private static void recordAndReplay(Activity mic) {
        assertEquals("Recording: speak now", text(mic, R.id.tv));
        assertFalse(enabled(mic, R.id.ok_button));
        assertFalse(enabled(mic, R.id.error_button));
        // Advancing the looper 3 s ends the recording. The sample, which mediaForAll makes one
        // second long, then starts playing.
        idle(3000);
        assertEquals("Playing back the recording", text(mic, R.id.tv));
        assertFalse(enabled(mic, R.id.ok_button));
        // Once the one-second playback completes, the screen enables OK so the user can judge the
        // sample.
        idle(1000);
        assertEquals("Message recorded", text(mic, R.id.tv));
        assertTrue(enabled(mic, R.id.ok_button));
    }

    @Test
    public void micItemOf89_recordsAndReplays_thenPassRestoresVolume() throws Exception {
        Micphone mic = open(Micphone.class, AudioTest.pcbaItem("Micphone"));
        assertEquals(max(mic, AudioManager.STREAM_MUSIC), volume(mic, AudioManager.STREAM_MUSIC));
        // The Recorder's own MediaRecorder field is read by reflection to check the source it was
        // given.
        MediaRecorder recorder = ReflectionHelpers.getField(mic.mRecorder, "mRecorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        recordAndReplay(mic);
        // 3000 ms of looper time, divided by 1000 and truncated in Recorder.stop, gives 3.
        assertEquals(3, mic.mRecorder.sampleLength());
        mic.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(mic).getResultCode());
        assertEquals("the sample is deleted", 0, mic.mRecorder.sampleLength());
        assertEquals(DEFAULT, volume(mic, AudioManager.STREAM_MUSIC));
    }

    @Test
    public void mic1Item_selectsMic1_headsetCancelsAndStartRecordsAgain() throws Exception {
        Mic1Loopback mic = open(Mic1Loopback.class, manualItem("msm7x27a_qrd_pcb", "Mic 1"));
        assertEquals("1", shadowOf(audio(mic)).getParameter("ForceUseSpecificMic"));
        assertEquals(View.GONE, mic.findViewById(R.id.start).getVisibility());
        idle(1000);
        // state 1 means a headset went in; idle(0) runs the receiver the broadcast queued.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertEquals("Remove the headset and press Start", text(mic, R.id.tv));
        assertEquals(View.VISIBLE, mic.findViewById(R.id.start).getVisibility());
        assertEquals(0, mic.mRecorder.state());
        assertFalse("no pass with the headset in", enabled(mic, R.id.ok_button));
        assertTrue(enabled(mic, R.id.error_button));
        // Three more seconds pass with no recording or playback started, so the cancelled run does
        // not resume by itself.
        idle(3000);
        assertEquals("the playback was cancelled", 0, mic.mRecorder.state());
        mic.findViewById(R.id.start).performClick();
        assertEquals("start waits for the headset to come out", View.VISIBLE, mic.findViewById(R.id.start).getVisibility());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        mic.findViewById(R.id.start).performClick();
        assertEquals(View.GONE, mic.findViewById(R.id.start).getVisibility());
        recordAndReplay(mic);
        // Home released while the recorder is idle ends the screen with 2.
        mic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertEquals(2, shadowOf(mic).getResultCode());
    }

    @Test
    public void recorder_homeWhileRecordingIsIgnored_andAnUnplayableSampleShowsTheError() {
        ActivityController<Mic1Loopback> c = Robolectric.buildActivity(Mic1Loopback.class).setup();
        Mic1Loopback mic = c.get();
        // Sent during recording (recorder state 1), so the screen ignores it.
        mic.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertFalse("Home counts only while the recorder is idle", mic.isFinishing());
        // From here any media source reports no info. The playback after the 3 s recording
        // therefore fails and shows the unsupported-format dialog.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        idle(3000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The recording format is not supported", shadowOf(dialog).getMessage().toString());
        assertEquals(0, mic.mRecorder.state());
        assertTrue(enabled(mic, R.id.error_button));
        mic.findViewById(R.id.error_button).performClick();
        assertEquals(-1, shadowOf(mic).getResultCode());
        // Pause and resume go through the controller, so the screen's own lifecycle code switches
        // the mic parameter.
        c.pause();
        assertEquals("0", shadowOf(audio(mic)).getParameter("ForceUseSpecificMic"));
        c.resume();
        assertEquals("a resume selects mic 1 again", "1", shadowOf(audio(mic)).getParameter("ForceUseSpecificMic"));
    }

    @Test
    public void mic2To4Items_selectTheirMicBeforeRecording() throws Exception {
        Mic2Loopback mic2 = open(Mic2Loopback.class, manualItem("aw551_pcb", "Mic 2"));
        assertEquals("2", shadowOf(audio(mic2)).getParameter("ForceUseSpecificMic"));
        // Mic 2 starts recording as soon as it opens; 1 is RECORDING_STATE.
        assertEquals(1, mic2.mRecorder.state());
        Mic3Loopback mic3 = open(Mic3Loopback.class, manualItem("aw551_pcb", "Mic 3"));
        assertEquals("third-mic", shadowOf(audio(mic3)).getParameter("record_select_mic"));
        recordAndReplay(mic3);
        mic3.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(mic3).getResultCode());
        Intent item = manualItem("aw551_pcb", "Mic 4");
        assertEquals(Mic4Loopback.class.getName(), item.getComponent().getClassName());
        // Built with a controller rather than open() so that it can be paused below.
        ActivityController<Mic4Loopback> mic4 = Robolectric.buildActivity(Mic4Loopback.class, item).setup();
        assertEquals("fourth-mic", shadowOf(audio(mic4.get())).getParameter("record_select_mic"));
        assertEquals(1, mic4.get().mRecorder.state());
        mic4.pause();
        assertEquals("none", shadowOf(audio(mic4.get())).getParameter("record_select_mic"));
        assertEquals("a pause ends the recording", 0, mic4.get().mRecorder.state());
    }

    @Test
    public void dualMicItem_runsMic1ThenMic2_andCloses() throws Exception {
        DualMic dual = open(DualMic.class, manualItem("ae760_pcb", "Dual mic"));
        IntentForResult first = shadowOf(dual).getNextStartedActivityForResult();
        assertEquals(Mic1Loopback.class.getName(), first.intent.getComponent().getClassName());
        // Request codes 1 and 2 tell DualMic which mic answered. An Error (-1) from the first
        // still leads to the second.
        assertEquals(1, first.requestCode);
        shadowOf(dual).receiveResult(first.intent, -1, new Intent());
        IntentForResult second = shadowOf(dual).getNextStartedActivityForResult();
        assertEquals(Mic2Loopback.class.getName(), second.intent.getComponent().getClassName());
        assertEquals(2, second.requestCode);
        shadowOf(dual).receiveResult(second.intent, 1, new Intent());
        assertTrue(dual.isFinishing());
        assertEquals("it hands on no result (HandTest's grid keeps none)", Activity.RESULT_CANCELED, shadowOf(dual).getResultCode());
    }

    @Test
    public void liveLoopbackItem_playsTheMicAtAThird_andErrorWaitsForTheLoop() throws Exception {
        MicphoneLoopBack lb = open(MicphoneLoopBack.class, manualItem("msm7x27a_qrd_pcb", "Mic live loopback"));
        // Integer division: a maximum of 15 would give 5, and a maximum of 7 would give 2.
        int third = max(lb, AudioManager.STREAM_MUSIC) / 3;
        // Polled for up to 500 × 10 ms rather than read once, because the screen may set the
        // volume after setup has returned.
        for (int i = 0; i < 500 && volume(lb, AudioManager.STREAM_MUSIC) != third; i++) {
            Thread.sleep(10);
        }
        assertEquals(third, volume(lb, AudioManager.STREAM_MUSIC));
        // Back is swallowed; the screen stays open.
        lb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(lb.isFinishing());
        lb.findViewById(R.id.error_button).performClick();
        // Error waits for the loopback to end. The loop waits up to 250 × 20 ms and idles the main
        // looper each round, so finish work posted there runs.
        for (int i = 0; i < 250 && !lb.isFinishing(); i++) {
            Thread.sleep(20);
            idle(200);
        }
        assertTrue(lb.isFinishing());
        assertEquals(-1, shadowOf(lb).getResultCode());
        assertEquals("the user's volume comes back", DEFAULT, volume(lb, AudioManager.STREAM_MUSIC));
    }
}
