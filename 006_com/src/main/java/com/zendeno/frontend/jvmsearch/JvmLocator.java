/*
 * Finds JVM installations in one of two ways: from install4j's list of known JVM locations, or by
 * scanning the roots from SystemUtil.listSearchRoots for bin directories. Each candidate is
 * checked with JvmChecker, and the valid ones are collected in jvms. Progress goes to a
 * JvmSearchListener, mostly posted to the event thread with invokeLater, and its isCanceled flag
 * is polled between candidates to stop early. After search has run, selectBest, findJvm and
 * getDefaultJvmHome rank the collected JVMs by version string and a few capability filters.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.JVMSelector;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.WinJVMLocator;
import com.zendeno.export.JreInstall;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

public class JvmLocator {
    private static final String BIN_DIR_NAME = "bin";
    private static final String USR_BIN = "/usr/bin";
    private static final String USR_LOCAL_BIN = "/usr/local/bin";
    /**
     * Bounds how many directory levels below a search root are entered, five in all.
     */
    private static final int MAX_DEPTH = 5;

    JvmSearchListener listener;
    private SearchMode searchMode;
    private boolean allowUnsupported;
    private DirectoryFilter directoryFilter;
    /**
     * Raw list of JreInstall objects, package-visible so that JvmCountUpdater can read its size.
     */
    List jvms;

    /**
     * The current recursion depth, reset to 0 for each search root and restored on every exit from
     * searchDirectory.
     */
    private int searchDepth;

    public JvmLocator(JvmSearchListener listener, SearchMode searchMode, boolean allowUnsupported) {
        this.listener = listener;
        this.searchMode = searchMode;
        this.allowUnsupported = allowUnsupported;
        directoryFilter = new DirectoryFilter(this);
        jvms = new ArrayList();
    }

    public void search() {
        // Any Throwable from the search is printed and swallowed, so callers see whatever jvms
        // holds at that point.
        try {
            switch (searchMode) {
                case NONE:
                    break;
                case COMMON_LOCATIONS:
                    // On macOS the common-locations mode falls back to the full drive scan.
                    if (SystemUtil.isMacOs()) {
                        searchLocalDrives();
                    } else {
                        searchCommonLocations();
                    }
                    break;
                case LOCAL_HARD_DRIVES:
                    searchLocalDrives();
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void searchCommonLocations() {
        JVMSelector.JVMLocation[] locations;
        if (Util.isWindows()) {
            // On Windows the locations come from install4j's Windows locator and are converted to
            // the array form used on other platforms.
            Collection jvmLocations = WinJVMLocator.getJVMLocations(true);
            locations = (JVMSelector.JVMLocation[]) jvmLocations.toArray(new JVMSelector.JVMLocation[jvmLocations.size()]);
        } else {
            locations = com.install4j.api.JVMSelector.getJVMLocations();
        }
        for (JVMSelector.JVMLocation jvmLocation : locations) {
            if (listener.isCanceled()) {
                return;
            }
            // registerJvmIfValid expects the bin directory and derives the home from its parent.
            File libDir = new File(jvmLocation.getJavaHome(), BIN_DIR_NAME);
            SwingUtilities.invokeLater(new DirectoryUpdater(this, libDir));

            registerJvmIfValid(libDir);
        }
    }

    private void searchLocalDrives() {
        for (File searchRoot : SystemUtil.listSearchRoots()) {
            searchDepth = 0;
            searchDirectory(searchRoot);
            if (listener.isCanceled()) {
                return;
            }
        }
    }

    public List getJvms() {
        return jvms;
    }

    public String getDefaultJvmHome() {
        // Picks the newest non-beta version, breaking ties on equal versions; it returns an empty
        // string when nothing was collected.
        JreInstall best = selectBest(false, false, true);
        String jvmHome = "";
        if (best != null) {
            jvmHome = best.getHome();
        }
        return jvmHome;
    }

    public JreInstall findJvm(String minVersion, String maxVersion) {
        // Tries three successively looser selections: JVMs with known modes or server support,
        // then JVMs not flagged unsupported, then any JVM. It returns the first that fits the
        // version range, or null. Only the best of each selection is tested, so an older JVM
        // inside the range is passed over when a newer one lies outside it.
        JreInstall best = selectBest(true, false, false);
        if (matches(minVersion, maxVersion, best)) {
            return best;
        }

        best = selectBest(false, true, false);
        if (matches(minVersion, maxVersion, best)) {
            return best;
        }

        best = selectBest(false, false, false);
        if (matches(minVersion, maxVersion, best)) {
            return best;
        }

        return null;
    }

    private boolean matches(String minVersion, String maxVersion, JreInstall jvm) {
        // Versions compare as strings, and maxVersion is matched on a prefix of its own length.
        // With minVersion "1.5" and maxVersion "1.6", the version "1.6.0_20" is at least "1.5" and
        // its prefix "1.6" is not above "1.6", so it matches.
        return jvm != null &&
                jvm.getVersion().compareTo(minVersion) >= 0 &&
                (maxVersion == null ||
                        jvm.getVersion().substring(0, maxVersion.length()).compareTo(maxVersion) <= 0);
    }

    public JreInstall selectBest(boolean minReleaseSet, boolean minSupported, boolean prioritizeInstalled) {
        // A single space sorts below every digit, so the first non-beta JVM whose version starts
        // with a digit becomes the first pick.
        String maxVersion = " ";
        int pathRank = 0;
        JreInstall selected = null;
        for (Iterator iterator = jvms.iterator(); iterator.hasNext();) {
            JreInstall jvm = (JreInstall) iterator.next();
            String jvmVersion = jvm.getVersion();
            int jvmPathRank = getPathRank(jvm);
            // A JVM becomes a candidate when its version is higher than the best so far and is not
            // a beta. With prioritizeInstalled it is also a candidate when it ties the best
            // version and either has known modes where the current pick has none, or matches it on
            // that and has a shallower home path.
            if (jvmVersion.compareTo(maxVersion) > 0 && !jvmVersion.contains("beta") ||
                    prioritizeInstalled && selected != null && jvmVersion.equals(maxVersion) &&
                            (!selected.hasKnownModes() && jvm.hasKnownModes() ||
                                    selected.hasKnownModes() == jvm.hasKnownModes()
                                    && jvmPathRank < pathRank)) {
                // Filters apply only to candidates: minReleaseSet needs known modes or server
                // support, and minSupported excludes JVMs flagged unsupported. A filtered-out
                // candidate does not raise maxVersion.
                if (!minReleaseSet || jvm.hasKnownModes() || jvm.isServerSupported()) {
                    if (!minSupported || !jvm.isUnsupported()) {
                        maxVersion = jvmVersion;
                        selected = jvm;
                        pathRank = getPathRank(jvm);
                    }
                }
            }
        }
        return selected;
    }

    /**
     * The path rank is the number of separators in the home path; for example, /usr/lib/jvm has
     * rank 3, and a lower rank wins a tie.
     */
    private int getPathRank(JreInstall jvm) {
        return StringUtils.countChar(File.separatorChar, jvm.getJavaHome());
    }

    private void searchDirectory(File directory) {
        // Each call raises searchDepth and the finally block lowers it again, so every early
        // return keeps the count correct.
        if (searchDepth >= MAX_DEPTH) {
            return;
        }
        searchDepth++;
        try {
            // This listener call runs on the scanning thread, unlike the updates posted with
            // invokeLater.
            listener.setDirectory(directory.toString());
    
            File[] files;
            try {
                files = directory.listFiles(directoryFilter);
            } catch (SecurityException e) {
                return;
            }
    
            // listFiles gives null for paths it cannot list, and those are skipped.
            if (files == null) {
                return;
            }
    
            List recursiveList = new ArrayList();
            for (File file : files) {
                if (listener.isCanceled()) {
                    return;
                }
                // A bin directory other than /usr/bin and /usr/local/bin is checked as a JVM;
                // every other subdirectory is queued for later recursion.
                if (file.getName().equals(BIN_DIR_NAME) &&
                        !file.getAbsolutePath().equals(USR_BIN) &&
                        !file.getAbsolutePath().equals(USR_LOCAL_BIN)) {
                    SwingUtilities.invokeLater(new DirectoryScanUpdater(this, directory));
    
                    // Once a JVM is found here, the rest of this directory is skipped, including
                    // queued subdirectories such as a JDK's nested jre.
                    if (registerJvmIfValid(file)) {
                        return;
                    }
                } else {
                    recursiveList.add(file);
                }
            }

            // Subdirectories are entered only after all direct children have been checked, so a
            // bin with a JVM anywhere in this directory stops descent into its siblings.
            for (Object aRecursiveList : recursiveList) {
                File entry = (File) aRecursiveList;
                if (listener.isCanceled()) {
                    return;
                }
                searchDirectory(entry);
            }
        } finally {
            searchDepth--;
        }
    }

    private boolean registerJvmIfValid(File file) {
        // Expects a bin directory, whose parent becomes the Java home. The check gets no parent
        // component, so it runs silently within JvmChecker.TIMEOUT_MILLIS, and allowUnsupported is
        // passed as the checker's fullCheck flag.
        File directory = file.getParentFile();
        if (isRegularFile(new File(file, SystemUtil.getJavawName()))) {
            JreInstall jvm = new JreInstall();
            jvm.setJavaHome(directory.getAbsolutePath());
            if (JvmChecker.check(jvm, null, allowUnsupported)) {
                jvms.add(jvm);
                SwingUtilities.invokeLater(new JvmCountUpdater(this));
                return true;
            }
        }
        return false;
    }

    private boolean isRegularFile(File file) {
        try {
            // A SecurityException counts as not a file, so a protected candidate is skipped.
            return file.isFile();
        } catch (SecurityException e) {
            return false;
        }
    }

}
