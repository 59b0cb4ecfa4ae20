// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.InstallerUtil (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper;

import com.exe4j.runtime.util.ResourceHelper;
import com.install4j.api.Util;

import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;

public class InstallerUtil {

    private InstallerUtil() {
    }

    public static boolean isMacOS() {
        return Util.isMacOS();
    }

    /**
     * A file of the installation's runtime directory.
     */
    public static File getInstallerFile(String name) {
        return new File(ResourceHelper.getRuntimeDir(), name);
    }

    /**
     * The stand-in launcher starts the application in the JVM it runs in, so there are no
     * separate startup VM parameters to apply.
     */
    public static void setStartupVmParameters() {
    }

    /**
     * Sets the window class name under which X11 window managers group the application's
     * windows. Where the toolkit does not allow it, nothing happens.
     */
    public static void setWindowClass(String name) {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Field field = toolkit.getClass().getDeclaredField("awtAppClassName");
            field.setAccessible(true);
            field.set(toolkit, name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // not an X11 toolkit, or not accessible
        }
    }
}
