// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.macos.MacFileAssociations (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.macos;

import com.install4j.runtime.installer.helper.versionspecific.VersionSpecificHelper;

public class MacFileAssociations {

    private MacFileAssociations() {
    }

    /**
     * Whether a quit request from the application menu ends the application at once.
     */
    public static void setHandleQuit(boolean handleQuit) {
        VersionSpecificHelper.setMacHandleQuit(handleQuit);
    }
}
