/*
 * Runs heap dump analysis on one or more snapshot files from the command line and stores the
 * analysis data in a chosen format. The constructor registers the format, removeUnreferenced and
 * retained options. main first calls parseArguments, which expands each positional argument into
 * files and exits with status 1 if none result. It then calls analyzeSnapshots, which derives one
 * storage format and one flag word from the options and loads every file with them. Any throwable
 * escaping either step is printed and ends the process with status -1.
 */
package com.zendeno.frontend;

import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.cli.CliOption;
import com.welneria.framework.platform.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AnalyzeHeapDumpApplication extends SnapshotApplication {
    private static final String FORMAT_KEY = "format";
    private static final String REMOVE_UNREFERENCED_KEY = "removeUnreferenced";
    private static final String RETAINED_KEY = "retained";

    /**
     * Raw list of File objects filled by parseArguments; analyzeSnapshots reads it afterwards, so
     * the call order in main matters.
     */
    private List snapshotFiles = new ArrayList();

    public AnalyzeHeapDumpApplication() {
        // options
        getOptionList().add(new CliOption(FORMAT_KEY, "dir|tar|tgz", "The format in which the analysis data should be stored. Defaults to dir."));
        getOptionList().add(new CliOption(REMOVE_UNREFERENCED_KEY, "true|false", "If unreferenced or weakly referenced objects should be removed."));
        getOptionList().add(new CliOption(RETAINED_KEY, "true|false", "Calculate retained sizes (biggest objects). removeUnreferenced will be set to true."));
    }

    /**
     * A SnapshotException on one file is printed and the loop moves on to the next file, so a
     * single bad snapshot does not stop the rest.
     */
    private void analyzeSnapshots() {
        FrontendApplication.initForGui();

        SystemUtil.initialize();

        // Format and flags are computed once, before the loop, so every file is analyzed with the
        // same settings.
        CommConfig format = getStorageFormat();
        int flags = getAnalysisFlags();

        for (Iterator iterator = snapshotFiles.iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();
            System.out.println("Analyzing " + file);
            AnalysisFiles.cleanAnalysis(file);
            try {
                // Loading the snapshot with the analysis flags runs the heap dump analysis and writes
                // its data beside the file (as comparisons open snapshots); the loader is not needed after.
                SnapshotLoader.open(file, flags, format, new ProgressBarListener(this)).close();
                System.out.println();
                System.out.println("Done.");
            } catch (SnapshotException e) {
                e.printStackTrace();
            }
        }
        // The exit status is 0 even when some files failed with a SnapshotException.
        System.exit(0);
    }

    /**
     * Matching is exact and case-sensitive: only "tar" and "tgz" select their formats, while
     * anything else, such as "TAR", a typo or a missing option, falls back to the directory
     * format.
     */
    private CommConfig getStorageFormat() {
        String formatString = getOptions().getProperty(FORMAT_KEY, "dir");
        if (formatString.equals("tar")) {
            return CommConfig.TAR;
        }
        if (formatString.equals("tgz")) {
            return CommConfig.TGZ;
        }
        return CommConfig.DIRECTORY;
    }

    /**
     * Both settings start true, and each given option can pull the other along:
     * removeUnreferenced=false also clears retained, and retained=true also sets
     * removeUnreferenced. Because retained is read last, removeUnreferenced=false together with
     * retained=true ends with both true. Values other than "true" in any letter case count as
     * false. Worked values: no options gives 4|0x40|0x20 = 0x64; removeUnreferenced=false alone
     * gives 4|0x180 = 0x184; retained=false alone gives 4|0x20|0x180 = 0x1A4.
     */
    private int getAnalysisFlags() {
        boolean optionsSpecified = false;
        boolean retained = true;
        boolean removeUnreferenced = true;
        // The key is looked up in lower case, as "removeunreferenced".
        String removeUnreferencedString = getOptions().getProperty(REMOVE_UNREFERENCED_KEY.toLowerCase(), null);
        if (removeUnreferencedString != null) {
            optionsSpecified = true;
            removeUnreferenced = removeUnreferencedString.equalsIgnoreCase("true");
            if (!removeUnreferenced) {
                retained = false;
            }
        }
        String retainedString = getOptions().getProperty(RETAINED_KEY, null);
        if (retainedString != null) {
            optionsSpecified = true;
            retained = retainedString.equalsIgnoreCase("true");
            if (retained) {
                removeUnreferenced = true;
            }
        }
        int flags = 4;
        if (retained) {
            flags |= 0x40;
        }
        if (removeUnreferenced) {
            flags |= 0x20;
        }
        // explicitly given options add further flags
        if (optionsSpecified) {
            // Added whenever either option is present, whatever its value.
            flags |= 0x180;
        }
        return flags;
    }

    @Override
    protected void printUsage() {
        System.out.println("Usage: jpanalyze [options] \"snapshot file\" [\"snapshot file\" ...]");
        System.out.println();
        printSnapshotHelp();
        System.out.println("      [options] is a list of options in the format -option=value" );
        System.out.println();
        System.out.println("Options:");
        printOptionList(getOptionList());
        System.out.println();
        System.exit(0);
    }

    /**
     * Left empty because positional arguments are consumed in parseArguments, where each one
     * becomes snapshot files.
     */
    @Override
    protected void processArguments(LinkedList remainingArgs) {
    }

    @Override
    protected LinkedList parseArguments(String[] args) throws IOException {
        // Each remaining argument is passed to expandSnapshotPaths as a mask, so one argument can
        // add several files or none. The list stays empty only if every argument expands to
        // nothing.
        LinkedList remainingArgs = super.parseArguments(args);
        for (Iterator iterator = remainingArgs.iterator(); iterator.hasNext();) {
            String mask = (String) iterator.next();
            snapshotFiles.addAll(expandSnapshotPaths(mask));
        }

        if (snapshotFiles.isEmpty()) {
            System.err.println("Please specify a snapshot file.");
            System.exit(1);
        }

        return remainingArgs;
    }

    public static void main(String[] args) {
        final AnalyzeHeapDumpApplication application = new AnalyzeHeapDumpApplication();

        try {
            application.parseArguments(args);
            application.analyzeSnapshots();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }
}
