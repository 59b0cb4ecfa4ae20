/*
 * Supplies the framework's application context with this front end's name, window icons, home
 * directory, help links and preference root, and passes the framework's alert calls on to
 * DialogUtil. The first-run flag is worked out once, when the object is built, by checking whether
 * the preference root node already exists. Later writes to preferences during the run therefore do
 * not change it. Help links are built on the first getSettings call and kept in a field after
 * that.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppSettings;
import com.welneria.framework.gui.HelpLinks;
import com.zendeno.attach.AttachPaths;
import com.zendeno.attach.ProfilerPaths;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Gives the framework dialogs their application data, with the dialog calls passed on to DialogUtil.
 */
public class FrontendAppInfo extends com.welneria.framework.AppContext {
        /**
         * Evaluated once per instance during construction, so isFirstRun keeps reporting what was
         * seen at startup. getPreferenceRootPath returns a constant, so its result here is fixed.
         */
        private final boolean firstRun = !preferencesExist(getPreferenceRootPath());
        /**
         * Null until the first getSettings call, then reused for every later call.
         */
        private HelpLinks helpLinks;

        @Override
        public <E extends Enum<E>> E showChoiceAlert(Component parentComponent, String message, String id, E buttonArgs, E flags, int flavor) {
            // Returns the enum constant that DialogUtil reports for the button the user chose.
            return DialogUtil.showOptionDialog(parentComponent, message, id, buttonArgs, flags, flavor);
        }

        @Override
        public void showAlert(Component parentComponent, String message, String id, int messageType) {
            DialogUtil.showMessage(parentComponent, message, id, messageType);
        }

        @Override
        public AppSettings getSettings() {
            // The help links of the documentation directory; its "doc/..." targets resolve against the dist directory.
            if (helpLinks == null) {
                helpLinks = new HelpLinks(AttachPaths.getDocDir(), AttachPaths.getDistDir().toURI().toString());
            }
            return helpLinks;
        }

        @Override
        public List<? extends Image> getWindowImageIcons() {
            return FrontendUtil.appImages;
        }

        @Override
        public String getApplicationName() {
            return "ZendeNo";
        }

        @Override
        public String getPreferenceRootPath() {
            return "com/zendeno";
        }

        @Override
        public File getHomeDirectory() {
            return ProfilerPaths.getDistDir();
        }

        @Override
        public boolean isRegistered() {
            return FrontendApplication.isTestMode();
        }

        @Override
        public boolean isFirstRun() {
            return firstRun;
        }

        @Override
        public void showHelp(String topic) {
            FrontendUtil.showHelp(topic);
        }

        @Override
        public String getAppName() {
            // Same string as the preference root path, so the two names cannot drift apart.
            return getPreferenceRootPath();
        }

        @Override
        public boolean isLocalized() {
            return true;
        }

        public String getHomepageUrl() {
            return "https://www.profiler-vendor.example/redir?product=zendeno";
        }

        /**
         * Whether the preference root existed when this context was made, that is, before this run wrote to it.
         */
        private static boolean preferencesExist(String rootPath) {
            try {
                // nodeExists only looks the relative path up under the user preference tree and
                // does not create the node, so the check itself never makes the next run look like
                // a repeat run.
                return Preferences.userRoot().nodeExists(rootPath);
            } catch (BackingStoreException e) {
                // If the backing store cannot be read, the run counts as not the first, so
                // first-run behaviour is not triggered.
                return true;
            }
        }

    }
