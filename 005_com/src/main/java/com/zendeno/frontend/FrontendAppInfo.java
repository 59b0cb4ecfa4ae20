package com.zendeno.frontend;

import com.welneria.framework.gui.GuiSettings;
import com.zendeno.attach.ProfilerPaths;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.List;

/**
 * Gives the framework dialogs their application data, with the dialog calls passed on to Dialogs.
 */
public class FrontendAppInfo extends com.welneria.framework.Dialogs {

        @Override
        public <E extends Enum<E>> E showOptionDialog(Component parentComponent, String message, String id, E buttonArgs, E flags, int flavor) {
            return Dialogs.showOptionDialog(parentComponent, message, id, buttonArgs, flags, flavor);
        }

        @Override
        public void showMessage(Component parentComponent, String message, String id, int messageType) {
            Dialogs.showMessage(parentComponent, message, id, messageType);
        }

        @Override
        public GuiSettings getSettings() {
            return Dialogs.getSettings();
        }

        @Override
        public List<? extends Image> getWindowImageIcons() {
            return Dialogs.windowImages;
        }

        @Override
        public String getApplicationName() {
            return "ZendeNo";
        }

        @Override
        public String getPreferenceRootPath() {
            // Root path for stored user preferences; changing it would leave existing preferences
            // behind.
            return "com/zendeno";
        }

        @Override
        public File getConfigDirectory() {
            return ProfilerPaths.getDistDir();
        }

        @Override
        public boolean isRegistered() {
            // Registered status here only reflects test mode.
            return FrontendApplication.isTestMode();
        }

        @Override
        public boolean isLocalized() {
            return true;
        }

        @Override
        public String getHomepageUrl() {
            return "https://www.profiler-vendor.example/redir?product=zendeno";
        }

    }
