package com.welneria.framework;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.util.List;

/**
 * Services shared by every application built on the framework (GUI and command line).
 * One instance is registered at start-up through {@link #setInstance}.
 */
public abstract class CommonApplicationServices {
    private static volatile CommonApplicationServices instance;

    public static CommonApplicationServices getInstance() {
        return instance;
    }

    public static void setInstance(CommonApplicationServices services) {
        instance = services;
    }

    public static void clearInstance() {
        instance = null;
    }

    public abstract List<? extends Image> getWindowImageIcons();

    public abstract boolean isFrameworkWindow(Window window);

    public abstract void beforeAlertOn(Window window);

    public abstract String getApplicationName();

    public abstract boolean confirmOverwrite(Window window, File file);

    public abstract boolean isLocalized();

    public abstract String getPreferenceRootPath();
}
