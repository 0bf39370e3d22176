/*
 * Shows a system-style alert whose content depends on the "secretcode" string extra: build or
 * custom version strings, serial numbers, the two IMEIs, or a factory-reset confirmation. onCreate
 * fills an AlertParams object for the matching code, and setupAlert then applies it to the
 * AlertController, so every text field must be set before that final call. The code is kept in
 * mRestore because onClick checks it to decide whether the positive button starts the reset
 * service. getAPSN reads raw bytes through the NvRAMAgent binder service, and getRandomNet and
 * isMonkeyRunning are static helpers.
 */
package com.velrolia.midtest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.mediatek.common.telephony.ITelephonyEx;
import com.mediatek.telephony.TelephonyManagerEx;

import java.util.Random;

public class LenovoCustomVersion extends AlertActivity implements DialogInterface.OnClickListener {
    /**
     * Built in onCreate against this activity's window; setupAlert renders mAlertParams into it.
     */
    protected AlertController mAlert;
    protected AlertController.AlertParams mAlertParams;
    private static final String DELETE_AND_FACTORY_RESET = "com.android.phone.DELETE_AND_FACTORY_RESET";
    /**
     * Same value as DialogInterface.BUTTON_POSITIVE, the which argument reported for the OK
     * button.
     */
    private static final int POSITIVE_BUTTON = -1;
    public Context mContext;
    /**
     * Holds the secret code from onCreate so onClick can tell the reset dialog from the read-only
     * ones.
     */
    public String mRestore = "";

    @Override
    public void onCreate(Bundle icicle) {
        // framework theme resource id
        setTheme(16974590);

        super.onCreate(icicle);

        Intent intent = getIntent();
        // The extra is compared against fixed codes below; a code that matches no branch leaves
        // the title unset and the message empty, so only the OK button shows.
        String codeString = (String) intent.getExtra("secretcode");
        String displayVersion = "";
        mAlert = new AlertController(this, this, getWindow());
        mAlertParams = new AlertController.AlertParams(this);
        AlertController.AlertParams p = mAlertParams;
        mRestore = codeString;
        if (codeString.equals("0000")) {
            p.mTitle = getString(R.string.external_version_dialog_title);
            displayVersion = Build.DISPLAY;
        } else if (codeString.equals("5993")) {
            p.mTitle = getString(R.string.internal_version_dialog_title);
            displayVersion = SystemProperties.get("ro.custom.product.version", "unknown");
        } else if (codeString.equals("2222")) {
            String Sn = "";
            String SnStr = "";
            boolean isSupportLenovoSN = true;
            ITelephonyEx sIPhoneEx;
            // The serial is fetched over binder from the service registered as phoneEx; if the
            // call throws RemoteException, barcodeNumber stays null and the serial line comes out
            // empty.
            sIPhoneEx = ITelephonyEx.Stub.asInterface(ServiceManager.getService("phoneEx"));
            String barcodeNumber = null;
            try {
                barcodeNumber = sIPhoneEx.getSerialNumber();
            } catch (RemoteException ex) {
                Log.i("jdoe", "jdoe ex: " + ex);
            }

            Log.i("jdoe", "jdoe barcodeNumber == " + barcodeNumber);

            // Keep only the part before the first space
            if (barcodeNumber == null) {
                Sn = "";
            } else if (barcodeNumber.indexOf(" ") == -1) {
                Sn = barcodeNumber.trim();
            } else {
                // For example "A1B2C3 extra" becomes "A1B2C3"; a value with no space is only
                // trimmed.
                Sn = barcodeNumber.substring(0, barcodeNumber.indexOf(" ")).trim();
            }

            if (isSupportLenovoSN) {
                // Four lines: the pcba_dialog_title text, the board serial, the apsn_dialog_title
                // text, then the eight characters from getAPSN, which are empty if the NVRAM read
                // failed.
                SnStr = getString(R.string.pcba_dialog_title) + "\n"
                        + Sn + "\n"
                        + getString(R.string.apsn_dialog_title) + "\n"
                        + getAPSN();
            } else {
                SnStr = Sn;
            }
            displayVersion = SnStr;

        } else if (codeString.equals("06")) {
            // Slots 0 and 1 are queried separately; an empty or null ID is replaced by the
            // imei_invalid text so each line shows something.
            String imei1 = TelephonyManagerEx.getDefault().getDeviceId(0);
            String imei2 = TelephonyManagerEx.getDefault().getDeviceId(1);
            if (TextUtils.isEmpty(imei1)) {
                imei1 = getString(R.string.imei_invalid);
            }
            if (TextUtils.isEmpty(imei2)) {
                imei2 = getString(R.string.imei_invalid);
            }
            p.mTitle = getString(R.string.imei_display);
            // A blank line separates the two IDs.
            displayVersion = imei1 + "\n" + "\n" + imei2;

        } else if (codeString.equals("7777")) {

            // Under monkey testing onCreate returns before setupAlert, so no dialog is installed
            // and the reset button cannot be pressed.
            if (isMonkeyRunning()) {
                return;
            }
            p.mTitle = getString(R.string.factory_setting_notification);
            displayVersion = getString(R.string.factory_setting_notification_message);
            // Only this code adds a negative button, and no listener is assigned to it here.
            p.mNegativeButtonText = getString(android.R.string.cancel);
        } else if (codeString.equals("2008")) {
            displayVersion = SystemProperties.get("ro.build.display.id.cta", "unknown");
            p.mTitle = getString(R.string.external_version_dialog_title);
        }

        // Every branch ends up with the same message field and OK button, whose listener is this
        // activity's onClick.
        p.mMessage = displayVersion;
        p.mPositiveButtonText = getString(android.R.string.ok);
        p.mPositiveButtonListener = this;

        // Must come last, because it copies the params filled above into the controller.
        setupAlert();
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only OK on the "7777" dialog triggers the reset; OK on any other code, or any other
        // button, just closes the screen.
        if (which == POSITIVE_BUTTON && mRestore.equals("7777")) {
            Intent intent = new Intent();
            intent.setAction(DELETE_AND_FACTORY_RESET);
            // setPackage limits the service intent to components in this app's own package.
            intent.setPackage(getPackageName());
            startService(intent);
        }
        dialog.dismiss();
        finish();
    }

