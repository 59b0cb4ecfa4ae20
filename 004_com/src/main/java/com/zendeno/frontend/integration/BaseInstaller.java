/*
 * Keeps the parent component used as dialog owner and works out the path of this program's
 * launcher for the current platform, which subclasses record for the IDE integrations.
 */
package com.zendeno.frontend.integration;

import com.zendeno.attach.AgentJar;
import com.zendeno.platform.PlatformDetector;

import java.awt.Component;
import java.io.File;

public class BaseInstaller {
    protected Component parent;

    public void setParent(Component parent) {
        this.parent = parent;
    }

    /**
     * On Windows this is bin/zendeno.exe under the root directory; on macOS it is the directory
     * four levels above the base directory rather than a file inside it; elsewhere it is zendeno
     * in the base directory.
     */
    protected String getExecutablePath() {
        File baseDir = AgentJar.getBaseDir();
        if (PlatformDetector.isWindows())
            return new File(AgentJar.getRootDir(), "bin/zendeno.exe").getPath();
        else if (PlatformDetector.isMacOs())
            return AgentJar.getBaseDir().getParentFile().getParentFile().getParentFile().getParentFile().getPath();
        else
            return new File(baseDir, "zendeno").getPath();
    }
}
