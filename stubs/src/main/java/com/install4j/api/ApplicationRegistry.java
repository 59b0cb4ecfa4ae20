// Stand-in for the installer runtime's com.install4j.api.ApplicationRegistry (not the real product): only the members this project calls.
package com.install4j.api;

import java.io.File;

public class ApplicationRegistry {

    private ApplicationRegistry() {
    }

    /**
     * No installer keeps a registry of installed applications here, so no application is found.
     */
    public static ApplicationInfo[] getApplicationInfoById(String id) {
        return new ApplicationInfo[0];
    }

    public static class ApplicationInfo {
        private final File installationDirectory;

        ApplicationInfo(File installationDirectory) {
            this.installationDirectory = installationDirectory;
        }

        public File getInstallationDirectory() {
            return installationDirectory;
        }
    }
}
