package com.velrolia.midtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.velrolia.midtest.host.DeviceServices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the system's part when a secret code is dialled, as on a phone. Run it with
 * mvn -q test -Dtest=DialCode -Dcode=87
 * It sends android.provider.Telephony.SECRET_CODE with data android_secret_code://CODE to each
 * receiver of the app that the manifest registers for it, lets the screen that opens come up and
 * prints what it shows. A screen that no code starts is started by name:
 * mvn -q test -Dtest=DialCode -Dscreen=FieldTest
 */
@RunWith(RobolectricTestRunner.class)
public class DialCode {

    @Test
    public void dial() {
        String code = System.getProperty("code", "87");
        String screen = System.getProperty("screen");
        Application app = RuntimeEnvironment.getApplication();
        DeviceServices.boot();
        // The phone's media decoder: every bundled clip opens and plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent started;
        if (screen != null) {
            // Started by name, as the system starts any activity the manifest declares.
            started = new Intent().setClassName(app, app.getPackageName() + "." + screen);
            if (app.getPackageManager().resolveActivity(started, 0) == null) {
                System.out.println("the app declares no screen " + screen);
                return;
            }
        } else {
            Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                System.out.println("*#*#" + code + "#*#* -> " + info.activityInfo.name);
                deliver(app, info.activityInfo.name, intent);
            }
            started = shadowOf(app).getNextStartedActivity();
        }
        // From here on, as on a phone, an activity that no installed app has cannot be started.
        shadowOf(app).checkActivities(true);
        if (started == null || started.getComponent() == null) {
            System.out.println(started == null ? "no screen opened" : "asks the system for " + started);
            printDialog();
            return;
        }
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("screen: " + activity.getClass().getSimpleName() + "  title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
            printDialog();
            if (activity.isFinishing()) {
                System.out.println("(the screen closed itself)");
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("it started: " + next.getComponent().getShortClassName());
            }
        } catch (ClassNotFoundException e) {
            System.out.println("no such screen in the app: " + started.getComponent());
        }
    }

    private static void deliver(Application app, String receiver, Intent intent) {
        try {
            BroadcastReceiver r = (BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance();
            r.onReceive(app, new Intent(intent));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "entry: " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }
}
