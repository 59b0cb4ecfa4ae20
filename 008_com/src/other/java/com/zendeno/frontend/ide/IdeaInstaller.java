/*
 * Installs the IntelliJ IDEA plugin as a single version-specific jar copied into the IDE's plugins
 * folder. After the base install and the not-running and install-directory confirmations,
 * installPlugin deletes files left by earlier plugin versions from three locations. It then copies
 * the jar and writes properties into plugins, and it shows the success message only when both
 * steps succeed. A flag lets the directory chooser accept plain files as well.
 */
package com.zendeno.frontend.ide;

import com.base.util.lang.Flags;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.settings.IdeIntegration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.File;
import java.io.IOException;

/**
 * Installer for the IntelliJ IDEA integration.
 */
public class IdeaInstaller extends IdeInstaller {

    public static final int PRODUCT_IDEA6 = 1;
    public static final int PRODUCT_IDEA7 = 2;
    public static final int PRODUCT_IDEA8 = 3;
    public static final int PRODUCT_IDEA9 = 4;
    public static final int PRODUCT_IDEA10 = 5;
    public static final int PRODUCT_IDEA11 = 6;

    private static final String IDEA6_JAR = "idea6-zendeno.jar";
    private static final String IDEA7_JAR = "idea7-zendeno.jar";
    private static final String IDEA8_JAR = "idea8-zendeno.jar";
    private static final String IDEA9_JAR = "idea9-zendeno.jar";
    private static final String IDEA10_JAR = "idea10-zendeno.jar";
    private static final String IDEA11_JAR = "idea11-zendeno.jar";

    /**
     * Jar name in the integrations directory, set once by the constructor. The copied file keeps
     * this name inside plugins.
     */
    private String jarName;

    public IdeaInstaller(int productCode) {
        super(productCode);
        switch (productCode) {
        case PRODUCT_IDEA6:
            jarName = IDEA6_JAR;
            break;
        case PRODUCT_IDEA7:
            jarName = IDEA7_JAR;
            break;
        case PRODUCT_IDEA8:
            jarName = IDEA8_JAR;
            break;
        case PRODUCT_IDEA9:
            jarName = IDEA9_JAR;
            break;
        case PRODUCT_IDEA10:
            jarName = IDEA10_JAR;
            break;
        case PRODUCT_IDEA11:
            jarName = IDEA11_JAR;
            break;
        default:
            throw new RuntimeException("invalid product code");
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

        installPlugin();
    }

    @Override
    protected String getProductName() {
        switch (productCode) {
        case PRODUCT_IDEA6:
            return "IntelliJ IDEA 6";
        case PRODUCT_IDEA7:
            return "IntelliJ IDEA 7";
        case PRODUCT_IDEA8:
            return "IntelliJ IDEA 8";
        case PRODUCT_IDEA9:
            return "IntelliJ IDEA 9";
        case PRODUCT_IDEA10:
            return "IntelliJ IDEA 10";
        case PRODUCT_IDEA11:
            return "IntelliJ IDEA 11";
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected int getFileSelectionMode() {
        if (Flags.selectFilesAndDirectories()) {
            return JFileChooser.FILES_AND_DIRECTORIES;
        } else {
            return JFileChooser.DIRECTORIES_ONLY;
        }
    }

    @Override
    protected String getIdeName() {
        return "IntelliJ IDEA";
    }

    @Override
    protected IdeIntegration getSettingsRoot() {
        return ConfigManager.getInstance().getGlobalSettings().getIdeaConfig();
    }

    private void installPlugin() {
        // removeOldFiles deletes every known jar name, including this version's, so it must run
        // before copyJar. If the order were reversed, the newly copied jar would be deleted.
        removeOldFiles();

        // Success is shown only when both steps return true. copyJar shows its own error dialog on
        // failure.
        if (copyJar()) {
            if (isJarInstalled()) {
                GuiHelper.showMessage(parentComponent, "The plugin installation was completed successfully.",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private void removeOldFiles() {
        File installDir = new File(getInstallDir(), "plugins");
        File configDir = new File(getInstallDir(), "config/plugins");
        // The per-user location is under user.home in a version-named folder. For example, IDEA 9
        // gives user.home/.IntelliJIdea90/config/plugins.
        File userConfigDir = new File(System.getProperty("user.home"), configDirName() + "/config/plugins");

        deleteOldFiles(installDir);
        deleteOldFiles(configDir);
        deleteOldFiles(userConfigDir);
    }

    /**
     * Versions 6 to 9 map to a name with a trailing 0 (60 to 90), while versions 10 and 11 use the
     * bare number.
     */
    private String configDirName() {
        switch (productCode) {
        case PRODUCT_IDEA6:
            return ".IntelliJIdea60";
        case PRODUCT_IDEA7:
            return ".IntelliJIdea70";
        case PRODUCT_IDEA8:
            return ".IntelliJIdea80";
        case PRODUCT_IDEA9:
            return ".IntelliJIdea90";
        case PRODUCT_IDEA10:
            return ".IntelliJIdea10";
        case PRODUCT_IDEA11:
            return ".IntelliJIdea11";
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Each fixed name is deleted whether or not it exists. File.delete returns false for a missing
     * file, and that result is ignored.
     */
    private void deleteOldFiles(File dir) {
        new File(dir, "zendeno.properties").delete();
        new File(dir, "idea-zendeno.jar").delete();
        new File(dir, "idea3-zendeno.jar").delete();
        new File(dir, "idea4-zendeno.jar").delete();
        new File(dir, "idea5-zendeno.jar").delete();
        new File(dir, "idea6-zendeno.jar").delete();
        new File(dir, "idea7-zendeno.jar").delete();
        new File(dir, "idea8-zendeno.jar").delete();
        new File(dir, "idea9-zendeno.jar").delete();
        new File(dir, "idea10-zendeno.jar").delete();
        new File(dir, "idea11-zendeno.jar").delete();

        // dir.list returns null when the directory is missing or cannot be read, so such locations
        // are skipped.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                // Any entry starting with "ZendeNo_" is removed, whatever follows the prefix.
                if (name.startsWith("ZendeNo_")) {
                    new File(dir, name).delete();
                }
            }
        }
    }

    private boolean copyJar() {
        File installDir = new File(getInstallDir());

        File pluginsDir = new File(installDir, "plugins");
        // A missing plugins directory is reported as an error and is not created.
        if (!pluginsDir.isDirectory()) {
            GuiHelper.showMessage(parentComponent, "The directory " + pluginsDir.getPath() + " does not contain "
                    + "a plugins subdirectory.", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        File archive = new File(FrontendApplication.getInstance().getIntegrationsDir(), jarName);
        // The jar keeps its source name inside plugins. For IDEA 11 that is
        // plugins/idea11-zendeno.jar.
        File target = new File(pluginsDir, jarName);
        try {
            copyFile(archive, target);
            return true;
        } catch (IOException ex) {
            // The stack trace goes to standard error as well as the dialog being shown.
            ex.printStackTrace();
            GuiHelper.showMessage(parentComponent, "Cannot copy file\n" + archive + "\nto " + target,
                    JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Properties are written directly into plugins, beside the copied jar.
     */
    private boolean isJarInstalled() {
        File installDir = new File(getInstallDir());

        File pluginsDir = new File(installDir, "plugins");
        return writeProperties(pluginsDir);
    }
}
