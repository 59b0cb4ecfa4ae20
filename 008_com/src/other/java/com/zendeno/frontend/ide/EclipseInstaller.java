/*
 * Installs the Eclipse plugin by extracting a version-specific zip into the IDE's dropins or
 * plugins folder. The constructor maps the product code to an archive name. install runs the base
 * install, stops unless confirmNotRunning and confirmInstallDirs both return true, then calls
 * installPlugin. installPlugin extracts the archive, writes properties into the plugin directory,
 * deletes cached contribution files under the runtime configuration and shows version-specific
 * hints. Extraction IOExceptions are reported in an error dialog and end the sequence.
 */
package com.zendeno.frontend.ide;

import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.settings.IdeIntegration;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.File;
import java.io.IOException;

/**
 * Installer for the Eclipse integration.
 */
public class EclipseInstaller extends IdeInstaller {

    /**
     * These are the product codes accepted by the constructor. installPlugin and selectPluginsDir
     * compare them numerically, so their order (6, 8, 9, 10, 11) matters.
     */
    public static final int PRODUCT_ECLIPSE33 = 6;
    public static final int PRODUCT_ECLIPSE34 = 8;
    public static final int PRODUCT_ECLIPSE35 = 9;
    public static final int PRODUCT_ECLIPSE36 = 10;
    public static final int PRODUCT_ECLIPSE37 = 11;

    private static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";

    private static final String ECLIPSE33_ZIP = "eclipse33-zendeno.zip";
    private static final String ECLIPSE34_ZIP = "eclipse34-zendeno.zip";
    private static final String ECLIPSE35_ZIP = "eclipse35-zendeno.zip";
    private static final String ECLIPSE36_ZIP = "eclipse36-zendeno.zip";

    private static final String CONFIG_RUNTIME_DIR = "configuration/org.eclipse.core.runtime";
    private static final String CONTRIBUTIONS_PREFIX = ".contributions.";
    private static final String CONTRIBUTORS_PREFIX = ".contributors.";

    /**
     * Zip name under the integrations directory. Eclipse 3.6 and 3.7 share the 3.6 archive.
     */
    private String archiveName;

