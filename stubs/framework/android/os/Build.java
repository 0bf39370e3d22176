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
    /** Internal software version (ro.build.internal). */
    public static final String INTERNAL = getString("ro.build.internal");
    /** Customer's internal software version (ro.build.custom.internal). */
    public static final String CUSTOM_INTERNAL = getString("ro.build.custom.internal");
    /** Hardware version shown to the user (ro.build.display.hardware). */
    public static final String DISPLAY_HARDWARE = getString("ro.build.display.hardware");
    /** Software version of the CDMA version dialog (ro.build.gy.version). */
    public static final String GY_VERSION = getString("ro.build.gy.version");
    /** Build type of the maker's build, e.g. one holding "CTA" (ro.lct.build.type). */
    public static final String LCT_BUILD_TYPE = getString("ro.lct.build.type");

    // android-all has it, declared for the fields above; the merge keeps android-all's.
    private static String getString(String property) {
        return null;
    }
}
