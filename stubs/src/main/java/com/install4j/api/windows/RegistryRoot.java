// Stand-in for the installer runtime's com.install4j.api.windows.RegistryRoot (not the real product): only the members this project calls.
package com.install4j.api.windows;

public enum RegistryRoot {
    HKEY_CURRENT_USER("HKCU", 2),
    HKEY_LOCAL_MACHINE("HKLM", 3);

    private final String shortName;
    private final int code;

    RegistryRoot(String shortName, int code) {
        this.shortName = shortName;
        this.code = code;
    }

    String getShortName() {
        return shortName;
    }

    /**
     * The root's number in com.install4j.runtime.installer.platform.win32.Registry.
     */
    int getCode() {
        return code;
    }
}
