// Host stand-in for the device's "phoneEx" service: the barcode it reports is the one the modem
// keeps (gsm.serial, written by GeminiPhone's AT+EGMR=1,5).
package com.velrolia.midtest.host;

import android.os.SystemProperties;
import com.mediatek.common.telephony.ITelephonyEx;

public class PhoneExService extends ITelephonyEx.Stub {
    @Override
    public String getSerialNumber() {
        return SystemProperties.get("gsm.serial", null);
    }
}
