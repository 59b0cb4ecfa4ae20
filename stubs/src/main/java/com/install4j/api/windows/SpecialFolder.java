// Stand-in for the installer runtime's com.install4j.api.windows.SpecialFolder (not the real product): only the members this project calls.
package com.install4j.api.windows;

public enum SpecialFolder {
    APPDATA("APPDATA"),
    LOCAL_APPDATA("LOCALAPPDATA");

    private final String environmentVariable;

    SpecialFolder(String environmentVariable) {
        this.environmentVariable = environmentVariable;
    }

    String getEnvironmentVariable() {
        return environmentVariable;
    }
}
