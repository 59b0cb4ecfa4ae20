/*
 * Installs the IntelliJ IDEA plugin jar for one of eight IDEA versions into the plugins folder of
 * the chosen config directory. The constructor maps the product code to a jar name. attach then
 * drives the flow: after the inherited process check and directory choice succeed,
 * getSystemPreferences clears earlier plugin files through getUserPreferences and collectJars,
 * copies the jar, writes properties and reports success. Each step stops the flow on failure,
 * after its own message box. The inherited settings field supplies the target and install
 * directories.
 */
package com.zendeno.frontend.installer;

import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.IdeConfig;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntelliJInstaller extends IntegrationInstaller {
    /**
     * Product codes 1 to 8, one per IDEA major version; the constructor and every switch below
     * reject any other value with a RuntimeException.
     */
    public static final int IDEA6 = 1;
    public static final int IDEA7 = 2;
    public static final int IDEA8 = 3;
    public static final int IDEA9 = 4;
    public static final int IDEA10 = 5;
    public static final int IDEA11 = 6;
    public static final int IDEA12 = 7;
    public static final int IDEA13 = 8;

    private static final String IDEA6_JAR = "idea6-zendeno.jar";
    private static final String IDEA7_JAR = "idea7-zendeno.jar";
    private static final String IDEA8_JAR = "idea8-zendeno.jar";
    private static final String IDEA9_JAR = "idea9-zendeno.jar";
    private static final String IDEA10_JAR = "idea10-zendeno.jar";
    private static final String IDEA11_JAR = "idea11-zendeno.jar";
    private static final String IDEA12_JAR = "idea12-zendeno.jar";
    private static final String IDEA13_JAR = "idea13-zendeno.jar";

    /**
     * Set once in the constructor; the same file name is used for the source in the integrations
     * directory and for the copy in the plugins directory.
     */
    private String pluginJar;

    public IntelliJInstaller(int productCode) {
        super(productCode);

        // Maps the code to its jar, for example IDEA10 (5) gives idea10-zendeno.jar; an unknown
        // code fails here at construction rather than later during installation.
        switch (productCode) {
            case IDEA6:
                pluginJar = IDEA6_JAR;
                break;
            case IDEA7:
                pluginJar = IDEA7_JAR;
                break;
            case IDEA8:
                pluginJar = IDEA8_JAR;
                break;
            case IDEA9:
                pluginJar = IDEA9_JAR;
                break;
            case IDEA10:
                pluginJar = IDEA10_JAR;
                break;
            case IDEA11:
                pluginJar = IDEA11_JAR;
                break;
            case IDEA12:
                pluginJar = IDEA12_JAR;
                break;
            case IDEA13:
                pluginJar = IDEA13_JAR;
                break;
            default:
                throw new RuntimeException("invalid product code");
        }
    }

    @Override
    protected String getInstallDirLabel() {
        return "config directory (.IntelliJ...)";
    }

    @Override
    protected File getDefaultDirectory() {
        // On macOS the version folder is looked for under ~/Library/Application Support; elsewhere
        // it sits directly in the user home.
        if (Util.isMacOS()) {
            return new File(System.getProperty("user.home"), "Library/Application Support");
        } else {
            return new File(System.getProperty("user.home"));
        }
    }

    @Override
    protected File getStoredDirectory() {
        // Proposed location for this version, for example ~/.IntelliJIdea12 on a non-Mac system
        // when the product code is IDEA12.
        return new File(getDefaultDirectory(), getConfigDirName());
    }

    @Override
    public void attach(Component parent) {
        super.attach(parent);

        // Each guard must return true for the next step to run, so a refused process check or a
        // cancelled directory choice ends the install without touching any files.
        if (!confirmProcessClosed()) return;

        if (!chooseInstallDirectory()) return;

        getSystemPreferences();
    }

    @Override
    protected String getProductDisplayName() {
        switch (productCode) {
            case IDEA6:
                return "IntelliJ IDEA 6";
            case IDEA7:
                return "IntelliJ IDEA 7";
            case IDEA8:
                return "IntelliJ IDEA 8";
            case IDEA9:
                return "IntelliJ IDEA 9";
            case IDEA10:
                return "IntelliJ IDEA 10";
            case IDEA11:
                return "IntelliJ IDEA 11";
            case IDEA12:
                return "IntelliJ IDEA 12";
            case IDEA13:
                return "IntelliJ IDEA 13";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    @Override
    protected String getProductName() {
        return "IntelliJ IDEA";
    }

    @Override
    protected IdeConfig getSettings() {
        return ConfigStore.getInstance().getOptionsStore().getIdeaConfig();
    }

    /**
     * Runs cleanup first, then requires an existing plugins directory, then copies the jar and
     * writes properties; the success message appears only when both of those return true.
     */
    private void getSystemPreferences() {
        getUserPreferences();
        File pluginsDir = getPluginsDir();
        // The plugins directory is never created here, so a wrong or unused config directory ends
        // the install with an error message.
        if (!pluginsDir.isDirectory()) {
            FrontendUtil.showMessage(parent, "The directory " + pluginsDir.getPath() + " does not exist",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!copyPluginJar(pluginsDir)) return;

        if (!writeProperties(pluginsDir)) return;

        FrontendUtil.showMessage(parent, "The plugin installation was completed successfully.",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Clears old plugin files from the target plugins directory and, when an install directory is
     * configured, from its plugins folder; the shared list collects whatever the inherited delete
     * helpers record and is then passed to reportUndeletedFiles.
     */
    private void getUserPreferences() {
        List recursiveCopies = new ArrayList();
        collectJars(getPluginsDir(), recursiveCopies);

        String installDir = settings.getInstallDir();
        if (installDir != null) collectJars(new File(installDir, "plugins"), recursiveCopies);

        reportUndeletedFiles(recursiveCopies);
    }

    /**
     * On macOS the chosen target directory is itself the plugins folder; elsewhere plugins sit
     * under config/plugins, for example ~/.IntelliJIdea13/config/plugins.
     */
    private File getPluginsDir() {
        String path = settings.getTargetDir();
        if (Util.isMacOS()) {
            return new File(path);
        } else {
            return new File(path, "config/plugins");
        }
    }

    /**
     * Versions 6 to 9 use the major version followed by 0 (".IntelliJIdea60"), while 10 and later
     * use the two-digit version itself (".IntelliJIdea10").
     */
    private String getConfigDirName() {
        switch (productCode) {
            case IDEA6:
                return ".IntelliJIdea60";
            case IDEA7:
                return ".IntelliJIdea70";
            case IDEA8:
                return ".IntelliJIdea80";
            case IDEA9:
                return ".IntelliJIdea90";
            case IDEA10:
                return ".IntelliJIdea10";
            case IDEA11:
                return ".IntelliJIdea11";
            case IDEA12:
                return ".IntelliJIdea12";
            case IDEA13:
                return ".IntelliJIdea13";
            default:
                throw new RuntimeException("Unknown product code: " + productCode);
        }
    }

    private List collectJars(File dir, List recursiveCopies) {
        // Removes the properties file and the earlier jar names from this one directory, adding to
        // the shared list through the inherited helper.
        deleteAllNamed(dir, Arrays.asList("zendeno.properties",
                "idea-zendeno.jar", "idea3-zendeno.jar", "idea4-zendeno.jar", "idea5-zendeno.jar",
                "idea6-zendeno.jar", "idea7-zendeno.jar", "idea8-zendeno.jar",
                "idea9-zendeno.jar", "idea10-zendeno.jar", "idea11-zendeno.jar", "idea12-zendeno.jar"
        ), recursiveCopies);

        // also remove entries whose names start with "ZendeNo_"
        String[] files = dir.list();
        // File.list returns null when dir does not exist or is not a directory, and in that case
        // the prefix scan is simply skipped.
        if (files != null) {
            for (String fileName : files) {
                if (fileName.startsWith("ZendeNo_")) {
                    deleteNamedOrRecord(dir, fileName, recursiveCopies);
                }
            }
        }

        // Returns the same list it was given; getUserPreferences does not use the return value.
        return recursiveCopies;
    }

    private boolean copyPluginJar(File pluginsDir) {
        File pluginJarFile = new File(FrontendApplication.getInstance().getIntegrationsDir(), pluginJar);
        File dest = new File(pluginsDir, pluginJar);
        try {
            copyFile(pluginJarFile, dest);
        } catch (IOException e1) {
            e1.printStackTrace();
            FrontendUtil.showMessage(parent, "Cannot copy file\n" + pluginJarFile + "\nto " + dest,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
