package com.zendeno.app;

import com.welneria.framework.util.VersionInfo;
import com.zendeno.platform.PlatformDetector;

/**
 * Facts about the running application: the host platform, the product version and the mode the
 * frontend was started in.
 */
public class ApplicationUtil {

    /** Set by an IDE plug-in that starts the frontend for itself (see the integrations' Debug). */
    private static final String IDE_PID_PROPERTY = "zendeno.idePid";

    private static final String DEBUG_PROPERTY = "zendeno.debug";

    public static boolean isWindows() {
        return PlatformDetector.isWindows();
    }

    public static boolean isMacOS() {
        return PlatformDetector.isMacOs();
    }

    /**
     * Any "arm*" or "aarch64*" architecture counts.
     */
    public static boolean isArm() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        return arch.startsWith("arm") || arch.startsWith("aarch64");
    }

    /**
     * True when an IDE started the frontend as part of its integration.
     */
    public static boolean isEmbedded() {
        return System.getProperty(IDE_PID_PROPERTY) != null;
    }

    /**
     * The standalone application, as opposed to the frontend embedded in an IDE.
     */
    public static boolean isFullVersion() {
        return !isEmbedded();
    }

    public static boolean isDebugMode() {
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    /**
     * @param withBuild false cuts off anything after the release number (a build or date suffix
     *                  separated by a blank)
     */
    public static String getVersion(boolean withBuild) {
        String version = VersionInfo.getVersion();
        if (!withBuild) {
            int index = version.indexOf(' ');
            if (index > 0) {
                version = version.substring(0, index);
            }
        }
        return version;
    }
}
