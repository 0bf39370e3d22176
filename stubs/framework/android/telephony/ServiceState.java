// Stand-in for the older framework: the CDMA system and network id getters under the names older
// Android gave them (API 35 calls them getCdmaSystemId/getCdmaNetworkId). Partial class, merged by
// MergeFramework.
package android.telephony;

public class ServiceState {
    /** CDMA system id (SID) of the serving system. */
    public int getSystemId() {
        return getCdmaSystemId();
    }

    /** CDMA network id (NID) of the serving system. */
    public int getNetworkId() {
        return getCdmaNetworkId();
    }

    // Members android-all has, declared for the methods above; the merge keeps android-all's.
    public int getCdmaSystemId() {
        return 0;
    }

    public int getCdmaNetworkId() {
        return 0;
    }

    public static ServiceState newFromBundle(android.os.Bundle m) {
        return null;
    }
}
