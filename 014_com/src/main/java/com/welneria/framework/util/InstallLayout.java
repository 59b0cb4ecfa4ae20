package com.welneria.framework.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Where a class was loaded from: a class directory of a development build, or a jar of an
 * installation. The base and dist directories are the class directory or the directory holding
 * the jar.
 */
public class InstallLayout {
    private final boolean devBuild;
    private final File baseDir;
    private final File distDir;

    private InstallLayout(boolean devBuild, File baseDir, File distDir) {
        this.devBuild = devBuild;
        this.baseDir = baseDir;
        this.distDir = distDir;
    }

    public static InstallLayout locate(Class<?> clazz) {
        File location = null;
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        URL url = codeSource != null ? codeSource.getLocation() : null;
        if (url != null) {
            try {
                location = new File(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                location = new File(url.getPath());
            }
        }
        if (location == null) {
            location = new File(System.getProperty("user.dir"));
        }
        location = location.getAbsoluteFile();
        if (location.isDirectory()) {
            return new InstallLayout(true, location, location);
        }
        File dir = location.getParentFile();
        return new InstallLayout(false, dir, dir);
    }

    public boolean isDevBuild() {
        return devBuild;
    }

    public File baseDir() {
        return baseDir;
    }

    public File distDir() {
        return distDir;
    }
}
