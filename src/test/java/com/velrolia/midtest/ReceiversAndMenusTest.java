/*
 * Robolectric tests for the secret-code menus, the receivers' side effects, and the ShellExe and
 * Selftest helpers. menuEntries dials a code through SecretCodeTest.dial, builds the preference
 * screen named by the returned intent, and clicks every list entry. It checks that each screen an
 * entry starts exists both as a class and in the manifest. reboots swaps in a recording proxy for
 * the power service, so the reset tests can poll a queue for reboot calls. logs filters ShadowLog
 * entries by tag and substring to confirm failures that are only logged.
 */
package com.velrolia.midtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IPowerManager;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** The secret-code receivers' other work, the 87/88/86/79837 menus, ShellExe and Selftest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversAndMenusTest {
    /**
     * The package whose force-stop state the 87, 88 and 86 menus are checked against.
     */
    private static final String RUNIN = "com.velrolia.runintest";
    private final Application app = RuntimeEnvironment.getApplication();


    /** Dials the code, opens the menu it starts and clicks each entry; returns the screens they open. */
    private List<String> menuEntries(String code) throws Exception {
        Intent start = SecretCodeTest.dial(code);
        // The class named by the dialed code's intent is loaded and built as the menu, with that
        // same intent.
        PreferenceActivity menu = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        ListView list = menu.getListView();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // Pops the intent the click started, so entry i is paired with its own screen; a click
            // that starts nothing gives null here and fails the test.
            Intent next = shadowOf(app).getNextStartedActivity();
            Class.forName(next.getComponent().getClassName()); // in the build
            app.getPackageManager().getActivityInfo(next.getComponent(), 0); // and in the manifest
            opened.add(next.getComponent().getShortClassName());
        }
        return opened;
    }

    private boolean runinStopped() {
        // Reads the shadow ActivityManager's record of packages that were force-stopped.
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isPackageForceStopped(RUNIN);
    }

    private List<String> logs(String tag, String part) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** Stands in for the power service and keeps the arguments of each reboot asked of it. */
    private BlockingQueue<List<Object>> reboots() {
        BlockingQueue<List<Object>> reboots = new LinkedBlockingQueue<>();
        // The proxy answers every call with the default value of its return type and records only
        // the arguments of reboot calls.
        IPowerManager power = (IPowerManager) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reboot")) {
                        reboots.add(Arrays.asList(args));
                    }
                    return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                });
        // Registered under POWER_SERVICE, so code that looks up the power service binder gets the
        // proxy.
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class, power);
        return reboots;
    }

    @Test
    public void menu87_opensItsEntries_andStopsRuninOnResume_withoutDeviceNode() throws Exception {
        assertEquals(Arrays.asList(".Midtest", ".HandTest", ".TestResult"), menuEntries("87"));
        assertTrue(runinStopped());
        // The missing device node only produces one logged FileNotFoundException; the menu still
        // opens.
        assertEquals("the absent BatteryTestStatus node is only logged", 1,
                logs("Config", "setBatteryTestStatusjava.io.FileNotFoundException").size());
    }

    @Test
    public void menu88_opensItsEntries_andStopsRuninOnResume() throws Exception {
        assertEquals(Arrays.asList(".MidtestAgain", ".HandTestAgain"), menuEntries("88"));
        assertTrue(runinStopped());
    }

    @Test
    public void menu86_opensItsEntries_andLeavesRuninRunning() throws Exception {
        assertEquals(Arrays.asList(".MidtestInternal", ".HandTestInternal"), menuEntries("86"));
        // Unlike the 87 and 88 menus, this one leaves the runin package running.
        assertFalse(runinStopped());
    }

    @Test
    public void menu79837_opensItsEntries() throws Exception {
        assertEquals(Arrays.asList(".FieldSpeaker", ".Receive", ".FieldMotor", ".FieldKeyboardLight", ".FieldGps", ".Sn"),
                menuEntries("79837"));
    }

    @Test
    public void resetCode_asksFirst_thenOkReboots_withoutDeviceFile() throws Exception {
        BlockingQueue<List<Object>> reboots = reboots();
        // This code opens no screen, so dial returns null and a confirmation dialog appears
        // instead.
        assertNull("no screen: a dialog over whatever is shown", SecretCodeTest.dial("225584639999"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.ngm_reboot_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.ngm_reboot_message), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.ngm_reboot_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue("nothing happens before the answer", reboots.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The recorded reboot arguments are false, null and false; the 5-second poll lets a call
        // that arrives after the click still count.
        assertEquals(Arrays.asList(false, null, false), reboots.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void resetCancel_andUnlockCode_doNothing() throws Exception {
        BlockingQueue<List<Object>> reboots = reboots();
        SecretCodeTest.dial("225584639999");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        assertNull(SecretCodeTest.dial("2255846355555"));
        assertSame("no new dialog", dialog, ShadowAlertDialog.getLatestAlertDialog());
        // After cancelling, and after dialing a code that does nothing, no reboot arrives within
        // 200 ms.
        assertNull(reboots.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void runinReboot_asksTheSystemToRebootWithoutConfirm() {
        app.sendBroadcast(new Intent("android.intent.action.RUNINREBOOT"));
        ShadowLooper.idleMainLooper();
        Intent reboot = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_REBOOT, reboot.getAction());
        assertFalse(reboot.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
        // An activity started from a context that is not an activity, such as a receiver's, needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, reboot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void testLed_runsChmodOnEachLed_andOnlyLogsItsFailure_withoutDeviceNode() {
        app.sendBroadcast(new Intent("com.longcheer.intent.cit.test_led").putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        List<String> failed = logs("FactoryTestReceiver", ") error :");
        // State 1 leads to one chmod per LED; each fails on the host and is logged, in the order
        // green, blue, red.
        assertEquals(3, failed.size());
        String[] leds = {"green", "blue", "red"};
        for (int i = 0; i < 3; i++) {
            assertTrue(failed.get(i), failed.get(i).startsWith(
                    "Selftestget.setParam(chmod 777 /sys/class/leds/" + leds[i] + "/brightness) error :"));
        }
    }

    @Test
    public void shellExe_keepsExitCodeAndOutput_andSelftestOnlyLogs_withoutDeviceShell() throws Exception {
        // The exit status 3 is returned; only standard output is kept, with lines joined by a
        // newline and no trailing one, so err never appears.
        assertEquals(3, ShellExe.execCommand(new String[] {"sh", "-c", "echo one; echo two; echo err >&2; exit 3"}));
        assertEquals("one\ntwo", ShellExe.getOutput());

        Selftest.setPCBATest();
        // With no device shell, setPCBATest logs a single IOException, and getParam returns an
        // empty string.
        assertEquals(1, logs("Selftest", "java.io.IOException").size());
        assertEquals("", Selftest.getParam("/sys/bus/platform/drivers/als_ps/selftest"));
    }
}
