// Stand-in for the installer runtime's com.exe4j.runtime.WinLauncher (not the real product): only the members this project calls.
package com.exe4j.runtime;

public class WinLauncher {

    private WinLauncher() {
    }

    /**
     * Whether the process was started as a Windows service by a service launcher. The stand-in
     * launcher never starts services.
     */
    public static boolean isService() {
        return false;
    }
}
