// Stand-in for the device-maker's framework: the dual-SIM members its build adds to
// TelephonyManager. Partial class, merged by MergeFramework.
package android.telephony;

public class TelephonyManager {
    /** Network operator name of SIM slot simId, read from the per-slot list in gsm.operator.alpha. */
    public String getNetworkOperatorNameGemini(int simId) {
        return getTelephonyProperty(simId, "gsm.operator.alpha", "");
    }

    /** Network type name of SIM slot simId, read from the per-slot list in gsm.network.type. */
    public String getNetworkTypeNameGemini(int simId) {
        return getTelephonyProperty(simId, "gsm.network.type", "UNKNOWN");
    }

    // Members android-all has, declared for the stubs that call them; the merge keeps android-all's.
    public static String getTelephonyProperty(int phoneId, String property, String defaultVal) {
        return null;
    }

    public String getDeviceId(int slotIndex) {
        return null;
    }

    public static TelephonyManager getDefault() {
        return null;
    }

    public String getLine1Number() {
        return null;
    }

    public SignalStrength getSignalStrength() {
        return null;
    }

    public String getSubscriberId() {
        return null;
    }
}
