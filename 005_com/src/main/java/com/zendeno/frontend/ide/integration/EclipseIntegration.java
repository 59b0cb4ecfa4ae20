/*
 * Installs the profiler's Eclipse plugin into an Eclipse installation the user picks. install()
 * first asks the user to close the IDE and then has the user choose the installation directory, or
 * the .app bundle on macOS. finishInstall then unpacks the plugin archive into a PLUGIN_ID folder
 * under dropins or plugins, writes the properties file into that folder and deletes cached
 * contribution files from the runtime configuration directory. Every path is built from
 * resolveEclipseDir, so a chosen parent folder whose only subdirectory is "eclipse" is treated as
 * that subdirectory. Any failing step shows a dialog and ends the sequence.
 */
package com.zendeno.frontend.ide.integration;

import com.install4j.api.Util;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.IdeIntegration;

import javax.swing.JOptionPane;
import java.io.File;
import java.io.IOException;

public class EclipseIntegration extends IdeIntegrationInstaller {
    /**
     * The constructor and productDisplayName accept only this code; any other value throws
     * RuntimeException.
     */
    public static final int ECLIPSE_CODE = 1;

    private static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
    private static final String PLUGIN_ARCHIVE_NAME = "eclipse42-zendeno.zip";

    /**
     * Resolved against the installation directory; files in it whose names start with either
     * prefix below are deleted after a successful install.
     */
    private static final String RUNTIME_CONFIG_DIR = "configuration/org.eclipse.core.runtime";
    private static final String CONTRIBUTIONS_PREFIX = ".contributions.";
    private static final String CONTRIBUTORS_PREFIX = ".contributors.";

    /**
     * Set once by the constructor and looked up by name in the profiler's integrations directory
     * during extraction.
     */
    private String archiveName;

