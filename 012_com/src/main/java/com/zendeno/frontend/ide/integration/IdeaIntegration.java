/*
 * Installs the plugin jar for one of four IntelliJ IDEA product codes into an IDE home directory
 * handled by the IdeIntegration base class. The constructor fixes the jar name from the code and
 * rejects any other code. The switch methods map the same code to a display name, plugin source,
 * install mode and per-user config directory. install runs the base-class step and stops if
 * checkPreconditions or confirmInstall returns false. It then removes stale files from three
 * plugin directories, copies the jar into the home's plugins directory and reports success.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.ide.model.JvmRegistry;
import com.zendeno.frontend.ide.model.PluginSource;
import com.zendeno.frontend.ide.AppServices;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class IdeaIntegration extends IdeIntegration {
    public static final int IDEA3 = 1;
    public static final int IDEA4 = 2;
    public static final int IDEA5 = 3;
    public static final int IDEA6 = 4;

    private static final String IDEA3_JAR = "idea3-zendeno.jar";
    private static final String IDEA4_JAR = "idea4-zendeno.jar";
    private static final String IDEA5_JAR = "idea5-zendeno.jar";
    private static final String IDEA6_JAR = "idea6-zendeno.jar";

    private String jarName;

    /**
     * Any code other than IDEA3 to IDEA6 (1 to 4) throws here, so jarName is always set on a
     * constructed object.
     */
    public IdeaIntegration(int productCode) {
        super(productCode);
        switch (productCode) {
        case IDEA3:
            jarName = IDEA3_JAR;
            break;
        case IDEA4:
            jarName = IDEA4_JAR;
            break;
        case IDEA5:
            jarName = IDEA5_JAR;
            break;
        case IDEA6:
            jarName = IDEA6_JAR;
            break;
        default:
            throw new RuntimeException("invalid product code");
        }
    }

    public void install(Component parent) {
        super.install(parent);

        if (!checkPreconditions())
            return;

        if (!confirmInstall())
            return;

        installPlugin();
    }

    protected String productName() {
        switch (productCode) {
        case IDEA3:
            return "IntelliJ IDEA 3";
        case IDEA4:
            return "IntelliJ IDEA 4";
        case IDEA5:
            return "IntelliJ IDEA 5";
        case IDEA6:
            return "IntelliJ IDEA 6";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Returns 2 only when the Aqua look and feel is active and the product is IDEA 4, 5 or 6; IDEA
     * 3 and every other look and feel get 1.
     */
    protected int getInstallMode() {
        if (PlatformInfo.isAquaLookAndFeel()) {
            switch (productCode) {
            case IDEA4:
            case IDEA5:
            case IDEA6:
                return 2;
            }
        }

        return 1;
    }

    protected String getIdeName() {
        return "IntelliJ IDEA";
    }

    protected PluginSource getPluginSource() {
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        switch (productCode) {
        case IDEA3:
            return jvmRegistry.getIdea3Source();
        case IDEA4:
            return jvmRegistry.getIdea4Source();
        case IDEA5:
            return jvmRegistry.getIdea5Source();
        case IDEA6:
            return jvmRegistry.getIdea6Source();
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * Clearing must come before the copy, because clearStaleFiles deletes idea3-, idea4- and
     * idea5-zendeno.jar by name and would remove a freshly copied jar for IDEA 3 to 5. The success
     * message needs both a successful copy and a true result from hasPluginsDir; copy failures
     * show their own message.
     */
    private void installPlugin() {
        clearOldInstallFiles();

        if (copyPluginJar() && hasPluginsDir()) {
            FrontendUtil.showMessage(parentComponent, "The plugin installation was completed successfully.", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Sweeps three locations: plugins and config/plugins under the IDE home, and config/plugins
     * under the per-user config directory. For example, with user.home /home/u and IDEA5 the last
     * one is /home/u/.IntelliJIdea50/config/plugins.
     */
    private void clearOldInstallFiles() {
        File pluginsPath = new File(IdeEnvironment.getHomeDir(), "plugins");
        File systemConfigPath = new File(IdeEnvironment.getHomeDir(), "config/plugins");
        File userConfigPath = new File(System.getProperty("user.home"), getConfigDirName()
                + "/config/plugins");

        clearStaleFiles(pluginsPath);
        clearStaleFiles(systemConfigPath);
        clearStaleFiles(userConfigPath);
    }

    /**
     * IDEA 3 and 4 share .IntelliJIdea, so their user config paths are the same.
     */
    private String getConfigDirName() {
        switch (productCode) {
        case IDEA3:
        case IDEA4:
            return ".IntelliJIdea";
        case IDEA5:
            return ".IntelliJIdea50";
        case IDEA6:
            return ".IntelliJIdea60";
        default:
            throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    /**
     * File.delete just returns false for a file that is absent, so the fixed-name deletions need
     * no existence check.
     */
    private void clearStaleFiles(File dir) {
        new File(dir, "zendeno.properties").delete();
        new File(dir, "idea-zendeno.jar").delete();

        new File(dir, "idea3-zendeno.jar").delete();
        new File(dir, "idea4-zendeno.jar").delete();
        new File(dir, "idea5-zendeno.jar").delete();

        // list returns null when dir is not a directory or cannot be read, which ends the sweep
        // after the fixed-name deletions.
        String[] files = dir.list();
        if (files == null)
            return;
        for (String file : files) {
            // Any entry starting with "ZendeNo_" is deleted, whatever its type or extension.
            if (file.startsWith("ZendeNo_"))
                new File(dir, file).delete();
        }
    }

    /**
     * Shows an error and returns false when the home has no plugins subdirectory. Otherwise it
     * copies jarName from the application's integrations directory into that subdirectory under
     * the same name. An IOException becomes a printed stack trace, a message naming both paths,
     * and false.
     */
    private boolean copyPluginJar() {
        File homeDir = new File(IdeEnvironment.getHomeDir());
        File pluginsDir = new File(homeDir, "plugins");
        if (!pluginsDir.isDirectory()) {
            FrontendUtil.showMessage(parentComponent, "The directory " + pluginsDir.getPath() + " does not contain "
                    + "a plugins subdirectory.", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        File jar = new File(FrontendApplication.getInstance().getIntegrationsDir(), jarName);
        File dest = new File(pluginsDir, jarName);
        try {
            copyFile(jar, dest);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            FrontendUtil.showMessage(parentComponent, "Cannot copy file\n" + jar + "\nto " + dest, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean hasPluginsDir() {
        File homeDir = new File(IdeEnvironment.getHomeDir());
        return isPresent(new File(homeDir, "plugins"));
    }

}
