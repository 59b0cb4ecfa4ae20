// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.win32.Misc (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.win32;

public class Misc {

    private Misc() {
    }

    /**
     * Would register native functions of the installer's Windows library with classes of the
     * given package. There is no such library here, so nothing is registered.
     */
    public static boolean registerExtensionFunctions(ClassLoader classLoader, String functionName, String packageName) {
        return false;
    }
}
