/*
 * Starts an embedded OSGi framework once, loads the JDT-backed CodeAssistantImpl through an
 * IsolatedClassLoader, and keeps it in static fields for the rest of the program. start prepares a
 * work directory, a locked workspace and the bundle list, then launches the framework. stop and
 * shutdownWithProgress shut the framework down and release the lock. deleteWorkDir removes the
 * directory only if start created it. isStarted and getAssistant read the field that start fills
 * and stopEclipse clears.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.Snippet;
import com.welneria.codeeditor.analysis.SourceAnalyzer;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.io.StreamUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.internal.location.LocationHelper;
import org.eclipse.osgi.internal.location.Locker;

public class EclipseRuntime {

    private static SourceAnalyzer assistant;
    private static Locker locker;
    private static File workDir;
    /**
     * True only when the work dir came from the temp-file loop; the cacheDir fallback leaves it
     * false, so deleteWorkDir keeps that directory.
     */
    private static boolean createdWorkDir;

    public static boolean isStarted() {
        return assistant != null;
    }

    public static SourceAnalyzer getAssistant() {
        return assistant;
    }

    public static void shutdownWithProgress() {
        // Shutdown, which releases the workspace lock, runs before the directory holding that lock
        // is deleted.
        ProgressDialogs.runQuietly(() -> {
            stopEclipse();
            deleteWorkDir();
            return null;
        }, EditorMessages.getString(
                "shutting.down.label"), BaseFrame.findActiveFrame());
    }

    public static void deleteWorkDir() {
        if (createdWorkDir)
            StreamUtil.deleteRecursively(workDir);
    }

    public static void stop() {
        stopEclipse();
    }

    private static void stopEclipse() {
        try {
            // If shutdown throws, the catch skips both the lock release and the reset, so
            // isStarted keeps returning true.
            EclipseStarter.shutdown();
            if (locker != null)
                locker.release();
            assistant = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(File cacheDir, File deploymentDir, 
            List<String> jarPaths, 
            List<Snippet> newTemplates) 
                throws Exception {
        // Repeated calls do nothing while an assistant exists.
        if (assistant == null) {
            int tries = 0;
            // Each attempt creates a temp file and tries to make a directory at its path plus
            // ".dir". The counter is checked only after a failed mkdir and stops the loop once it
            // reaches 20, so there are at most 21 attempts.
            do {
                File file = File.createTempFile("ejt", ".eclipse");
                String parent = file.getAbsolutePath() + ".dir";
                workDir = new File(parent);
                file.deleteOnExit();
            } while (!(createdWorkDir = workDir.mkdir()) && tries++ < 20);
            // If every attempt fails, a fixed "eclipse" directory under cacheDir is used.
            if (!createdWorkDir) {
                workDir = new File(cacheDir, "eclipse");
                workDir.mkdirs();
            }
            File eclipseDir = new File(workDir, "configuration");
            eclipseDir.mkdirs();
            String workspacePath = workDir + "/workspace";
            File wsDir = new File(workspacePath);
            wsDir.mkdir();
            int tries2 = 0;
            // While the lock is held elsewhere, the next candidates are workspace1, workspace2 and
            // so on, until one can be locked.
            while (!(locker = LocationHelper.createLocker(new File(
                    wsDir, "lock"), null, true)).lock()) {
                wsDir = new File(workspacePath + (++tries2));
                wsDir.mkdir();
            }
            File binDir = new File(deploymentDir, "lib/eclipse");
            // Every jar in lib/eclipse becomes a file URI in the comma-separated bundle list;
            // requireNonNull throws if the directory cannot be listed.
            System.setProperty("osgi.bundles", Arrays.stream(Objects.
                    requireNonNull(binDir.listFiles())).
                    filter(file -> file.getName().
                            endsWith(".jar")).map(file -> {
                String str = file.toURI().toString();
                // The common and core runtime bundles start at level 2 and Felix SCR at level 4;
                // other jars are listed with no suffix.
                if (str.contains("org.eclipse.equinox.common-") || 
                        str.contains("org.eclipse.core.runtime-")) 
                    str += "@2:start";
                else if (str.contains("org.apache.felix.scr-"))
                    str += "@4:start";
                return str;
            }).collect(Collectors.joining(",")));
            System.setProperty("osgi.bundles.defaultStartLevel", "4");
            System.setProperty("javax.xml.parsers.SAXParserFactory", 
                    "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
            EclipseStarter.startup(new String[] { "-application", 
                    "com.welneria.codeeditor.application", 
                    "-data", workspacePath + tries2, 
                    "-configuration", eclipseDir.toString() }, null);
            // The application's return value is cast to a ClassLoader and becomes the parent of
            // the isolated loader.
            ClassLoader helperLoader = (ClassLoader) 
                    EclipseStarter.run(null);
            Class clazz = new IsolatedClassLoader(binDir, 
                    helperLoader).loadClass(
                    "com.welneria.codeeditor.analysis.eclipse." + 
                                    "CodeAssistantImpl");
            // The class is package-private and comes from a different loader, so it sits in
            // another runtime package than this one; making the constructor accessible lets the
            // reflective call succeed.
            Constructor con = clazz.getDeclaredConstructor();
            con.setAccessible(true);
            assistant = (SourceAnalyzer) con.newInstance();
            // The new assistant receives the jar paths and snippets before start returns.
            assistant.applyChanges(jarPaths, newTemplates);
        }
    }
}
