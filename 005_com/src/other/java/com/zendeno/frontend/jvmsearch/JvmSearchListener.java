/*
 * Finds Java installations on disk and collects each validated one as a Jre, reporting progress to
 * a Listener. search() either asks the install4j locator for known JVM locations or walks a
 * bounded number of directory levels below platform roots, looking for bin directories that hold
 * the Java executable. Afterwards it adds the given or running JVM's home if that was not already
 * found. Callers then read the found list, or use selectBestJvm or findJvm to pick one by version,
 * architecture, selection and path depth. The walk keeps its depth in a field, so one instance
 * must run only one search at a time.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.listener.ListUtil;
import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.install4j.runtime.installer.platform.win32.WinJVMLocator;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings3.Jre;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class JvmSearchListener {

    private static final String BIN_DIR_NAME = "bin";
    private static final String USR_BIN_PATH = "/usr/bin";
    private static final String USR_LOCAL_BIN_PATH = "/usr/local/bin";
    private static final int MAX_SCAN_DEPTH = 5;

    /**
     * isCanceled is polled on the searching thread between steps, while the found count is posted
     * to the Swing thread through invokeLater.
     */
    public interface Listener {

        public void setJVMsFound(int count);

        public void setDirectory(String dir);

        public boolean isCanceled();
    }

    private Listener listener;
    private SearchMode searchMode;
    private boolean
        acceptAnyVersion;
    private DirectoryFilter directoryFilter;
    private List<Jre> foundJvms;
    private int scanDepth;
    private final File javaHome;

    /**
     * Returns every fixed drive root on Windows, the two system JVM folders on macOS, and /usr,
     * /opt and /home elsewhere; roots rejected by addRootIfAccessible are left out, so the array
     * may be empty.
     */
    public static File[] getSearchRoots() {
        List<File> roots = new ArrayList<>();
        if (Util.isWindows()) {
            File[] fileRoots = File.listRoots();
            for (File root : fileRoots) {
                addRootIfAccessible(roots, root);
            }
        } else if (Util.isMacOS()) {
            addRootIfAccessible(roots, new File("/Library/Java/JavaVirtualMachines"));
            addRootIfAccessible(roots, new File("/System/Library/Java/JavaVirtualMachines"));
        } else {
            addRootIfAccessible(roots, new File("/usr"));
            addRootIfAccessible(roots, new File("/opt"));
            addRootIfAccessible(roots, new File("/home"));
        }
        return roots.toArray(new File[0]);
    }

    private static void addRootIfAccessible(List<File> roots, File root) {
        if (Util.isWindows()) {
            // When the system property ejt.noNativeLibs is true, the native drive-type query is
            // skipped and every root is taken.
            if (Boolean.getBoolean("ejt.noNativeLibs"))
                roots.add(root);
            // only fixed drives are searched
            else if (FolderInfo.getDriveType(root.getPath()) == 3) {
                roots.add(root);
            }
        } else if (root.exists())
            roots.add(root);
    }

    public JvmSearchListener(Listener listener, SearchMode searchMode, boolean acceptAnyVersion, File javaHome) {
        this.listener = listener;
        this.searchMode = searchMode;
        this.acceptAnyVersion = acceptAnyVersion;
        // A null javaHome means the home of the JVM this code runs in.
        this.javaHome = javaHome != null ? javaHome : new File(System.getProperty("java.home"));
        directoryFilter = new DirectoryFilter();
        foundJvms = new ArrayList<Jre>();
    }

    /**
     * Never throws: any Throwable is printed and the JVMs found up to that point are kept. NONE
     * matches no case, so with NONE only the default JVM is tried.
     */
    public void search() {
        try {
            switch (searchMode) {
                case COMMON_LOCATIONS:
                    // On macOS the search roots are already the JVM folders, so a shallow
                    // directory scan takes the place of the locator.
                    if (SystemEnvironment.isMac())
                        searchLocalDrives();
                    else
                        searchJvmLocations();
                    break;
                case LOCAL_HARD_DRIVES:
                    searchLocalDrives();
                    break;
            }
            addDefaultJvmIfAbsent();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void addDefaultJvmIfAbsent() {
        // Uses File.equals, which compares path strings rather than canonical files, so the same
        // home written a different way counts as absent.
        if (foundJvms.stream().noneMatch(j -> new File(j.getJavaHome()).equals(javaHome)))
            tryAddJvm(new File(javaHome, BIN_DIR_NAME));
    }

    private void searchJvmLocations() {
        JVMSelector.JVMLocation[] locations;
        if (Util.isWindows())
            locations = (JVMSelector.JVMLocation[])WinJVMLocator.getJVMLocations(true).toArray(new JVMSelector.JVMLocation[0]);
        else
            locations = JVMSelector.getJVMLocations();
        // Cancellation is checked before each location, and the progress page's directory is
        // updated on the Swing thread.
        for (JVMSelector.JVMLocation location : locations) {
            if (listener.isCanceled())
                return;
            File dir = new File(location.getJavaHome(), BIN_DIR_NAME);
            SwingUtilities.invokeLater(() -> listener.setDirectory(dir.toString()));
            tryAddJvm(dir);
        }
    }

    private void searchLocalDrives() {
        for (File root : getSearchRoots()) {
            // Each root starts at depth zero; scanDirectory leaves the counter as it found it.
            scanDepth = 0;
            scanDirectory(root);
            if (listener.isCanceled())
                return;
        }
    }

    /**
     * Returns the very list the scan appends to, not a copy.
     */
    public List<Jre> getFoundJvms() {
        return foundJvms;
    }

    /**
     * Picks with the JRE and path-depth tie-breaks but no architecture or selection filter, and
     * returns that JVM's key, or an empty string when nothing qualifies.
     */
    public String getBestJvmPath() {
        Jre bestJvm = selectBestJvm(false, false, true);
        String bestPath = "";
        if (bestJvm != null)
            bestPath = bestJvm.getKey();
        return bestPath;
    }

    public Jre findJvm(String install4jMinVersion, String install4jMaxVersion) {
        // first try to find the latest jvm with a valid architecture
        Jre bestJvm = selectBestJvm(true, false, false);
        if (matchesVersionRange(install4jMinVersion, install4jMaxVersion, bestJvm))
            return bestJvm;
        // next try to find the latest selected jvm
        bestJvm = selectBestJvm(false, true, false);
        if (matchesVersionRange(install4jMinVersion, install4jMaxVersion, bestJvm))
            return bestJvm;
        // next try to find the latest jvm without further constraints
        bestJvm = selectBestJvm(false, false, false);
        if (matchesVersionRange(install4jMinVersion, install4jMaxVersion, bestJvm))
            return bestJvm;
        // now give up
        return null;
    }

    private boolean matchesVersionRange(String install4jMinVersion, String install4jMaxVersion, Jre jvm) {
        // Both bounds compare strings. The upper bound looks only at the version's prefix of the
        // bound's length: with max "11", version "11.0.2" is cut to "11" and passes. A null max
        // means no upper bound.
        return (jvm != null) && (jvm.getVersion().compareTo(install4jMinVersion) >= 0) &&
                (install4jMaxVersion == null || jvm.getVersion().substring(0, install4jMaxVersion.length()).compareTo(install4jMaxVersion) <= 0);
    }

    /**
     * Walks the found JVMs in order, keeping the lexicographically highest version that contains
     * neither "beta" nor "ea"; bestV starts as a single space, which sorts before digits. With
     * preferJre, an equal version replaces the best when the best is a JRE and the candidate is
     * not, or when both are the same kind and the candidate's home has fewer separators: /opt/jdk
     * (two) beats /opt/x/y/jdk (four). A candidate that fails the arch or selected filter is
     * skipped, and the previous best stays.
     */
    public Jre selectBestJvm(boolean ensureValidArch, boolean ensureSelected, boolean preferJre) {
        String bestV = " ";
        int bestPathDepth = 0;
        Jre bestJre = null;
        for (Jre jre : foundJvms) {
            String v = jre.getVersion();
            int pathDepth = pathDepth(jre);
            if ((v.compareTo(bestV) > 0 && !v.contains("beta") && !v.contains("ea")) ||
                    (preferJre && bestJre != null && v.equals(bestV) && (
                            (bestJre.isJre() && !jre.isJre()) ||
                            (bestJre.isJre() == jre.isJre() &&
                                    // prefer the shallower location in the file system
                                    pathDepth < bestPathDepth
                            )))) {
                if ((!ensureValidArch || jre.hasValidArch()) && (!ensureSelected || jre.isSelected())) {
                    bestV = v;
                    bestJre = jre;
                    bestPathDepth = pathDepth(jre);
                }
            }
        }
        return bestJre;
    }

    /**
     * Counts separator characters in the Java home path as its depth.
     */
    private int pathDepth(Jre jre) {
        return ListUtil.countChar(File.separatorChar, jre.getJavaHome());
    }

    /**
     * Depth-first walk over subdirectories only. The root is entered at depth zero, and a call
     * returns at once when MAX_SCAN_DEPTH levels are already open, so the root and four levels
     * below it are listed. That early return leaves scanDepth untouched; otherwise the finally
     * block restores it for the caller.
     */
    private void scanDirectory(File dir) {
        if (scanDepth >= MAX_SCAN_DEPTH)
            return;
        scanDepth++;
        try {
            // Reported on the searching thread directly, unlike the bin-directory updates below.
            listener.setDirectory(dir.toString());

            File[] files;

            try {
                files = dir.listFiles(directoryFilter);
            } catch (SecurityException e) {
                files = null;
            }
            // A directory that cannot be listed, or a security refusal, yields null and is
            // skipped.
            if (files == null)
                return;

            List<File> nonBinDirs = new ArrayList<>();
            for (File file : files) {
                if (listener.isCanceled())
                    return;
                // /usr/bin and /usr/local/bin are excluded by absolute path; a bin directory is
                // never descended into, whether or not it holds a JVM.
                if (file.getName().equals(BIN_DIR_NAME) && !file.getAbsolutePath().equals(USR_BIN_PATH) &&
                        !file.getAbsolutePath().equals(USR_LOCAL_BIN_PATH)) {
                    SwingUtilities.invokeLater(() -> listener.setDirectory(dir.toString()));
                    // A JVM found here ends the scan of this directory: none of its other
                    // subdirectories are visited, whatever their order, so folders inside that JVM
                    // home are not searched.
                    if (tryAddJvm(file))
                        return;
                } else
                    nonBinDirs.add(file);
            }
            for (File nonBinDir : nonBinDirs) {
                if (listener.isCanceled())
                    return;
                scanDirectory(nonBinDir);
            }
        } finally {
            scanDepth--;
        }
    }

    /**
     * Takes a bin directory whose parent is the JVM home. It needs the platform's Java executable
     * as a regular file there, then validates the home with no dialog parent; only a passing JVM
     * is added, and the new count is posted to the Swing thread.
     */
    private boolean tryAddJvm(File file) {
        File jvmHome = file.getParentFile();
        if (!isRegularFile(new File(file, SystemEnvironment.getJavaExecutable()))) {
            return false;
        }
        Jre jvm = new Jre();
        jvm.setJavaHome(jvmHome.getAbsolutePath());
        if (JvmVersionChecker.checkJvm(jvm, null, acceptAnyVersion)) {
            foundJvms.add(jvm);
            SwingUtilities.invokeLater(() -> listener.setJVMsFound(foundJvms.size()));
            return true;
        }
        return false;
    }

    /**
     * A SecurityException counts as not a file, so the scan carries on.
     */
    private boolean isRegularFile(File javaExecutable) {
        try {
            return javaExecutable.isFile();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Accepts only directories, counting a SecurityException as not a directory.
     */
    private static class DirectoryFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            try {
                return pathname.isDirectory();
            } catch (SecurityException e) {
                return false;
            }
        }
    }
}
