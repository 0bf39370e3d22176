// Stand-in for the device-maker's framework: the fields its build adds to Build. Like the other
// Build fields, each reads its system property. Partial class, merged by MergeFramework.
package android.os;

public class Build {
    /** Build date of the AP software (ro.build.date). */
    public static final String BUILDDATE = getString("ro.build.date");
    /** External software version (ro.build.external). */
    public static final String EXTERNAL = getString("ro.build.external");
    /** Hardware platform name that picks the item lists (ro.lct.hardware.platform). */
    public static final String LCT_HARDWARE_PLATFORM = getString("ro.lct.hardware.platform");

    // android-all has it, declared for the fields above; the merge keeps android-all's.
    private static String getString(String property) {
        return null;
    }
}
