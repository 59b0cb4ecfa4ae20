/*
 * Installs the JDeveloper extension for either of two product codes, which differ only in display
 * name and archive. install asks for confirmation and lets the user pick the installation
 * directory. installExtension then looks for jdev/extensions inside it, deletes earlier extension
 * entries, extracts the product's archive there and writes the properties file naming the launcher
 * beside it. Each step shows its own error and stops the install when it fails.
 */
package com.zendeno.frontend.integration;

import com.zendeno.attach.AgentJar;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ContentElement;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import javax.swing.JOptionPane;
import java.io.File;
import java.io.IOException;

public class JDeveloperInstaller extends IntegrationInstaller {
    public static final int JDEVELOPER_10G = 1;
    public static final int JDEVELOPER_11G = 2;

    private static final String jdev10ZipName = "jdeveloper1013-zendeno.zip";
    private static final String jdev11ZipName = "jdeveloper11g-zendeno.zip";

    private String archiveName;

    /**
     * Unknown codes throw here, so on an instance built by this constructor the default branches
     * of the later switches are reached only if productCode is reassigned.
     */
    public JDeveloperInstaller(int productCode) {
        super(productCode);
        
        switch (productCode) {
        case JDEVELOPER_10G:
            archiveName = jdev10ZipName;
            break;
        case JDEVELOPER_11G:
            archiveName = jdev11ZipName;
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
        // No default is offered; this null is what the chooser receives when the stored directory
        // is empty or no longer passes the check.
        return null;
    }

    @Override
    public void install() {
        if (!confirmProceed())
            return;

        if (!selectInstallation())
            return;

        // This runs only after confirmation and an accepted directory, so installTarget already
        // holds the chosen path.
        installExtension();
    }

    @Override
    protected String getDisplayName() {
        switch (productCode) {
            case JDEVELOPER_10G:
                return "Oracle JDeveloper 10g";
            case JDEVELOPER_11G:
                return "Oracle JDeveloper 11g";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }

    }

    @Override
    protected String getProductName() {
        return "Oracle JDeveloper";
    }

    @Override
    protected ContentElement getInstallation() {
        return ConfigManager.getInstance().getIntegrationSettings().getJDeveloperDirectory();
    }

    private void installExtension() {
        File extensionsDir = findExtensionsDir();
        // findExtensionsDir has already shown the error, so a null result just ends the install.
        if (extensionsDir == null)
            return;

        switch (productCode) {
        case JDEVELOPER_10G:
        case JDEVELOPER_11G: {
            // The properties file is written only after a successful extraction, and the success
            // message appears only after both steps succeed.
            if (!extractArchive(extensionsDir))
                return;
            if (!writeProperties(extensionsDir))
                return;

            DialogUtil.showMessage(parent, integrationSucceededMessage, FrontendMessages.getMessage("jdeveloper.success.message"), JOptionPane.INFORMATION_MESSAGE);
            break;
        }
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private boolean extractArchive(File extensionsDir) {
        if (extensionsDir == null)
            return false;

        // Before extracting, every entry in extensions whose name starts with the extension prefix
        // is deleted, which clears out a previous install of either version.
        File[] filesToDelete = extensionsDir.listFiles((d, n) -> n.startsWith("com.zendeno.integrations.jdeveloper"));
        if (filesToDelete != null) for (File toDelete : filesToDelete) toDelete.delete();
        
        // The archive is read from the distribution directory and was chosen from the product code
        // in the constructor.
        File jaFile = new File(AgentJar.getDistDir(), archiveName);
        try {
            // Entries overwrite existing files and are recorded, so uninstall tracking covers
            // every extracted file.
            extractZip(jaFile, extensionsDir);
        } catch (IOException e) {
            e.printStackTrace();
            // The message names both the archive and the target directory, and false stops the
            // install before the properties file is written.
            DialogUtil.showMessage(parent, integrationFailedMessage,
                    FrontendMessages.buildText("jdeveloper.extraction.error.message", "Cannot extract file\n{0}\nto {1}").format(jaFile, extensionsDir),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private File findExtensionsDir() {
        // Paths are taken relative to the stored directory; for example, /opt/jdev gives
        // /opt/jdev/jdev/extensions. If that folder is missing, an error naming both is shown and
        // null is returned.
        File installDir = new File(installTarget.getValue());

        switch (productCode) {
            case JDEVELOPER_10G:
            case JDEVELOPER_11G: {
                String path = "jdev/extensions";
                File extensionsDir = new File(installDir, path);
                if (!extensionsDir.isDirectory()) {
                    DialogUtil.showMessage(parent, integrationFailedMessage,
                            FrontendMessages.buildText("jdeveloper.directory.error.message", "The directory {0} does not contain a {1} subdirectory.").format(extensionsDir.getPath(), path),
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                return extensionsDir;
            }
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }
}
