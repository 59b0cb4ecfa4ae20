/*
 * Installs the application's module into one of six IDE variants chosen by productCode. install()
 * runs its steps in order and stops at the first that fails. First it confirms the IDE is closed,
 * then it settles the install and user directories and writes the properties file into the user
 * config dir. Next, codes 1 and 2 get a policy grant and codes 3 to 6 get the native library path.
 * Finally it stages the module archive and starts the IDE's updater in a separate JVM. Most
 * helpers switch on productCode to pick file names and versioned subdirectories, casting
 * installPaths to IdeHomeConfig for the separate user home dir.
 */
package com.zendeno.frontend.ide.integration;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.welneria.framework.gui.AppFileChooser;
import com.install4j.api.windows.WinEnvVars;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ide.AppServices;
import com.zendeno.frontend.settings2.IdeHomeConfig;
import com.zendeno.frontend.settings2.JvmRegistry;
import com.zendeno.frontend.settings2.PluginSource;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class NetBeansInstaller extends IdeIntegration
{
    /**
     * Codes 1 and 2 use the flat layout with a policy file; codes 3 to 6 use numbered platform and
     * ide subdirectories under the install dir.
     */
    public static final int PRODUCT_NETBEANS_3_3 = 1;
    public static final int PRODUCT_SUN_ONE_STUDIO_4 = 2;
    public static final int PRODUCT_NETBEANS_4_0 = 3;
    public static final int PRODUCT_NETBEANS_4_1 = 4;
    public static final int PRODUCT_NETBEANS_5_0 = 5;
    public static final int PRODUCT_NETBEANS_5_5 = 6;

    private static final String NB3_MODULE_FILE_NAME = "netbeans3-zendeno.nbm";
    private static final String NB4_MODULE_FILE_NAME = "netbeans4-zendeno.nbm";
    private static final String NB5_MODULE_FILE_NAME = "netbeans5-zendeno.nbm";
    /**
     * Appended as a shell comment to each line added to the start script, so a later run can find
     * and remove those lines.
     */
    private static final String PROFILER_MARKER_LINE = "# ZendeNo";

    /**
     * Relative path appended to a chosen bundle directory under the Aqua look and feel.
     */
    private static final String NB_RESOURCES_PATH = "Contents/Resources/NetBeans/";

    private static final String NB_ZENDENO_JAR_NAME = "nb-zendeno.jar";
    private static final String NB_INTEGRATION_JAR_NAME = "com-zendeno-integrations-netbeans.jar";

    public NetBeansInstaller(int productCode)
    {
        super(productCode);
    }

    /**
     * Each later step reads the directories settled by confirmSavedDirectories, so the order is
     * fixed. A failing step stops the install, and what earlier steps wrote is not undone.
     */
    public void install(Component parent)
    {
        super.install(parent);
        if (!confirmProcessRunning()) return;
        if (!confirmSavedDirectories()) return;
        if (!writeUserDirProperties()) return;
        if (productCode == PRODUCT_NETBEANS_3_3 || productCode == PRODUCT_SUN_ONE_STUDIO_4)
        {
            if (!patchPolicyFile()) return;
        }
        else
        {
            if (!installIntegrationFiles()) return;
        }
        installModule();
    }

    /**
     * The user dir is shown in the reuse prompt only when it differs from the default.
     */
    protected String getExtraInfo()
    {
        IdeHomeConfig config = (IdeHomeConfig)installPaths;
        if (!config.isHomeDirDefault())
        {
            return "\nVersion-specific user directory: " + config.getHomeDir();
        }
        else
        {
            return "";
        }
    }

    protected String getProductDisplayName()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3: return "Netbeans 3.3 to 3.6";
            case PRODUCT_SUN_ONE_STUDIO_4: return "Sun One Studio 4 to 9";
            case PRODUCT_NETBEANS_4_0: return "Netbeans 4.0";
            case PRODUCT_NETBEANS_4_1: return "Netbeans 4.1";
            case PRODUCT_NETBEANS_5_0: return "Netbeans 5.0";
            case PRODUCT_NETBEANS_5_5: return "Netbeans 5.5";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    protected String getProductFamily()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1:
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return "Netbeans";
            case PRODUCT_SUN_ONE_STUDIO_4: return "Sun ONE Studio";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    protected PluginSource createPaths()
    {
        JvmRegistry registry = AppServices.getInstance().getRegistry();
        // Codes 1 and 3 to 6 share one saved config, while code 2 has its own.
        if (productCode == PRODUCT_NETBEANS_3_3 || productCode == PRODUCT_NETBEANS_4_0 || productCode == PRODUCT_NETBEANS_4_1 ||
            productCode == PRODUCT_NETBEANS_5_0 || productCode == PRODUCT_NETBEANS_5_5)
        {
            return registry.getNetBeansConfig();
        }
        else if (productCode == PRODUCT_SUN_ONE_STUDIO_4)
        {
            return registry.getSunOneStudioConfig();
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    protected File normalizeDirectory(File dir)
    {
        // Under the Aqua look and feel, codes 3 to 6 turn a chosen bundle into its inner
        // NB_RESOURCES_PATH directory. Codes 1 and 2, and other platforms, keep the choice as is.
        if ((productCode == PRODUCT_NETBEANS_4_0 || productCode == PRODUCT_NETBEANS_4_1 || 
             productCode == PRODUCT_NETBEANS_5_0 || productCode == PRODUCT_NETBEANS_5_5) &&
            PlatformInfo.isAquaLookAndFeel())
        {
            return new File(dir, NB_RESOURCES_PATH).getAbsoluteFile();
        }
        else
        {
            return dir;
        }
    }

    /**
     * After the base chooser has stored the install dir, asks whether to install globally or for a
     * single user. Single user (1) opens a chooser starting at .netbeans under the user's home and
     * stores the pick as home dir. Any other answer, including closing the dialog, uses the
     * install dir as home dir. Cancelling the second chooser returns false after the install dir
     * is already stored.
     */
    protected boolean chooseInstallDirectory()
    {
        if (!super.chooseInstallDirectory()) return false;

        String productName = getProductDisplayName();

        String homeDir;
        String options[] = { "Globally", "Single user" };
        int option = FrontendUtil.askOption2(parentComponent, "Install globally, or for single " +
          productName + " user only?", options, JOptionPane.QUESTION_MESSAGE);
        if (option == 1)
        {
            JFileChooser chooser = new AppFileChooser();
            chooser.setCurrentDirectory(new File(System.getProperty("user.home") + "/.netbeans"));
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Choose the version-specific " + productName + " user directory.");
            if (chooser.showDialog(parentComponent, "Choose") != JFileChooser.APPROVE_OPTION) return false;
            File result = chooser.getSelectedFile();
            homeDir = result.toString();
        }
        else
        {
            homeDir = installPaths.getInstallDir();
        }

        ((IdeHomeConfig)installPaths).setHomeDir(homeDir);
        return true;
    }

    private boolean writeUserDirProperties()
    {
        // Target is the chosen home dir, or, for codes 3 to 6 with the default home, the platform
        // subdir of the install dir.
        File configDir = resolvePropertiesDir(new File(((IdeHomeConfig)installPaths).getHomeDir()));
        return writePropertiesFile(configDir);
    }


    private boolean patchPolicyFile()
    {
        // Codes 1 and 2 only: bin/ide.policy is required, and a missing file fails the install
        // with an error.
        File policyFile = new File(installPaths.getInstallDir(), "bin/ide.policy");
        if (!policyFile.exists())
        {
            FrontendUtil.showMessage(parentComponent, "Cannot find policy file:\n" + policyFile.getPath(),
              JOptionPane.ERROR_MESSAGE);
            return false;
        }
        List lines = readLines(policyFile);
        if (lines == null) return false;

        String iiopDir;
        try
        {
            // The grant covers the parent of the app dir, canonicalized so it matches on a later
            // run.
            File iiopFile = new File(FrontendApplication.getInstance().getAppDir(), "..");
            iiopDir = iiopFile.getCanonicalPath();
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            showInternalError();
            return false;
        }

        // Avoid backslashes on Windows
        iiopDir = iiopDir.replace('\\', '/');

        // If any line already mentions the directory, the file is left unchanged, so repeated
        // installs do not append the grant twice.
        if (containsLine(lines, iiopDir)) return true;

        lines.add("");
        // The trailing /- in the codeBase covers every file and subdirectory below it, e.g.
        // file:/opt/app/-.
        lines.add("grant codeBase \"file:" + iiopDir + "/-\" {");
        lines.add("  permission java.security.AllPermission;");
        lines.add("};");
        lines.add("");
        return writeLines(lines, policyFile);
    }

    private boolean installIntegrationFiles()
    {
        // An unmodifiable path only warns, and Windows prepends the native dir to the user PATH.
        // Other systems patch the start script, the only branch here that can fail the install.
        if (PlatformInfo.isPathUnmodifiable())
        {
            showWarningPathNotAdded();
        }
        else if (PlatformInfo.isWindows())
        {
            addToUserPath();
        }
        else
        {
            return patchStartScript();
        }

        return true;
    }

    private boolean patchStartScript()
    {
        File startScriptFile = new File(installPaths.getInstallDir(), "bin/netbeans");
        List lines = readLines(startScriptFile);
        if (lines == null) return false;

        // Remove previously added marker lines
        removeLinesContaining(lines, PROFILER_MARKER_LINE);

        // Marker lines from any earlier run were just removed, so inserting again after the
        // shebang never duplicates them. A script with no line starting with #!/bin/sh is
        // rejected.
        int lineIndex = indexOfLineStartingWith(lines, "#!/bin/sh");
        if (lineIndex == -1)
        {
            FrontendUtil.showMessage(parentComponent, "Cannot parse start script:\n" + startScriptFile.getPath(),
              JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String libDir = FrontendApplication.getInstance().getDefaultPlatformDir().getPath();
        String libVar = PlatformInfo.getLibraryPathVariable();
        // Example with variable LD_LIBRARY_PATH and directory /jp/lib:
        // "LD_LIBRARY_PATH=/jp/lib:$LD_LIBRARY_PATH # ZendeNo". The marker is a shell comment
        // and does not change the assignment.
        String libLine = libVar + "=" + libDir + ":$" + libVar + " " + PROFILER_MARKER_LINE;
        String exportLine = "export " + libVar + " " + PROFILER_MARKER_LINE;

        // Inserted at consecutive indexes so the assignment comes right after the shebang and the
        // export right after it.
        lines.add(lineIndex + 1, libLine);
        lines.add(lineIndex + 2, exportLine);
        return writeLines(lines, startScriptFile);
    }

    private void addToUserPath()
    {
        String libDir = FrontendApplication.getInstance().getDefaultPlatformDir().getPath();
        String pathVal = WinEnvVars.getenv("PATH");
        // Skipped when PATH already contains the dir as a substring; a failed prepend is only
        // printed and the install goes on.
        if (pathVal.indexOf(libDir) > -1) return;
        try
        {
            WinEnvVars.prependToUserPath(libDir);
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
        }
    }

    private void showWarningPathNotAdded()
    {
        FrontendUtil.showMessage(parentComponent,
          "The native library path of ZendeNo could not be added\n" +
          "to the PATH environment variable. The integration will still work," +
          "however, the working directory setting will be ignored when profiling.",
          JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Copies the module archive into update/download under the user base dir and records the
     * module jar name under modules as installed. It then copies two library jars into modules/ext
     * and runs the updater on the staged archive. A failed copy ends the install with an error
     * message.
     */
    private void installModule()
    {
        File installDir = new File(installPaths.getInstallDir());
        File platformDir = new File(((IdeHomeConfig)installPaths).getHomeDir());
        // For codes 3 to 6 with the default home, the base is the versioned ide subdir of the
        // install dir, e.g. code 5 gives <install>/ide6; otherwise it is the chosen home dir.
        File baseDir = resolveUserDir(platformDir);
        File updateDir = new File(baseDir, "update" + File.separator + "download");
        if (!updateDir.exists()) createDirectory(updateDir);
        // Checked again after createDirectory, so a directory that could not be made stops the
        // install with an error.
        if (!updateDir.exists())
        {
            FrontendUtil.showMessage(parentComponent,
              "Cannot create update directory\n" + updateDir.toString(), JOptionPane.ERROR_MESSAGE);
            return;
        }

        String moduleFileName = getModuleFileName();
        File moduleFile = new File(FrontendApplication.getInstance().getIntegrationsDir(), moduleFileName);
        File destFile = new File(updateDir, moduleFileName);

        try
        {
            copyFile(moduleFile, destFile);
            File jarPath = new File(baseDir, "modules");
            File modulePath = new File(jarPath, getModuleJarName());
            registerFile(modulePath);
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            FrontendUtil.showMessage(parentComponent, "Cannot copy file\n" +
              moduleFile + "\nto " + destFile, JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!copyLibJar(baseDir, "jide-common.jar")) return;
        if (!copyLibJar(baseDir, "jide-grids.jar")) return;

        // Start update
        Component w = parentComponent;
        runUpdater(w, installDir, platformDir, destFile);
    }

    private boolean copyLibJar(File baseDir, String jarName)
    {
        // Source jars come from lib beside the app dir; mkdir creates only the last level, and its
        // result is not checked.
        File libDir = new File(FrontendApplication.getInstance().getAppDir(), "../lib");
        File extDir = new File(baseDir, "modules/ext");
        extDir.mkdir();

        File srcFile = new File(libDir, jarName);
        File destFile = new File(extDir, jarName);

        try
        {
            copyFile(srcFile, destFile);
            registerFile(destFile);
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            FrontendUtil.showMessage(parentComponent, "Cannot copy file\n" +
              srcFile + "\nto " + destFile, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Starts the updater in a new JVM from the current java.home, with the IDE home and user dir
     * as system properties and the install dir as working directory, and blocks until it exits. A
     * start failure, an interruption or a non-zero exit shows the restart hint; only exit code 0
     * deletes the staged module file and reports success.
     */
    private void runUpdater(Component parent, File installDir, File platformDir, File moduleFile)
    {
        File projectDir = new File(System.getProperty("java.home"));
        String java = projectDir + File.separator + "bin" + File.separator + "java";
        String buf[] = {
            java,
            "-classpath",
            buildUpdaterClasspath(installDir),
            "-Dnetbeans.home=" + getNetbeansHome(),
            "-Dnetbeans.user=" + platformDir.toString(),
            "-Xmx96m",
            "org.netbeans.updater.UpdaterFrame"
        };
        Process process;
        try
        {
            process = Runtime.getRuntime().exec(buf, null, installDir);
        }
        catch (IOException exc)
        {
            showUpdaterFailure(parent);
            return;
        }

        try
        {
            process.waitFor();
            if (process.exitValue() != 0)
            {
                showUpdaterFailure(parent);
                return;
            }
        }
        catch (InterruptedException e)
        {
            showUpdaterFailure(parent);
            return;
        }
        catch (IllegalThreadStateException e)
        {
            showUpdaterFailure(parent);
            return;
        }
        moduleFile.delete();
        FrontendUtil.showMessage(parent, "The module installation was completed successfully.",
          JOptionPane.INFORMATION_MESSAGE);
    }

    private void showUpdaterFailure(Component parent)
    {
        FrontendUtil.showMessage(parent,
          getProductDisplayName() + " updater could not be started\n" +
          "Please restart the IDE twice to complete the installation.",
          JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Codes 1 and 2 share the oldest archive, codes 3 and 4 the next one, and codes 5 and 6 the
     * newest.
     */
    private String getModuleFileName()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4: return NB3_MODULE_FILE_NAME;

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1: return NB4_MODULE_FILE_NAME;

            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return NB5_MODULE_FILE_NAME;
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    private String getModuleJarName()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4: return NB_ZENDENO_JAR_NAME;

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1:
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return NB_INTEGRATION_JAR_NAME;
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Used only for the updater classpath: codes 3 to 6 append the platform subdir, e.g. code 4
     * gives <dir>/platform5.
     */
    private File resolveBaseDir(File dir)
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4: return dir;

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1:
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return new File(dir, getPlatformDirName());
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Codes 1 and 2 join three jars under lib with the platform separator, e.g.
     * lib/updater.jar:lib/ext/xerces.jar:lib/ext/xml-apis.jar on Unix. Codes 3 and 4 use
     * core/updater.jar and codes 5 and 6 modules/ext/updater.jar, both under the platform subdir.
     */
    private String buildUpdaterClasspath(File ideDir)
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4:
                StringBuffer sb = new StringBuffer();
                sb.append(new File(ideDir, "lib" + File.separator + "updater.jar"));
                sb.append(File.pathSeparatorChar);
                sb.append(new File(ideDir, "lib" + File.separator + "ext" + File.separator + "xerces.jar"));
                sb.append(File.pathSeparatorChar);
                sb.append(new File(ideDir, "lib" + File.separator + "ext" + File.separator + "xml-apis.jar"));
                return sb.toString();

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1: return new File(resolveBaseDir(ideDir), "core" + File.separator + "updater.jar").getPath();
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return new File(resolveBaseDir(ideDir), "modules" + File.separator + "ext" + File.separator + "updater.jar").getPath();
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    private File resolveUserDir(File dir)
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4: return dir;

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1:
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5:
                if (((IdeHomeConfig)installPaths).isHomeDirDefault())
                {
                    return new File(installPaths.getInstallDir(), getIdeVersionDir());
                }
                else
                {
                    return dir;
                }
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Codes 1 and 2 throw here; its callers reach it only for codes 3 to 6.
     */
    private String getIdeVersionDir()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_4_0: return "ide4";
            case PRODUCT_NETBEANS_4_1: return "ide5";
            case PRODUCT_NETBEANS_5_0: return "ide6";
            case PRODUCT_NETBEANS_5_5: return "ide7";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Codes 5 and 6 share platform6; as with getIdeVersionDir, only codes 3 to 6 reach it.
     */
    private String getPlatformDirName()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_4_0: return "platform4";
            case PRODUCT_NETBEANS_4_1: return "platform5";
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return "platform6";
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Same choice as resolveUserDir, but the default home maps to the platform subdir, so the
     * properties file and the module end up in different subdirectories.
     */
    private File resolvePropertiesDir(File dir)
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4: return dir;

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1:
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5:
                if (((IdeHomeConfig)installPaths).isHomeDirDefault())
                {
                    return new File(installPaths.getInstallDir(), getPlatformDirName());
                }
                else
                {
                    return dir;
                }
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }

    /**
     * Value of the updater's home property: the install dir for codes 1 and 2, its versioned ide
     * subdir for codes 3 to 6.
     */
    private String getNetbeansHome()
    {
        switch (productCode)
        {
            case PRODUCT_NETBEANS_3_3:
            case PRODUCT_SUN_ONE_STUDIO_4: return installPaths.getInstallDir();

            case PRODUCT_NETBEANS_4_0:
            case PRODUCT_NETBEANS_4_1:
            case PRODUCT_NETBEANS_5_0:
            case PRODUCT_NETBEANS_5_5: return new File(installPaths.getInstallDir(), getIdeVersionDir()).getPath();
        }
        throw new RuntimeException("Unknown product code: " + productCode);
    }
}
