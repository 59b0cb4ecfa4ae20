/*
 * Installs the JDeveloper integration for two product codes, each with its own archive and display
 * name. install() asks the user to close the IDE and has the user choose the installation
 * directory, then installIntoExtensions locates jdev/extensions under it. There it deletes earlier
 * entries whose names start with the integration prefix, extracts the archive and writes the
 * properties file into the same directory. Each failure shows a dialog and ends the run.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.IdeIntegration;

import javax.swing.JOptionPane;
import java.io.File;
import java.io.IOException;

public class JDeveloperIntegration extends IdeIntegrationInstaller {
    /**
     * These two codes select the archive in the constructor and the text in productDisplayName;
     * any other code throws in the constructor.
     */
    public final static int JDEV_10G_CODE = 1;
    public final static int JDEV_11G_CODE = 2;

    private static final String ARCHIVE_10G_NAME = "jdeveloper1013-zendeno.zip";
    private static final String ARCHIVE_11G_NAME = "jdeveloper11g-zendeno.zip";

    private String archiveName;

    public JDeveloperIntegration(int productCode) {
        super(productCode);
        switch (productCode) {
            case JDEV_10G_CODE: archiveName = ARCHIVE_10G_NAME; break;
            case JDEV_11G_CODE: archiveName = ARCHIVE_11G_NAME; break;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getInstallLocationLabel() {
        return "installation directory";
    }

    @Override
    protected File getDefaultDirectory() {
        // No default location, so without a remembered path the chooser is given null as its
        // current directory.
        return null;
    }

    @Override
    public void install() {
        // Close confirmation and directory choice must both succeed before any file in the IDE is
        // touched.
        if (!confirmClose()) {
            return;
        }
        if (!chooseInstallDirectory()) {
            return;
        }
        installIntoExtensions();
    }

    @Override
    protected String productDisplayName() {
        switch (productCode) {
            case JDEV_10G_CODE: return "Oracle JDeveloper 10g";
            case JDEV_11G_CODE: return "Oracle JDeveloper 11g";
            default: throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String productName() {
        return "Oracle JDeveloper";
    }

    @Override
    protected IdeIntegration createSettings() {
        return ConfigManager.getInstance().getGlobalSettings().getJdeveloperConfig();
    }

    /**
     * A null result from findExtensionsDir means its dialog has already been shown. Both codes
     * then run the same steps: archive, properties, success message.
     */
    private void installIntoExtensions() {
        File extensionsDir = findExtensionsDir();
        if (extensionsDir == null) {
            return;
        }

        switch (productCode) {
            case JDEV_10G_CODE:
            case JDEV_11G_CODE:
                if (!installArchive(extensionsDir)) {
                    return;
                }
                if (!writeProperties(extensionsDir)) {
                    return;
                }
                DialogUtil.showMessage(parentComponent, SUCCEEDED_TITLE, FrontendMessages.getMessage("jdeveloper.success.message"),
                        JOptionPane.INFORMATION_MESSAGE);
                break;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Deletes every entry in the extensions directory whose name begins with the integration
     * prefix, so files left by either version are removed before extraction; the results of delete
     * are not checked.
     */
    private boolean installArchive(File extensionsDir) {
        if (extensionsDir == null) {
            return false;
        }

        File[] files = extensionsDir.listFiles(
                (f, name) -> name.startsWith("com.zendeno.integrations.jdeveloper")
        );
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        File classesZipFile = new File(ProfilerPaths.getIntegrationsDir(), archiveName);
        try {
            // Any IOException from extraction is printed and reported in a dialog that names both
            // the archive and the target directory, and the method returns false.
            extractZip(classesZipFile, extensionsDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parentComponent, FAILED_TITLE,
                FrontendMessages.buildText("jdeveloper.extraction.error.message", "Cannot extract file\n{0}\nto {1}").format(classesZipFile, extensionsDir),
                JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Builds the path from the stored target directory: for example, /opt/jdev gives
     * /opt/jdev/jdev/extensions. It returns null after an error dialog when that path is not a
     * directory.
     */
    private File findExtensionsDir() {
        String installDirName = settings.getTargetDir();
        File targetDir = new File(installDirName);
        switch (productCode) {
            case JDEV_10G_CODE:
            case JDEV_11G_CODE:
                String extensionsSubDir = "jdev/extensions";
                File extensionsDir = new File(targetDir, extensionsSubDir);
                if (!extensionsDir.isDirectory()) {
                    DialogUtil.showMessage(parentComponent, FAILED_TITLE,
                        FrontendMessages.buildText("jdeveloper.directory.error.message",
                            "The directory {0} does not contain a {1} subdirectory.").format(extensionsDir.getPath(),
                                                                                             extensionsSubDir),
                        JOptionPane.ERROR_MESSAGE);
                    return null;
                }

                return extensionsDir;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }
}
