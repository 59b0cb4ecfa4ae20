/*
 * Background thread that looks for installed JVMs and reports its progress to a SearchJvmPage. The
 * constructor registers the thread as that page's search listener, which is how the wizard later
 * reads getFoundJvms. In run, the JvmSearchType picks the strategy: either the JVMSelector list of
 * known Java homes, or a depth-limited walk of every search root. Each candidate bin directory is
 * checked by checkAndAddJvm, which adds verified configs to foundJvms. However the search ends,
 * the wizard moves to its next page unless it was aborted. cancel sets a volatile flag that the
 * loops check between steps.
 */
package com.zendeno.frontend.setup;

import com.app.core.PlatformInfo;
import com.install4j.api.JVMSelector;
import com.zendeno.frontend.settings2.JvmConfig;
import com.zendeno.frontend.setup.pages.SearchJvmPage;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class JvmSearchThread extends Thread
{
    private static final String BIN_DIR = "bin";
    private static final String USR_BIN_DIR = "/usr/bin";
    private static final String USR_LOCAL_BIN_DIR = "/usr/local/bin";
    /**
     * A root is listed at depth 1, so the root and four nested levels below it are listed. Bin
     * directories found in the last of those listings are still checked.
     */
    private static final int MAX_DEPTH = 5;

    private SearchJvmPage jvmSearchPage;
    private JvmSearchType searchType;
    private DirectoryFilter directoryFilter;
    private List<JvmConfig> foundJvms;
    /**
     * Volatile, so a cancel made from another thread is seen by the search loops.
     */
    private volatile boolean cancelled = false;
    /**
     * Shared by the recursive searchDirectory calls. It is reset to zero for each root.
     */
    private int depth;

    public JvmSearchThread(SearchJvmPage jvmSearchPage, JvmSearchType searchType)
    {
        this.jvmSearchPage = jvmSearchPage;
        this.searchType = searchType;
        // Runs the scan at two above the minimum thread priority.
        setPriority(MIN_PRIORITY + 2);
        jvmSearchPage.setSearchListener(this);
        directoryFilter = new DirectoryFilter();
        foundJvms = new ArrayList<JvmConfig>();
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        try {
            switch (searchType) {
                case COMMON_LOCATIONS:
                    // When the Aqua look and feel is active, the common-locations mode scans the
                    // local drives instead of the JVMSelector list.
                    if (PlatformInfo.isAquaLookAndFeel())
                        searchLocalDrives();
                    else
                        searchJvmLocations();
                    break;
                case LOCAL_HARD_DRIVES:
                    searchLocalDrives();
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            SetupWizard wizard = jvmSearchPage.getWizard();
            // This locks the same monitor as SetupWizard.cancel, which is synchronized. The
            // aborted check and selectNext therefore cannot interleave with a cancel in progress.
            synchronized (wizard) {
                if (!wizard.isAborted())
                    wizard.selectNext();
            }
        }
    }

    private void searchJvmLocations()
    {
        JVMSelector.JVMLocation[] jvmLocations = JVMSelector.getJVMLocations();

        for (JVMSelector.JVMLocation current : jvmLocations) {
            if (cancelled)
                return;
            final File file = new File(current.getJavaHome(), BIN_DIR);
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    jvmSearchPage.setSearchDirectory(file.toString());
                }
            });
            // The result is ignored here, so every listed location is checked.
            checkAndAddJvm(file);
        }
    }

    private void searchLocalDrives()
    {
        File[] roots = PlatformInfo.getSearchRoots();
        for (File current : roots) {
            depth = 0;
            searchDirectory(current);
            if (cancelled)
                return;
        }
    }

    public List<JvmConfig> getFoundJvms()
    {
        return foundJvms;
    }

    public void cancel()
    {
        cancelled = true;
    }

    private void searchDirectory(final File directory)
    {
        // Trace: the root enters with depth 0 and runs at 1. A directory entering with depth 5
        // returns at once, before depth is incremented.
        if (depth >= MAX_DEPTH)
            return;
        depth++;
        try {
            jvmSearchPage.setSearchDirectory(directory.toString());
            File[] matches;
            try {
                // The filter keeps only directories. A listing that is refused or returns null
                // skips this directory.
                matches = directory.listFiles(directoryFilter);
            } catch (SecurityException e1) {
                return;
            }
            if (matches == null)
                return;
            List<File> dirList = new ArrayList<File>();
            int length = matches.length;
            for (int i = 0; i < length; i++) {
                if (cancelled)
                    return;
                File file = matches[i];
                // A child named bin, other than the two system bin paths, is treated as a JVM
                // candidate. It is never descended into, even if the check fails.
                if (file.getName().equals(BIN_DIR) &&
                    !file.getAbsolutePath().equals(USR_BIN_DIR) && !file.getAbsolutePath().equals(USR_LOCAL_BIN_DIR)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            jvmSearchPage.setSearchDirectory(directory.toString());
                        }
                    });
                    // After one JVM is found here, the remaining children and the queued
                    // subdirectories of this directory are skipped.
                    if (checkAndAddJvm(file))
                        return;
                } else {
                    dirList.add(file);
                }
            }
            // Subdirectories are searched depth-first only after all bin candidates at this level
            // have been checked.
            for (File file : dirList) {
                if (cancelled)
                    return;
                searchDirectory(file);
            }
        } finally {
            // Runs on every exit, including the early returns, so depth stays balanced across the
            // recursion.
            depth--;
        }
    }

    /**
     * Takes a bin directory and returns true only when the java executable exists in it and
     * JvmConfig verifies its parent as a Java home. The page's JVM count is updated on success.
     */
    private boolean checkAndAddJvm(File jvm)
    {
        // the java executable is expected inside the bin directory itself
        File javaHome = jvm.getParentFile();
        if (!isFileSafe(new File(jvm, PlatformInfo.getJavaExecutableName())))
            return false;

        JvmConfig jvmConfig = new JvmConfig();
        jvmConfig.setJavaHome(javaHome.getAbsolutePath());
        if (jvmConfig.verifyInstall(null)) {
            foundJvms.add(jvmConfig);
            jvmSearchPage.setJvmCount(foundJvms.size());
            return true;
        }
        return false;
    }

    private boolean isFileSafe(File file)
    {
        try {
            return file.isFile();
        } catch (SecurityException e) {
            return false;
        }
    }

    private class DirectoryFilter implements FileFilter
    {
        public boolean accept(File file)
        {
            try {
                return file.isDirectory();
            } catch (SecurityException e) {
                return false;
            }
        }
    }
}
