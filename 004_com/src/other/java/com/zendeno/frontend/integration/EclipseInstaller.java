/*
 * Installs the Eclipse plugin into an Eclipse installation the user picks. install asks for
 * confirmation and lets the user choose the installation, which is an .app bundle file on macOS.
 * It then extracts the bundled plugin archive into a plugin folder under dropins or plugins and
 * writes a properties file naming the launcher in that same folder. Finally it deletes Eclipse's
 * cached contribution files under the runtime configuration. The chosen path is kept in
 * installTarget, which the base class fills before install runs, and every step resolves it again
 * through resolveInstallDir.
 */
package com.zendeno.frontend.integration;

import com.install4j.api.Util;
import com.zendeno.attach.AgentJar;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ContentElement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.JOptionPane;
import java.io.File;
import java.io.IOException;

public class EclipseInstaller extends IntegrationInstaller {
    public static final int ECLIPSE_PRODUCT_CODE = 1;
    private static final String pluginId = "com.zendeno.integrations.eclipse";

    private static final String pluginArchiveName = "eclipse42-zendeno.zip";
    private static final String runtimeConfigPath = "configuration/org.eclipse.core.runtime";
    private static final String contributionsPrefix = ".contributions.";
    private static final String contributorsPrefix = ".contributors.";

    private String archiveName;

    /**
     * Only ECLIPSE_PRODUCT_CODE is accepted and any other code throws, so archiveName is always
     * set on a constructed instance.
     */
    public EclipseInstaller(int productCode) {
        super(productCode);

        switch (productCode) {
        case ECLIPSE_PRODUCT_CODE:
            archiveName = pluginArchiveName;
            break;
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getInstallDirLabel() {
        return "installation directory";
    }

    @Override
    protected File getDefaultDirectory() {
        // No default is offered; this null is what the chooser receives as its current directory
        // when there is no usable earlier selection.
        return null;
    }

    @Override
    protected boolean checkDirectory(File dir, boolean silent) {
        // The directory is accepted if, after unwrapping, it contains a plugins or a dropins
        // folder; the base existence check is then applied to the unwrapped directory. On macOS
        // both folders are looked for under Contents/Eclipse of the bundle, and with silent set a
        // failure shows no dialog.
        File installDir = resolveInstallDir(dir);
        File checkDir = isAppBundle() ? new File(installDir, "Contents/Eclipse/plugins") : new File(installDir, "plugins");
        if (checkDir.exists() && checkDir.isDirectory()) {
            return super.checkDirectory(installDir, silent);
        }
        checkDir = isAppBundle() ? new File(installDir, "Contents/Eclipse/dropins") : new File(installDir, "dropins");
        if (checkDir.exists() && checkDir.isDirectory()) {
            return super.checkDirectory(installDir, silent);
        }
        if (!silent) {
            DialogUtil.showMessage(parent, integrationFailedMessage,
            FrontendMessages.getMessage("eclipse.directory.error.alert", installDir.getPath()),
                    JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    private File resolveInstallDir(File dir) {
        // If the chosen directory's only subdirectory is named eclipse, that subdirectory is used
        // instead. For example, /opt/tools with /opt/tools/eclipse as its sole subfolder yields
        // /opt/tools/eclipse, but a second subfolder keeps /opt/tools. App bundles are never
        // unwrapped.
        if (!isAppBundle() && dir.isDirectory()) {
            File[] subDirs = dir.listFiles(File::isDirectory);
            if (subDirs != null && subDirs.length == 1 && subDirs[0].getName().equals("eclipse")) {
                dir = new File(dir, "eclipse");
            }
        }
        return dir;
    }

    private File getInstallDir() {
        // The stored value is the directory exactly as chosen, because selectInstallation saves it
        // unresolved, so it has to be resolved again on each use.
        return resolveInstallDir(new File(installTarget.getValue()));
    }

    @Override
    public void install() {
        // Cancelling either dialog, or picking a rejected directory, ends the install before
        // anything is written.
        if (!confirmProceed())
            return;

        if (!selectInstallation())
            return;

        installPlugin();
    }

    @Override
    protected boolean isAppBundle() {
        // On macOS the user picks the .app bundle as a file instead of choosing a directory.
        return Util.isMacOS();
    }

    @Override
    protected String getDisplayName() {
        switch (productCode) {
        case ECLIPSE_PRODUCT_CODE:
            return "Eclipse";
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getProductName() {
        return "Eclipse";
    }

    @Override
    protected ContentElement getInstallation() {
        return ConfigManager.getInstance().getIntegrationSettings().getEclipseDirectory();
    }

    private void installPlugin() {
        try {

            // Both steps report their own failures and return false; only an IOException from
            // extracting the archive reaches the catch below.
            if (!copyPluginFiles())
                return;
            if (!writeConfig())
                return;
        } catch (IOException ex) {
            DialogUtil.showMessage(parent, integrationFailedMessage,
                    FrontendMessages.getMessage("ide.integration.io.error.alert", getDisplayName(), ex.getMessage()),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // This is reached only when extraction and config writing both succeeded, so a failed
        // install leaves the runtime configuration files untouched.
        removeContributionFiles();

        String path = FrontendMessages.getMessage("eclipse.activation.menu.path");
        String message = FrontendMessages.buildText("eclipse.success.message",
                "The plugin installation was completed successfully.\nYou might need to enable the \"Profile\" actions in {0,comment:product name} under\n\n{1,comment: directory name}")
                .format(getDisplayName(), path);
        // The advice to start with -clean is added only outside macOS.
        if (!isAppBundle()) {
            message += "\n\n" + FrontendMessages.getText("eclipse.clean.notice",
                    "It is advisable to start eclipse with the \"-clean\" command line parameter\nthe first time in order to force eclipse to detect new plugins.");
        }
        DialogUtil.showMessage(parent, integrationSucceededMessage, message, JOptionPane.INFORMATION_MESSAGE);
    }

    private File getDropinsDir(File installDir) {
        // On macOS the dropins folder inside the bundle is used even when it does not exist yet.
        // Elsewhere dropins is preferred if it exists, and plugins is used otherwise.
        if (isAppBundle())
            return new File(installDir, "Contents/Eclipse/dropins");

        File dropinsDir = new File(installDir, "dropins");
        if (dropinsDir.exists())
            return dropinsDir;
        return new File(installDir, "plugins");
    }

    private boolean copyPluginFiles() throws IOException {
        File installDir = getInstallDir();
        File pluginDir = new File(getDropinsDir(installDir), pluginId);

        File zipFile = new File(AgentJar.getDistDir(), archiveName);

        // ensureDirectory shows its own error dialog, so a false result here just stops the
        // install.
        if (!ensureDirectory(pluginDir))
            return false;

        // Existing files are overwritten, so a reinstall replaces an earlier copy of the plugin in
        // place.
        extractZip(zipFile, pluginDir);

        return true;
    }

    private boolean writeConfig() {
        File installDir = getInstallDir();
        // The result is the same folder the archive was extracted into, because both steps call
        // getDropinsDir on the same installation directory.
        File configDir = new File(getDropinsDir(installDir), pluginId);
        return writeProperties(configDir);
    }

    private void removeContributionFiles() {
        File configurationDir = new File(getInstallDir(), runtimeConfigPath);
        // listFiles returns null when the configuration directory is missing or unreadable, and in
        // that case nothing is deleted.
        File[] files = configurationDir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String filename = file.getName();
            boolean shouldDelete = (file.isFile() && (filename.startsWith(contributionsPrefix) || filename.startsWith(contributorsPrefix)));
            if (shouldDelete) {
                file.delete();
            }
        }
    }

}
