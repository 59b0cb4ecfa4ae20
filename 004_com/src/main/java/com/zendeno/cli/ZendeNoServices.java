/*
 * Headless application services for the console tools, installed by the CliApplication
 * constructor: no window icons, no framework windows, a fixed application name, localized text,
 * and com/zendeno as the preference root.
 */
package com.zendeno.cli;

import com.welneria.framework.CommonApplicationServices;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.util.List;

public class ZendeNoServices extends CommonApplicationServices {
    public static final String PREFERENCE_ROOT = "com/zendeno";

    @Override
    public List<? extends Image> getWindowImageIcons() {
        return null;
    }

    @Override
    public boolean isFrameworkWindow(Window window) {
        return false;
    }

    @Override
    public void beforeAlertOn(Window window) {
    }

    @Override
    public String getApplicationName() {
        return "ZendeNo";
    }

    @Override
    public boolean confirmOverwrite(Window window, File pathFile) {
        // Always declines, so any overwrite confirmation asked through these services is answered
        // no.
        return false;
    }

    @Override
    public boolean isLocalized() {
        return true;
    }

    @Override
    public String getPreferenceRootPath() {
        return PREFERENCE_ROOT;
    }
}
