package miuix.os;

import miuix.core.util.SystemProperties;

/**
 * Facts about the system build.
 */
public class Build {

    /**
     * True on a build for any region other than "cn", the region an unset property reads as.
     */
    public static final boolean IS_INTERNATIONAL_BUILD =
            !"cn".equalsIgnoreCase(SystemProperties.get("ro.miui.build.region", "cn"));
}
