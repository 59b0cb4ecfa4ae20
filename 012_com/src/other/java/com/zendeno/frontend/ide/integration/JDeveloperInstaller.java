/*
 * Installs the application's addin into one IDE variant, code 2; the constructor throws for any
 * other code. install() confirms the IDE is closed and the install dir is settled. It then deletes
 * earlier addin files from the extensions subdirectory, unzips the bundled archive there and
 * writes the properties file into the same directory. Success is reported only when both the
 * extraction and the properties file succeed.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ide.AppServices;
import com.zendeno.frontend.settings2.JvmRegistry;
import com.zendeno.frontend.settings2.PluginSource;

import java.awt.Component;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.JOptionPane;

public class JDeveloperInstaller extends IdeIntegration
{

    public static final int PRODUCT_JDEVELOPER_10G = 2;
    private static final String ADDIN_ZIP_NAME = "jdeveloper1013-zendeno.zip";

    /**
     * Archive name fixed at construction from the product code.
     */
    private String addinZipName;

    public JDeveloperInstaller(int productCode)
    {
        super(productCode);
        switch (productCode)
        {
            case PRODUCT_JDEVELOPER_10G:
                addinZipName = ADDIN_ZIP_NAME;
                break;

            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    public void install(Component parent)
    {
        super.install(parent);
        if (!confirmProcessRunning()) return;
        if (!confirmSavedDirectories()) return;
        installAddin();
    }

    protected String getProductDisplayName()
    {
        switch (productCode)
        {
            case PRODUCT_JDEVELOPER_10G: return "Oracle JDeveloper 10g";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    protected String getProductFamily()
    {
        return "Oracle JDeveloper";
    }

    protected PluginSource createPaths()
    {
        JvmRegistry registry = AppServices.getInstance().getRegistry();
        if (productCode == PRODUCT_JDEVELOPER_10G)
        {
            return registry.getJDeveloperConfig();
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    private void installAddin()
    {
        switch (productCode)
        {
            case PRODUCT_JDEVELOPER_10G:
                if (!extractAddinFiles()) return;
                if (!writePropertiesFile(getAddinDirectory())) return;
                break;

            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }

        FrontendUtil.showMessage(parentComponent, "The addin installation was completed successfully.",
          JOptionPane.INFORMATION_MESSAGE);
    }

    private boolean extractAddinFiles()
    {
        File destDir = getAddinDirectory();
        if (destDir == null) return false;

        // Files whose names start with the addin package prefix are deleted first, so files left
        // by an earlier addin do not stay next to the new ones. listFiles returns null if the
        // directory cannot be read, which skips the deletion.
        File[] oldFiles = destDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("com.zendeno.integrations.jdeveloper");
            }
        });
        if (oldFiles != null)
        {
            for (File file : oldFiles) {
                file.delete();
            }
        }

        File srcFile = new File(FrontendApplication.getInstance().getIntegrationsDir(), addinZipName);
        try
        {
            // Extraction overwrites existing entries; any IOException shows an error and fails the
            // step.
            extractZip(srcFile, destDir);
            return true;
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            FrontendUtil.showMessage(parentComponent, "Cannot extract file\n" +
              srcFile + "\nto " + destDir, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Resolves jdev/extensions under the install dir. Returns null after an error if it is not a
     * directory, and callers treat null as failure. It is called again for the properties file,
     * which repeats the check.
     */
    private File getAddinDirectory()
    {
        File homeFile = new File(installPaths.getInstallDir());

        String subPath;
        switch (productCode)
        {
            case PRODUCT_JDEVELOPER_10G:
                subPath = "jdev/extensions";
                break;

            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }

        File extensionsFile = new File(homeFile, subPath);
        if (!extensionsFile.isDirectory())
        {
            FrontendUtil.showMessage(parentComponent,
              "The directory " + extensionsFile.getPath() + " does not contain " +
              "a " + subPath + " subdirectory.", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return extensionsFile;
    }
}