    public EclipseIntegration(int productCode) {
        super(productCode);

        // For example, new EclipseIntegration(2) throws here, before any dialog is shown or any
        // setting is read.
        switch (productCode) {
            case ECLIPSE_CODE: archiveName = PLUGIN_ARCHIVE_NAME; break;
            default: throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getInstallLocationLabel() {
        return "installation directory";
    }

    @Override
    protected File getDefaultDirectory() {
        // No default location: when nothing earlier is remembered, the chooser is given null as
        // its current directory.
        return null;
    }

    @Override
    protected boolean checkDirectoryExists(File targetDir, boolean silent) {
        // The location passes if either plugins or dropins exists as a directory (under
        // Contents/Eclipse on macOS), and then it must also pass the base existence check on the
        // resolved directory. With silent set, failures return false without a dialog, which is
        // how getPreviousInstallDir probes the remembered path.
        File eclipseDir = resolveEclipseDir(targetDir);
        File pluginsDir = isMacBundle() ? new File(eclipseDir, "Contents/Eclipse/plugins") : new File(eclipseDir, "plugins");
        if (!pluginsDir.exists() || !pluginsDir.isDirectory()) {
            File dropinsDir = isMacBundle() ? new File(eclipseDir, "Contents/Eclipse/dropins") : new File(eclipseDir, "dropins");
            if (!dropinsDir.exists() || !dropinsDir.isDirectory()) {
                if (!silent) {
                    DialogUtil.showMessage(parentComponent, FAILED_TITLE,
                            FrontendMessages.getMessage("eclipse.directory.error.alert", eclipseDir.getPath()),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        }
        return super.checkDirectoryExists(eclipseDir, silent);
    }

    /**
     * Off macOS, if the chosen directory has exactly one subdirectory and it is named "eclipse",
     * that subdirectory is returned. Plain files are ignored by the filter, so /opt/ide holding
     * eclipse/ plus a readme still resolves to /opt/ide/eclipse. When listFiles returns null, the
     * input is kept.
     */
    private File resolveEclipseDir(File targetDir) {
        if (!isMacBundle() && targetDir.isDirectory()) {
            File[] subDirs = targetDir.listFiles(File::isDirectory);
            if (subDirs != null) {
                if (subDirs.length == 1 && subDirs[0].getName().equals("eclipse")) {
                    targetDir = new File(targetDir, "eclipse");
                }
            }
        }
        return targetDir;
    }

    /**
     * Reads the path that chooseInstallDirectory stored in the settings, so it is only meaningful
     * after that call; the stored path is the unresolved choice and is resolved again on every
     * call.
     */
    private File getInstallDir() {
        File targetDir = new File(settings.getTargetDir());
        return resolveEclipseDir(targetDir);
    }

    @Override
    public void install() {
        // A cancel in either dialog returns before anything is written to disk.
        if (!confirmClose()) {
            return;
        }
        if (!chooseInstallDirectory()) {
            return;
        }
        finishInstall();
    }

    @Override
    protected boolean isMacBundle() {
        // On macOS the selection is an application bundle and every plugin path goes below
        // Contents/Eclipse.
        return Util.isMacOS();
    }

    @Override
    protected String productDisplayName() {
        switch (productCode) {
            case ECLIPSE_CODE: return "Eclipse";
            default: throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String productName() {
        return "Eclipse";
    }

    @Override
    protected IdeIntegration createSettings() {
        return ConfigManager.getInstance().getGlobalSettings().getEclipseConfig();
    }

    private void finishInstall() {
        try {
            // A false result means a dialog has already been shown, so the method only returns.
            if (!extractPlugin()) {
                return;
            }

            if (!writePluginProperties()) {
                return;
            }
        } catch (IOException e) {
            DialogUtil.showMessage(parentComponent, FAILED_TITLE,
                    FrontendMessages.getMessage("ide.integration.io.error.alert", productDisplayName(), e.getMessage()),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Runs only after both the plugin files and the properties file have been written.
        deleteCachedContributions();

        String folderName = FrontendMessages.getMessage("eclipse.activation.menu.path");
        // The "-clean" advice is appended only when the platform is not macOS.
        DialogUtil.showMessage(parentComponent, SUCCEEDED_TITLE,
                FrontendMessages.buildText("eclipse.success.message",
                    "The plugin installation was completed successfully.\n" +
                    "You might need to enable the \"Profile\" actions in {0,comment:product name} under\n\n" +
                    "{1,comment: directory name}").format(productDisplayName(), folderName) +
                        (!isMacBundle() ? "\n\n" +
                        FrontendMessages.getText("eclipse.clean.notice",
                                   "It is advisable to start eclipse with the \"-clean\" command line parameter\n" +
                                   "the first time in order to force eclipse to detect new plugins.")
                        : ""),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * On macOS this always returns the bundle's dropins folder. Elsewhere it returns dropins when
     * that path exists and plugins otherwise. extractPlugin and writePluginProperties both call
     * it, so they agree on the folder.
     */
    private File getPluginsTargetDir(File targetDir) {
        if (isMacBundle()) {
            return new File(targetDir, "Contents/Eclipse/dropins");
        } else {
            File dropins = new File(targetDir, "dropins");
            if (dropins.exists()) {
                return dropins;
            } else {
                return new File(targetDir, "plugins");
            }
        }
    }

    /**
     * The plugin folder is created through ensureDirectory, so a newly created folder is recorded
     * in the preferences, and then every archive entry is extracted with overwriting.
     */
    private boolean extractPlugin() throws IOException {
        File targetDir = getInstallDir();
        File pluginDir = new File(getPluginsTargetDir(targetDir), PLUGIN_ID);
        File classesZipFile = new File(ProfilerPaths.getIntegrationsDir(), archiveName);
        if (!ensureDirectory(pluginDir)) {
            return false;
        }
        extractZip(classesZipFile, pluginDir);
        return true;
    }

    /**
     * Recomputes the same folder as extractPlugin so that the properties file lands next to the
     * extracted plugin.
     */
    private boolean writePluginProperties() {
        File targetDir = getInstallDir();
        File pluginDir = new File(getPluginsTargetDir(targetDir), PLUGIN_ID);
        return writeProperties(pluginDir);
    }

    /**
     * If the runtime directory is missing, listFiles returns null and nothing is done.
     * Subdirectories are skipped, and the results of delete are not checked or reported.
     */
    private void deleteCachedContributions() {
        File runtimeDir = new File(getInstallDir(), RUNTIME_CONFIG_DIR);
        File[] mds = runtimeDir.listFiles();
        if (mds == null) {
            return;
        }
        for (File file : mds) {
            String name = file.getName();
            if (file.isFile() && (name.startsWith(CONTRIBUTIONS_PREFIX) || name.startsWith(CONTRIBUTORS_PREFIX))) {
                file.delete();
            }
        }
    }

}
