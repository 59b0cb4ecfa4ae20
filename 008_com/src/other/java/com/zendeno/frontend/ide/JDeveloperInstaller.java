/*
 * Installs the JDeveloper addin by extracting a version-specific zip into the IDE's
 * jdev/extensions directory. install runs the base install and the two confirmations, then calls
 * installAddin. installAddin deletes earlier addin entries, extracts the archive, writes
 * properties into the same directory and reports success. Each failing step shows an error dialog
 * and stops the sequence.
 */
package com.zendeno.frontend.ide;

import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.settings.IdeIntegration;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Installer for the JDeveloper integration.
 */
public class JDeveloperInstaller extends IdeInstaller {

    public static final int PRODUCT_JDEV10G = 1;
    public static final int PRODUCT_JDEV11G = 2;

    private static final String JDEV10G_ARCHIVE = "jdeveloper1013-zendeno.zip";
    private static final String JDEV11G_ARCHIVE = "jdeveloper11g-zendeno.zip";

    /**
     * Archive name selected per product code in the constructor.
     */
    private String archiveName;

    public JDeveloperInstaller(int productCode) {
        super(productCode);
        switch (productCode) {
        case PRODUCT_JDEV10G:
            archiveName = JDEV10G_ARCHIVE;
            break;
        case PRODUCT_JDEV11G:
            archiveName = JDEV11G_ARCHIVE;
            break;
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    public void install(Component parentComponent) {
        super.install(parentComponent);

        if (!confirmNotRunning()) {
            return;
        }

        if (!confirmInstallDirs()) {
            return;
        }

        installAddin();
    }

    @Override
    protected String getProductName() {
        switch (productCode) {
        case PRODUCT_JDEV10G:
            return "Oracle JDeveloper 10g";
        case PRODUCT_JDEV11G:
            return "Oracle JDeveloper 11g";
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getIdeName() {
        return "Oracle JDeveloper";
    }

    @Override
    protected IdeIntegration getSettingsRoot() {
        return ConfigManager.getInstance().getGlobalSettings().getJdeveloperConfig();
    }

    private void installAddin() {
        // Both known codes share one path, and the default branch throws for any other code.
        switch(productCode) {
        case PRODUCT_JDEV10G:
        case PRODUCT_JDEV11G:
            if (!extractAddin()) {
                return;
            }
            // Properties go into the extensions directory, which findExtensionsDir locates again.
            if (!writeProperties(findExtensionsDir())) {
                return;
            }
            GuiHelper.showMessage(parentComponent, "The addin installation was completed successfully.",
                    JOptionPane.INFORMATION_MESSAGE);
            break;
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private boolean extractAddin() {
        File extensionsDir = findExtensionsDir();
        // A null result means findExtensionsDir has already shown its error dialog.
        if (extensionsDir == null) {
            return false;
        }

        // Every entry whose name begins with the addin id is deleted before extraction, and the
        // results of delete are ignored.
        File[] existing = extensionsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("com.zendeno.integrations.jdeveloper");
            }
        });
        // listFiles returns null on an I/O error, so the loop is guarded.
        if (existing != null) {
            for (File old : existing) {
                old.delete();
            }
        }

        File archive = new File(FrontendApplication.getInstance().getIntegrationsDir(), archiveName);

        // An IOException during extraction prints its stack trace, shows a dialog and leads to a
        // false return.
        try {
            extractZip(archive, extensionsDir);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            GuiHelper.showMessage(parentComponent, "Cannot extract file\n" + archive + "\nto " + extensionsDir,
                    JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    private File findExtensionsDir() {
        File installDir = new File(getInstallDir());

        switch (productCode) {
        case PRODUCT_JDEV10G:
        case PRODUCT_JDEV11G:
            String subdir = "jdev/extensions";
            File extensionsDir = new File(installDir, subdir);
            // The extensions directory must already exist. It is not created, and a missing one
            // yields null after the error dialog.
            if (!extensionsDir.isDirectory()) {
                GuiHelper.showMessage(parentComponent, "The directory " + extensionsDir.getPath()
                        + " does not contain " + "a " + subdir + " subdirectory.", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            return extensionsDir;
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }
}
