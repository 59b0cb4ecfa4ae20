package com.app.core;

import com.welneria.framework.platform.SystemUtil;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Facts about the platform the application runs on: the operating system (as the framework's
 * {@link SystemUtil} detects it) and the look and feel.
 */
public class PlatformInfo {

    private PlatformInfo() {
    }

    public static boolean isMac() {
        return SystemUtil.isMacOs();
    }

    public static boolean isLinux() {
        return SystemUtil.isLinux();
    }

    public static boolean isWindows() {
        return SystemUtil.isWindows();
    }

    /**
     * True when the current look and feel is the native macOS one.
     */
    public static boolean isAquaLookAndFeel() {
        LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
        return lookAndFeel != null && "Aqua".equals(lookAndFeel.getID());
    }

    /**
     * True when the button bar keeps the look and feel's own painting (on Aqua); elsewhere the
     * blueish button bar look is installed.
     */
    public static boolean isBlueishButtonBarAllowed() {
        return isAquaLookAndFeel();
    }

    /**
     * True where the explicit check box images of old Windows look and feels may be used, that is
     * on Windows.
     */
    public static boolean isLegacyIconSupported() {
        return isWindows();
    }
}
