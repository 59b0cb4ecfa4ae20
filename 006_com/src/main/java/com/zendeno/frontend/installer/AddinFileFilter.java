/*
 * Accepts only the directory entries whose names begin with the JDeveloper integration prefix, so
 * that the installer can find earlier addin files and delete them.
 */
package com.zendeno.frontend.installer;

import java.io.File;
import java.io.FilenameFilter;

class AddinFileFilter implements FilenameFilter {
    final JDeveloperInstaller installer;

    AddinFileFilter(JDeveloperInstaller installer) {
        this.installer = installer;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("com.zendeno.integrations.jdeveloper");
    }
}
