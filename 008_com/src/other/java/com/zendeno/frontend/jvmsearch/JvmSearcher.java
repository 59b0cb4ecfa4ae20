/*
 * Finds Java installations on disk, collects them as JvmConfiguration objects and picks the best
 * one by version string. search() follows the SearchMode: it either probes the JVM locations
 * reported by the install4j library or walks each search root recursively to a fixed depth. Both
 * routes pass candidate bin directories to tryAddJvm, which appends accepted JVMs to the shared
 * jvms list. Progress and cancellation go through the SearchListener; directory and count notices
 * are posted with SwingUtilities.invokeLater, and isCancelled is polled between steps. selectBest,
 * findJvm and getDefaultPath read whatever the list holds when they are called.
 */
package com.zendeno.frontend.jvmsearch;

import com.toolkit.core.util.Flags;
import com.welneria.framework.util.StringUtils;
import com.zendeno.settings.JvmConfiguration;
import com.install4j.api.JVMSelector;
import com.install4j.api.JVMSelector.JVMLocation;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.WinJVMLocator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class JvmSearcher {
    private static final String BIN_DIR_NAME = "bin";
    private static final String USR_BIN_PATH = "/usr/bin";
    private static final String LOCAL_BIN_PATH = "/usr/local/bin";
    /**
     * searchRoots resets depth to 0, so a root and four levels of subdirectories below it are
     * listed; a fifth-level directory sees depth 5 and returns at once.
     */
    private static final int MAX_DEPTH = 5;

    private SearchListener listener;
    private SearchMode mode;
    private boolean validate;

    private DirectoryFilter directoryFilter;
    /**
     * Holds every JVM accepted by tryAddJvm, in discovery order; getJvms returns this same list
     * object.
     */
    private List<JvmConfiguration> jvms;
    /** current recursion depth */
    private int depth;

    public JvmSearcher(SearchListener listener, SearchMode mode, boolean validate) {
        this.listener = listener;
        this.mode = mode;
        this.validate = validate;

        directoryFilter = new DirectoryFilter();
        jvms = new ArrayList<JvmConfiguration>();
    }

    /**
     * Any Throwable from the search is printed and swallowed, so the caller regains control with
     * the JVMs found before the failure. On macOS, COMMON_LOCATIONS does the same root walk as
     * LOCAL_HARD_DRIVES.
     */
    public void search() {
        try {
            switch (mode) {
                case NONE:
                    break;
                case COMMON_LOCATIONS:
                    if (Flags.isMacOs())
                        searchRoots();
                    else
                        searchJvmLocations();
                    break;
                case LOCAL_HARD_DRIVES:
                    searchRoots();
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each reported Java home is turned into its bin subdirectory, the same form scanDirectory
     * hands to tryAddJvm. Cancellation is checked before each location.
     */
    private void searchJvmLocations() {
        JVMLocation[] jvmLocations;
        if (Util.isWindows()) {
            Collection<?> jvmLocationCollection = WinJVMLocator.getJVMLocations(true);
            jvmLocations = jvmLocationCollection.toArray(new JVMLocation[jvmLocationCollection.size()]);
        } else
            jvmLocations = JVMSelector.getJVMLocations();
        for (JVMLocation jvmLocation : jvmLocations) {
            if (listener.isCancelled())
                return;
            final File binDir = new File(jvmLocation.getJavaHome(), BIN_DIR_NAME);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.onDirectoryChanged(binDir.toString());
                }
            });
            tryAddJvm(binDir);
        }
    }

    private void searchRoots() {
        for (File root : Flags.getSearchRoots()) {
            depth = 0;
            scanDirectory(root);
            if (listener.isCancelled())
                return;
        }
    }

    public List<JvmConfiguration> getJvms() {
        return jvms;
    }

    /**
     * Uses the topLevelOnly tie-break, so among equal versions a JDK beats a JRE and then a
     * shallower home wins; an empty string is returned when nothing was found.
     */
    public String getDefaultPath() {
        JvmConfiguration selected = selectBest(false, false, true);
        String defaultPath = "";
        if (selected != null)
            defaultPath = selected.getDisplayName();
        return defaultPath;
    }

    /**
     * Tries three candidates in turn: the best 64-bit JVM, the best 32-bit JVM, then the best of
     * any kind. It returns the first one in range. Only the top JVM in each category is tested, so
     * a lower version that would fit the range is never returned.
     */
    public JvmConfiguration findJvm(String minVersion, String maxVersion) {
        JvmConfiguration jvmConfiguration = selectBest(true, false, false);
        if (matchesVersion(minVersion, maxVersion, jvmConfiguration))
            return jvmConfiguration;

        jvmConfiguration = selectBest(false, true, false);
        if (matchesVersion(minVersion, maxVersion, jvmConfiguration))
            return jvmConfiguration;
        jvmConfiguration = selectBest(false, false, false);
        if (matchesVersion(minVersion, maxVersion, jvmConfiguration))
            return jvmConfiguration;
        return null;
    }

    /**
     * Versions are compared as strings. The upper bound looks only at a prefix as long as
     * maxVersion: with maxVersion "1.8", version "1.8.0_202" has the prefix "1.8", which equals
     * the bound, so it passes. A null maxVersion means no upper bound.
     */
    private boolean matchesVersion(String minVersion, String maxVersion, JvmConfiguration jvmConfiguration) {
        return jvmConfiguration != null && jvmConfiguration.getVersion().compareTo(minVersion) >= 0
                && (maxVersion == null || jvmConfiguration.getVersion().substring(0, maxVersion.length()).compareTo(maxVersion) <= 0);
    }

    /**
     * Keeps the JVM with the lexicographically greatest version and never picks one whose version
     * contains "beta". The start value " " sorts below any version beginning with a digit. With
     * topLevelOnly, an equal version replaces the best when it is a JDK and the best is a JRE, or
     * when both are the same kind and its home has fewer separators. The 64-bit and 32-bit filters
     * apply only after a candidate wins.
     */
    public JvmConfiguration selectBest(boolean only64, boolean only32, boolean topLevelOnly) {
        String highestVersion = " ";
        int level = 0;
        JvmConfiguration best = null;
        for (JvmConfiguration jvm : jvms) {
            String version = jvm.getVersion();
            int newLevel = pathDepth(jvm);
            if ((version.compareTo(highestVersion) > 0 && version.indexOf("beta") < 0)
                    || topLevelOnly && best != null && version.equals(highestVersion) && (best.isJre() && !jvm.isJre() || best.isJre() == jvm.isJre() && newLevel < level))
            {
                if (only64 && !jvm.isAmd64() && !jvm.isIa64())
                    continue;

                if (only32 && !jvm.is32Bit())
                    continue;

                highestVersion = version;
                best = jvm;
                level = pathDepth(jvm);
            }
        }
        return best;
    }

    /**
     * Counts separator characters in the home path, so "/opt/jdk" gives 2. It serves only as the
     * tie-breaker in selectBest.
     */
    private int pathDepth(JvmConfiguration jvm) {
        return StringUtils.countChar(File.separatorChar, jvm.getHomeDirectory());
    }

    /**
     * Lists only the subdirectories of the given directory. Depth goes up here and comes back down
     * in the finally block on every exit path. The early return above the try never incremented
     * it, so it needs no decrement.
     */
    private void scanDirectory(File directory) {
        if (depth >= MAX_DEPTH) return;
        depth++;
        try {
            // Reported directly on the calling thread, unlike the bin-directory notice below,
            // which is posted with invokeLater.
            listener.onDirectoryChanged(directory.toString());

            File[] files;
            try {
                files = directory.listFiles(directoryFilter);
            } catch (SecurityException ex) {
                // ignore this directory
                return;
            }

            // listFiles returns null when the path is not a readable directory, and that quietly
            // ends this branch.
            if (files == null)
                return;

            List<File> subdirectories = new ArrayList<File>();

            for (File file : files) {

                if (listener.isCancelled())
                    return;

                // A bin directory is probed instead of being descended into. One that is rejected
                // is never queued as a subdirectory either.
                if (file.getName().equals(BIN_DIR_NAME) &&
                        !file.getAbsolutePath().equals(USR_BIN_PATH) &&
                        !file.getAbsolutePath().equals(LOCAL_BIN_PATH))
                {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDirectoryChanged(directory.toString());
                        }
                    });
                    boolean added = tryAddJvm(file);
                    if (added) {
                        // don't add subdirectories of successfully added JVM. The sub-
                        // directories don't contain other JVMs.
                        return;
                    }
                }
                else
                    subdirectories.add(file);
            }

            // An accepted bin directory returned from the loop above, and that drops any siblings
            // already queued. Recursion happens only after every child of this directory has been
            // checked.
            for (File subdirectory : subdirectories) {
                if (listener.isCancelled())
                    return;
                scanDirectory(subdirectory);
            }

        } finally {
            depth--;
        }
    }

    /**
     * Takes a bin directory and uses its parent as the Java home. The bin directory must hold a
     * regular file with the platform's Java executable name. JvmChecker.checkJvm then decides
     * acceptance, with validate passed through. The posted count reads jvms.size() when the
     * runnable runs, so it may already include later additions.
     */
    private boolean tryAddJvm(File jvmFile) {
        File homeDir = jvmFile.getParentFile();
        if (!isRegularFile(new File(jvmFile, Flags.getJavaExecutableName())))
            return false;

        JvmConfiguration jvm = new JvmConfiguration();
        jvm.setHomeDirectory(homeDir.getAbsolutePath());
        if (JvmChecker.checkJvm(jvm, null, validate)) {
            jvms.add(jvm);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.onJvmCountChanged(jvms.size());
                }
            });
            return true;
        }

        return false;
    }

    /**
     * A SecurityException counts as "not a file", so an unreadable location is skipped without
     * stopping the search.
     */
    private boolean isRegularFile(File file) {
        try {
            return file.isFile();
        } catch (SecurityException ex) {
            return false;
        }
    }

    /**
     * Polled and notified from the search thread: the directory being examined, the running JVM
     * count, and a cancellation flag checked between locations, children and roots.
     */
    public interface SearchListener {
        void onJvmCountChanged(int jvmCount);
        void onDirectoryChanged(String dirName);
        boolean isCancelled();
    }

    /**
     * Lets listFiles return directories only. A path whose type cannot be checked because of a
     * SecurityException is left out and the scan goes on.
     */
    private class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            try {
                return pathname.isDirectory();
            } catch (SecurityException ex) {
                return false;
            }
        }
    }
}
