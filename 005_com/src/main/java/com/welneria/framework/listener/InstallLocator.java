package com.welneria.framework.listener;

import java.io.File;

/**
 * Finds the installation a class was loaded from. A class loaded from a jar runs from an installed
 * product: the base directory is the directory of the jar. A class loaded from a class folder runs
 * in development mode: the base directory is that folder.
 */
public class InstallLocator {
    private final boolean developmentMode;
    private final File baseDir;

    private InstallLocator(boolean developmentMode, File baseDir) {
        this.developmentMode = developmentMode;
        this.baseDir = baseDir;
    }

    public static InstallLocator forClass(Class<?> c) {
        ClassLocation location = ClassLocation.forClass(c);
        File baseDir = location.isJar() ? location.getLocation().getAbsoluteFile().getParentFile() : location.getLocation();
        return new InstallLocator(!location.isJar(), baseDir);
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * The directory the production layout is resolved against; the base directory until a caller
     * moves it.
     */
    public File getProductionRoot() {
        return baseDir;
    }
}
