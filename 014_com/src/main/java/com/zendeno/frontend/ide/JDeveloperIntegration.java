/*
 * Installs the profiler add-in into either of two supported IDE releases by unpacking a bundled
 * zip into the installation's jdev/extensions directory. setParent drives the whole run: it
 * confirms the IDE is not running, lets the user select and register the installation directory,
 * then calls getPreferences. getPreferences resolves the extensions directory, removes earlier
 * add-in entries, extracts the archive and writes properties. A failing step ends the chain, and a
 * full run ends with an information dialog. The product code given at construction selects the
 * archive and the version name.
 */
package com.zendeno.frontend.ide;

import com.zendeno.attach.AttachPaths;
import com.zendeno.export.IdeIntegration;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class JDeveloperIntegration extends AbstractIdeIntegration {
    public static final int PRODUCT_10G = 1;
    public static final int PRODUCT_11G = 2;

    private static final String JDEV_10G_ARCHIVE = "jdeveloper1013-zendeno.zip";
    private static final String JDEV_11G_ARCHIVE = "jdeveloper11g-zendeno.zip";

    private String archiveName;

    /**
     * Rejects any code other than the two constants, with a RuntimeException naming it.
     */
    public JDeveloperIntegration(int productCode) {
        super(productCode);
        switch (productCode) {
            case PRODUCT_10G:
                archiveName = JDEV_10G_ARCHIVE;
                break;
            case PRODUCT_11G:
                archiveName = JDEV_11G_ARCHIVE;
                break;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getDirectoryLabel() {
        return "installation directory";
    }

    @Override
    protected File getDefaultDirectory() {
        return null;
    }

    @Override
    public void setParent(Component c) {
        super.setParent(c);
        // A false result from either call ends the install here, so getPreferences runs only after
        // both succeed.
        if (!confirmNotRunning()) return;
        if (!selectAndRegister()) return;
        getPreferences();
    }

    @Override
    protected String getVersionName() {
        switch (productCode) {
            case PRODUCT_10G:
                return "Oracle JDeveloper 10g";
            case PRODUCT_11G:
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
    protected IdeIntegration createSettings() {
        return ProfilerConfig.getInstance().getSettingsStore().getJdeveloperConfig();
    }

    private void getPreferences() {
        // Null means the extensions directory was missing and an error dialog was already shown.
        File extensionsDir = getExecutablePath();
        if (extensionsDir == null) {
            return;
        }
        switch (productCode) {
            case PRODUCT_10G:
            case PRODUCT_11G:
                // Properties are written only after a successful extraction, and the success
                // dialog appears only after both steps succeed.
                if (!extractAddin(extensionsDir)) return;
                if (!writeProperties(extensionsDir)) return;

                DialogUtil.showMessage(parentComponent, "IDE integration succeeded",
                        "The addin installation was completed successfully.", JOptionPane.INFORMATION_MESSAGE);
                break;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Returns true only when the archive extracted without IOException. On failure the stack trace
     * is printed and an error dialog names both paths.
     */
    private boolean extractAddin(File extensionsDir) {
        if (extensionsDir == null) {
            return false;
        }

        // delete old extensions

        File[] oldExtensions = extensionsDir.listFiles((dir1, name) -> name.startsWith("com.zendeno.integrations.jdeveloper"));
        // listFiles returns null if the directory cannot be read; deletion is then skipped and
        // extraction still runs.
        if (oldExtensions != null) {
            for (File oldExtension : oldExtensions) {
                oldExtension.delete();
            }
        }

        // extract archive

        File archive = new File(AttachPaths.getIntegrationsDir(), archiveName);
        try {
            extractZip(archive, extensionsDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            DialogUtil.showMessage(parentComponent, "IDE integration failed",
                    "Cannot extract file\n" + archive + "\nto " + extensionsDir,
                    JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    private File getExecutablePath() {
        // Example: a target directory of /opt/ide yields /opt/ide/jdev/extensions, which must
        // already exist as a directory.
        File installationDir = new File(settings.getTargetDir());
        String condition;
        switch (productCode) {
            case PRODUCT_10G:
            case PRODUCT_11G:
                condition = "jdev/extensions";
                File dir = new File(installationDir, condition);
                if (!dir.isDirectory()) {
                    DialogUtil.showMessage(parentComponent, "IDE integration failed",
                            "The directory " + dir.getPath() + " does not contain " +
                                    "a " + condition + " subdirectory.",
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                return dir;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }
}
