/*
 * Holds the dialog parent shared by the installers and works out the profiler executable path
 * written into the properties files.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.attach.ProfilerPaths;
import com.zendeno.probe.SystemEnvironment;

import java.awt.Component;
import java.io.File;

public class IntegrationBase {
    protected Component parentComponent;

    public void setParentComponent(Component parentComponent) {
        this.parentComponent = parentComponent;
    }

    /**
     * Windows uses bin/zendeno.exe under the dist directory, macOS the directory four levels above
     * the base directory (base /A/B/C/D/E gives /A), and other systems "zendeno" in the base
     * directory.
     */
    protected String getZendenoExecutablePath() {
        File baseDir = ProfilerPaths.getBaseDir();
        if (SystemEnvironment.isWindows()) {
            return new File(ProfilerPaths.getDistDir(), "bin/zendeno.exe").getPath();
        } else if (SystemEnvironment.isMac()) {
            return ProfilerPaths.getBaseDir().getParentFile().getParentFile().getParentFile().getParentFile().getPath();
        } else {
            return new File(baseDir, "zendeno").getPath();
        }
    }
}
