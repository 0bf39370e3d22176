// Stand-in for the device-maker's framework: the member its build adds to IWindowManager.
// Partial interface, merged by MergeFramework; a default method, so existing proxies have it.
package android.view;

import android.os.RemoteException;

public interface IWindowManager {
    /** Tells the window manager that a factory test runs (the device then passes keys such as HOME
     *  to the test screen). The window manager service is the host's; this side only asks. */
    default void setTestFlag(boolean flag) throws RemoteException {
    }
}