    public void cancel() {
        finish();
    }

    public void dismiss() {
        // This is called after the click, since we finish when handling the
        // click, don't do that again here.
        if (!isFinishing()) {
            finish();
        }
    }

    protected void setupAlert() {
        // apply copies the title, message and buttons into the controller, and installContent then
        // builds the views, so calling it before the params are set would show an empty alert.
        mAlertParams.apply(mAlert);
        mAlert.installContent();
    }

    /**
     * File identifier passed to NvRAMAgent.readFile for the AP serial data.
     */
    static final int MMI_FLAG_FILE = 60;

    /**
     * Returns the AP serial as 8 characters, or an empty string when the service lookup or
     * readFile throws, since mBuff then stays null.
     */
    static String getAPSN() {
        byte[] mBuff = null;
        String apSN = "";
        IBinder binder = null;
        try {
            binder = ServiceManager.getService("NvRAMAgent");
            NvRAMAgent agent = NvRAMAgent.Stub.asInterface(binder);
            try {
                mBuff = agent.readFile(MMI_FLAG_FILE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First 8 bytes of the NVRAM file hold the AP serial number
        if (mBuff != null) {
            for (int i = 0; i < 8; i++) {
                // Each byte becomes one char through its int value, so byte 0x41 yields 'A'; no
                // charset decoding is applied.
                char mValue = (char) new Byte(mBuff[i]).intValue();
                apSN = apSN + String.valueOf(mValue);
            }
        }

        return apSN;
    }

    /**
     * Returns one of five fixed carrier-name strings, picked with a new Random, when mcc is "886";
     * any other value, including null, gives an empty string.
     */
    public static String getRandomNet(String mcc) {
        String net = "";

        if ("886".equals(mcc)) {
            String[] myRandomNetArray = {"CSL", "SmarToneVodafone", "CMCC", "3(2G)", "PCCW"};
            net = myRandomNetArray[new Random().nextInt(myRandomNetArray.length)];
        }

        return net;
    }

    /**
     * True when the platform reports the UI is driven by a test monkey; onCreate uses it to
     * suppress the reset dialog.
     */
    public static boolean isMonkeyRunning() {
        return ActivityManager.isUserAMonkey();
    }


}