    public EclipseInstaller(int productCode) {
        super(productCode);
        // Unknown codes are rejected here, at construction time.
        switch (productCode) {
        case PRODUCT_ECLIPSE33:
            archiveName = ECLIPSE33_ZIP;
            break;
        case PRODUCT_ECLIPSE34:
            archiveName = ECLIPSE34_ZIP;
            break;
        case PRODUCT_ECLIPSE35:
            archiveName = ECLIPSE35_ZIP;
            break;
        case PRODUCT_ECLIPSE36:
        case PRODUCT_ECLIPSE37:
            archiveName = ECLIPSE36_ZIP;
            break;
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    public void install(Component parentComponent) {
        super.install(parentComponent);

        // Each guard aborts on false, and nothing is written to disk until both pass.
        if (!confirmNotRunning()) {
            return;
        }

        if (!confirmInstallDirs()) {
            return;
        }

        installPlugin();
    }

    @Override
    protected String getProductName() {
        switch (productCode) {
        case PRODUCT_ECLIPSE33:
            return "Eclipse 3.3";
        case PRODUCT_ECLIPSE34:
            return "Eclipse 3.4";
        case PRODUCT_ECLIPSE35:
            return "Eclipse 3.5";
        case PRODUCT_ECLIPSE36:
            return "Eclipse 3.6";
        case PRODUCT_ECLIPSE37:
            return "Eclipse 3.7";
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getIdeName() {
        return "Eclipse";
    }

    @Override
    protected IdeIntegration getSettingsRoot() {
        return ConfigManager.getInstance().getGlobalSettings().getEclipseConfig();
    }

    @Override
    protected File resolveInstallDir(File installDir) {
        // Accepts the directory only when it has a plugins subdirectory. Otherwise it shows an
        // error and returns null to reject it.
        if (new File(installDir, "plugins/").exists()) {
            return installDir;
        }
        GuiHelper.showMessage(parentComponent, "The directory " + installDir.getPath() + " does not contain "
                + "a \"plugins\" subdirectory.", JOptionPane.ERROR_MESSAGE);
        return null;
    }

    private void installPlugin() {
        try {
            // copyPlugin returns false when ensureDirectory fails. An IOException from extraction
            // is caught below and shown as an error dialog, so neither the cache cleanup nor the
            // success message runs.
            if (!copyPlugin()) {
                return;
            }

            if (!isPluginInstalled()) {
                return;
            }
        } catch (IOException ex) {
            GuiHelper.showMessage(parentComponent, "A IOException occurred while installing the " + getProductName()
                    + " plugin:\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
            return;
        }

        String description;
        // Versions before 3.5 (codes 6 and 8) get the older menu path and the full-SDK note. Codes
        // 9 and above get the Command Groups Availability path.
        if (productCode < PRODUCT_ECLIPSE35) {
            description = "<b>Window->Customize perspective->Command</b><br><br>"
                    + "It is advisable to start eclipse with the <b>-clean</b> command line parameter<br>"
                    + "the first time in order to force eclipse to detect new plugins.<br><br>"
                    + "Please make sure that you use the full eclipse SDK. The ZendeNo integration<br>"
                    + "does not work with partial eclipse installations.";
        } else {
            description = "<b>Window->Customize perspective->Command Groups Availability</b><br><br>"
                + "It is advisable to start eclipse with the <b>-clean</b> command line parameter<br>"
                + "the first time in order to force eclipse to detect new plugins.<br>";
        }
        
        String actionName = "Profile";

        // Cached contribution files are deleted only after copying and writing the properties have
        // both succeeded, and before the success message is shown.
        removeContributionCaches();

        GuiHelper.showMessage(parentComponent,
                "<html>The plugin installation was completed successfully.<br>You might need to enable " + "the \""
                        + actionName + "\" actions in " + getProductName() + " under<br><br>" + description,
                JOptionPane.INFORMATION_MESSAGE);
    }

    private File selectPluginsDir(File installDir) {
        File dropinsDir = new File(installDir, "dropins");
        // From 3.4 on, dropins is used when it already exists; otherwise, and always for 3.3,
        // plugins is used. For example, code 8 with installDir/dropins present yields
        // installDir/dropins, while code 6 yields installDir/plugins.
        if (productCode >= PRODUCT_ECLIPSE34 && dropinsDir.exists()) {
            return dropinsDir;
        } else {
            return new File(installDir, "plugins");
        }
    }

    private boolean copyPlugin() throws IOException {
        File installDir = new File(getInstallDir());

        File pluginsDir = selectPluginsDir(installDir);
        File pluginDir = new File(pluginsDir, PLUGIN_ID);
        File archive = new File(FrontendApplication.getInstance().getIntegrationsDir(), archiveName);

        // A false result from ensureDirectory aborts the install before anything is extracted.
        if (!ensureDirectory(pluginDir)) {
            return false;
        }
        extractZip(archive, pluginDir);

        return true;
    }

    private boolean isPluginInstalled() {
        // Recomputes the same plugin directory as copyPlugin, so the properties are written beside
        // the extracted files.
        File installDir = new File(getInstallDir());
        File pluginsDir = selectPluginsDir(installDir);
        File pluginDir = new File(pluginsDir, PLUGIN_ID);

        return writeProperties(pluginDir);
    }

    private void removeContributionCaches() {
        // listFiles returns null when the runtime configuration directory is missing or cannot be
        // read, and then nothing is deleted.
        File files[] = new File(getInstallDir(), CONFIG_RUNTIME_DIR).listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            String name = file.getName();
            // Only regular files whose names begin with .contributions. or .contributors. are
            // deleted, and the results of delete are ignored.
            if (file.isFile() && (name.startsWith(CONTRIBUTIONS_PREFIX) || name.startsWith(CONTRIBUTORS_PREFIX))) {
                file.delete();
            }
        }
    }
}
