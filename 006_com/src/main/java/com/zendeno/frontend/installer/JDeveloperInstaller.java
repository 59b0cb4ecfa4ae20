/*
 * Installs the addin for JDeveloper 10g or 11g by unpacking a version-specific zip into the
 * jdev/extensions folder under the chosen installation directory. attach runs the inherited
 * process check and directory choice first. getSystemPreferences then resolves the extensions
 * folder through getUserPreferences, deletes the older prefixed entries found by AddinFileFilter,
 * extracts the zip and writes properties. It stops at the first step that fails, and each failure
 * has already shown its own message.
 */
package com.zendeno.frontend.installer;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.IdeConfig;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.File;
import java.io.IOException;

public class JDeveloperInstaller extends IntegrationInstaller {
    /**
     * Only these two codes are valid; the constructor throws for any other code, so the switches
     * below see only these values.
     */
    public static final int JDEV_10G = 1;
    public static final int JDEV_11G = 2;

    private static final String JDEV_10G_ZIP = "jdeveloper1013-zendeno.zip";
    private static final String JDEV_11G_ZIP = "jdeveloper11g-zendeno.zip";

    private String addinZip;

    public JDeveloperInstaller(int productCode) {
        super(productCode);

        switch (productCode) {
            case JDEV_10G:
                addinZip = JDEV_10G_ZIP;
                break;
            case JDEV_11G:
                addinZip = JDEV_11G_ZIP;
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
        return null;
    }

    @Override
    public void attach(Component parent) {
        super.attach(parent);

        if (!confirmProcessClosed()) return;

        if (!chooseInstallDirectory()) return;

        getSystemPreferences();
    }

    @Override
    protected String getProductDisplayName() {
        switch (productCode) {
            case JDEV_10G:
                return "Oracle JDeveloper 10g";
            case JDEV_11G:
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
    protected IdeConfig getSettings() {
        return ConfigStore.getInstance().getOptionsStore().getJdeveloperConfig();
    }

    /**
     * A null folder means getUserPreferences has already shown why the extensions folder is
     * missing, so nothing else is reported here.
     */
    private void getSystemPreferences() {
        File addinDir = getUserPreferences();
        if (addinDir == null) return;

        switch (productCode) {
            case JDEV_10G:
            case JDEV_11G:
                if (!extractAddin(addinDir)) return;
                if (!writeProperties(addinDir)) return;
                FrontendUtil.showMessage(parent, "The addin installation was completed successfully.",
                        JOptionPane.INFORMATION_MESSAGE);
                break;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private boolean extractAddin(File addinDir) {
        if (addinDir == null) return false;

        // Removes only the entries whose names carry the integration prefix, so other extensions
        // in the folder are left in place before the new zip is unpacked over it.
        File[] oldAddinFiles = addinDir.listFiles(new AddinFileFilter(this));
        if (oldAddinFiles != null) {
            for (File oldAddinFile : oldAddinFiles) {
                oldAddinFile.delete();
            }
        }

        // The zip for this version is taken from the application's integrations directory and
        // unpacked directly into the extensions folder.
        File addinFile = new File(FrontendApplication.getInstance().getIntegrationsDir(), addinZip);
        try {
            extractZip(addinFile, addinDir);
        } catch (IOException e1) {
            e1.printStackTrace();
            FrontendUtil.showMessage(parent, "Cannot extract file\n" + addinFile + "\nto " + addinDir,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    private File getUserPreferences() {
        // This local variable hides the dialog-owner field of the same name, which is why the
        // message below uses this.parent.
        File parent = new File(settings.getTargetDir());
        switch (productCode) {
            case JDEV_10G:
            case JDEV_11G:
                String suffix = "jdev/extensions";
                // The extensions folder must already exist, for example /opt/jdev/jdev/extensions
                // for a chosen directory /opt/jdev; otherwise null is returned after an error
                // message.
                File result = new File(parent, suffix);
                if (!result.isDirectory()) {
                    FrontendUtil.showMessage(this.parent, "The directory " + result.getPath() + " does not contain " +
                            "a " + suffix + " subdirectory.",
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                return result;
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }
}
