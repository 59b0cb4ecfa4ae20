// Stand-in for the installer runtime's com.install4j.api.update.ApplicationDisplayMode (not the real product): only the members this project calls.
package com.install4j.api.update;

public enum ApplicationDisplayMode {
    GUI,
    UNATTENDED
}
