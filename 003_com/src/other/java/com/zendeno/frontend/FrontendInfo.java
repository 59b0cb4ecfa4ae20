/*
 * Supplies the application identity and GUI hooks that ApplicationInfo asks for. Dialogs, GUI
 * context and window icons come from Dialogs, the config directory from AttachPaths, and the
 * command-line and embedded state from FrontendApplication.
 */
package com.zendeno.frontend;

import com.welneria.framework.ApplicationInfo;
import com.welneria.framework.gui.GuiContext;
import com.zendeno.attach.AttachPaths;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.List;

public class FrontendInfo extends ApplicationInfo {

    @Override
    public <E extends Enum<E>> E showOptionDialog(Component c, String title, String msg, E option0, E option1, int dialogType) {
        return Dialogs.showOptionDialog(c, title, msg, option0, option1, dialogType);
    }

    @Override
    public void showMessage(Component parent, String title, String msg, int dialogType) {
        Dialogs.showMessage(parent, title, msg, dialogType);
    }

    @Override
    public GuiContext getGuiContext() {
        return Dialogs.getGuiContext();
    }

    @Override
    public List<? extends Image> getWindowImageIcons() {
        return Dialogs.windowIcons;
    }

    @Override
    public String getApplicationName() {
        // Fixed display name, independent of the localized messages.
        return "ZendeNo";
    }

    @Override
    public String getPreferenceRootPath() {
        return "com/zendeno";
    }

    @Override
    public File getConfigDir() {
        return AttachPaths.getConfigDir();
    }

    @Override
    public boolean isCommandLine() {
        return FrontendApplication.isCommandLine();
    }

    @Override
    public boolean isLocalized() {
        return true;
    }

    /**
     * Fixed homepage address; only its product parameter identifies the application.
     */
    @Override
    public String getHomepageUrl() {
        return "https://www.vendor.example/redir?product=zendeno";
    }

    @Override
    public boolean isStandalone() {
        // Standalone exactly when the running frontend is not embedded.
        return !FrontendApplication.getInstance().isEmbedded();
    }
}
