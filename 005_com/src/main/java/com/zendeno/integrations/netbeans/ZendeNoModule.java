/*
 * Connects the ZendeNo integration to the IDE and gives every action the same helpers. It holds a
 * single lazily created ProfilingLauncher and one named RequestProcessor that runs background
 * work. It also looks up server settings from the IDE's system filesystem for bundled Tomcat,
 * GlassFish instances and the bundled GlassFish root, and shows messages to the user as dialogs.
 * The IDE calls restored() at startup, which creates the launcher and removes any leftover Tomcat
 * setenv scripts, and closing() at shutdown, which sets the flag that isClosed() reports.
 */
package com.zendeno.integrations.netbeans;

import com.zendeno.integrations.netbeans.launch.ProfilingLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.Repository;
import org.openide.modules.InstalledFileLocator;
import org.openide.modules.ModuleInstall;
import org.openide.util.RequestProcessor;

/**
 * Module lifecycle hook for the ZendeNo integration: keeps one shared session handler and one
 * request processor for all profiling work.
 */
public class ZendeNoModule extends ModuleInstall {
    private static final String PROPERTIES_FILE_NAME = "zendeno.properties";

    static final long serialVersionUID = -5189672289662559787L;
    private static transient ProfilingLauncher profilingSessionHandler;
    /**
     * Created with only a name, so the processor runs posted tasks one at a time, in the order
     * they were posted.
     */
    private static transient RequestProcessor requestProcessor = new RequestProcessor("ZendeNo request processor");
    /**
     * False until the first progress task runs, so only the first one is labelled "Starting
     * ZendeNo".
     */
    private static transient boolean sessionStarted = false;
    /** Set when the IDE shuts the module down; the profiler windows then close without asking. */
    private static transient boolean closed = false;

    public static boolean isClosed() {
        return closed;
    }

    public static void runInRequestProcessor(Runnable runnable) {
        requestProcessor.post(runnable);
    }

    /** Runs the task in the request processor while showing a progress indicator. */
    public static void runWithProgress(final Runnable task) {
        runInRequestProcessor(new Runnable() {
            public void run() {
                // The flag is set before the task runs. The first task ever posted shows "Starting
                // ZendeNo", and every later one shows "Starting profiling session".
                ProgressHandle h = ProgressHandleFactory.createHandle(sessionStarted ? "Starting profiling session" : "Starting ZendeNo");
                h.start();
                h.switchToIndeterminate();
                sessionStarted = true;
                task.run();
                h.finish();
            }
        });
    }

    public static File getTomcatBinDir() {
        // Returns null when no bundled Tomcat is registered. Otherwise the bundled_home attribute
        // is resolved through InstalledFileLocator, and the result is its bin subdirectory.
        FileObject fo = Repository.getDefault().getDefaultFileSystem().findResource("J2EE/BundledTomcat/Setting");
        if (fo == null) return null;
        String bundledHome = fo.getAttribute("bundled_home").toString();
        File installDir = InstalledFileLocator.getDefault().locate(bundledHome, null, false);
        return new File(installDir, "bin");
    }

    /**
     * Reads the Glassfish properties of the given server instance.
     *
     * @param serverInstance the server instance URL
     * @return the properties as a {@link Properties} object, or {@code null} if the properties could not be read
     */
    public static Properties getGlassfishProperties(String serverInstance) {
        // GlassFishEE6 registrations are tried first. The older J2EE/InstalledServers list is
        // searched only when that finds nothing.
        Properties properties = findInstanceProperties(serverInstance, "GlassFishEE6/Instances");
        if (properties == null) {
            properties = findInstanceProperties(serverInstance, "J2EE/InstalledServers");
        }
        return properties;
    }

    private static Properties findInstanceProperties(String serverInstance, String instanceList) {
        FileObject fo = Repository.getDefault().getDefaultFileSystem().findResource(instanceList);
        if (fo == null) return null;
        // The first child whose url attribute equals the instance string wins. All of its non-null
        // attributes are copied as strings, so callers read keys such as LOCATION or homefolder
        // from the result.
        for (FileObject iFo : fo.getChildren()) {
            if (iFo.getAttribute("url").toString().equals(serverInstance)) {
                Properties properties = new Properties();
                Enumeration<String> keys = iFo.getAttributes();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    Object value = iFo.getAttribute(key);
                    if (value != null) properties.setProperty(key, value.toString());
                }
                return properties;
            }
        }
        return null;
    }

    public static String getBundledGlassfishHome() {
        FileObject fo = Repository.getDefault().getDefaultFileSystem().findResource("J2EE/platform.properties");
        if (fo == null) {
            error("J2EE/platform.properties does not exist.");
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(fo.getInputStream());
        } catch (IOException e) {
            error("Error reading J2EE/platform.properties.");
            return null;
        }
        // If platform.properties has no installRoot, the com.sun.aas.installRoot system property
        // is used instead. Each way this can fail shows an error dialog and returns null.
        String installRoot = properties.getProperty("installRoot");
        if (installRoot == null) {
            installRoot = System.getProperty("com.sun.aas.installRoot");
        }
        if (installRoot == null) {
            error("No bundled GlassFish Server could be found.");
            return null;
        }
        return installRoot;
    }

    /**
     * Runs at startup to delete the setenv.bat and setenv.sh scripts from the bundled Tomcat's bin
     * directory. Nothing happens when no bundled Tomcat is registered.
     */
    public static void deleteSetEnvFile() {
        File binDir = ZendeNoModule.getTomcatBinDir();
        if (binDir != null) {
            new File(binDir, "setenv.bat").delete();
            new File(binDir, "setenv.sh").delete();
        }
    }
    
    public static ProfilingLauncher getProfilingSessionHandler() {
        initHandler();
        return profilingSessionHandler;
    }

    /**
     * Creates the launcher on first use. Both the getter and restored() go through this, so
     * callers always get the same instance.
     */
    private static void initHandler() {
        if (profilingSessionHandler == null) {
            profilingSessionHandler = new ProfilingLauncher();
        }
    }

    public void restored() {
        // make sure that an instance of the profiling handler is available
        initHandler();

        deleteSetEnvFile();
    }

    /**
     * Returning true lets the IDE shut down without a veto. The flag only records that shutdown
     * has begun.
     */
    public boolean closing() {
        closed = true;
        return true;
    }

    public static void notify(String message) {
        message(message, NotifyDescriptor.INFORMATION_MESSAGE);
    }

    public static void error(String message) {
        message(message, NotifyDescriptor.ERROR_MESSAGE);
    }

    public static void message(String message, int messageType) {
        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(message, messageType);
        DialogDisplayer.getDefault().notify(msg);
    }

    /**
     * The user directory takes priority over the installation directory; returns null when neither
     * holds zendeno.properties.
     */
    public static String getZendeNoExecutable() {
        String propFilePath = System.getProperty("netbeans.user");
        if (propFilePath != null) {
            File file = new File(propFilePath, PROPERTIES_FILE_NAME);
            if (file.exists()) return readExecutable(file);
        }
        // Reached when netbeans.user is unset or holds no zendeno.properties. If the installation
        // directory has none either, the result is null.
        propFilePath = System.getProperty("netbeans.home");
        File file = new File(propFilePath, PROPERTIES_FILE_NAME);
        if (file.exists()) return readExecutable(file);
        return null;
    }

    /**
     * If loading fails, the stack trace is printed and the lookup runs on whatever was loaded.
     * That makes a missing key come back as null.
     */
    private static String readExecutable(File file) {
        Properties properties = new Properties();
        try {
            properties.load(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty("zendenoExecutable");
    }
}
