/*
 * Analyzes heap snapshot files from the command line. parseArgs first turns every token left after
 * the superclass's parsing into snapshot files, and exits when there are none. run then starts a
 * headless frontend and builds one HeapDumpOptions from the -option=value properties. It analyzes
 * the files one after another, drawing a text progress bar for each phase through an anonymous
 * NodeListener. A failed file prints its stack trace and does not stop the remaining files, and
 * the process ends with System.exit(0) once the loop finishes.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.SwingHelper;
import com.zendeno.agent.util.TempFileCleaner;
import com.zendeno.cli.CliOption;
import com.zendeno.core.analysis.HeapDumpOptions;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.util.progress.NodeEvent;
import com.zendeno.core.util.progress.NodeListener;
import com.zendeno.core.util.progress.ProgressPhase;
import com.zendeno.settings.ProfilerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AnalyzeHeapDumpApplication extends DeobfuscatingCommand {
    /**
     * Filled by parseArgs before run is called; run analyzes the files in this list order.
     */
    private List<File> snapshotFiles = new ArrayList<File>();
    private static final String REMOVE_UNREFERENCED_KEY = "removeunreferenced";
    private static final String RETAIN_SOFT_KEY = "retainsoft";
    private static final String RETAIN_WEAK_KEY = "retainweak";
    private static final String RETAIN_PHANTOM_KEY = "retainphantom";
    private static final String RETAIN_FINALIZER_KEY = "retainfinalizer";
    private static final String RETAINED_KEY = "retained";

    /**
     * Only registers the six options here; their values are read later through getProperties in
     * createHeapDumpOptions.
     */
    public AnalyzeHeapDumpApplication() {
        getCliOptions().add(new CliOption(REMOVE_UNREFERENCED_KEY, "true|false",
                "If unreferenced or weakly referenced objects should be removed."));
        getCliOptions().add(new CliOption(RETAINED_KEY, "true|false",
                "Calculate retained sizes (biggest objects). removeunreferenced will be set to true."));
        getCliOptions().add(new CliOption(RETAIN_SOFT_KEY, "true|false",
                "If unreferenced objects are removed, specifies if soft references should be retained."));
        getCliOptions().add(new CliOption(RETAIN_WEAK_KEY, "true|false",
                "If unreferenced objects are removed, specifies if weak references should be retained."));
        getCliOptions().add(new CliOption(RETAIN_PHANTOM_KEY, "true|false",
                "If unreferenced objects are removed, specifies if phantom references should be retained."));
        getCliOptions().add(new CliOption(RETAIN_FINALIZER_KEY, "true|false",
                "If unreferenced objects are removed, specifies if finalizer references should be retained."));
    }

    @Override
    protected void run() {
        // The headless start, Swing initialization and checkLicenseOrQuit all happen before any
        // file is touched, so a failed check ends the run without analyzing anything.
        FrontendApplication.startHeadlessApplication();
        SwingHelper.initialize();
        FrontendApplication.getInstance().checkLicenseOrQuit();

        HeapDumpOptions heapDumpOptions = createHeapDumpOptions();

        // A SnapshotException for one file is printed and the loop moves on to the next file.
        for (File snapshotFile : snapshotFiles) {
            System.out.println("Analyzing " + snapshotFile);

            TempFileCleaner.register(snapshotFile);
            try {
                // The object returned by analyze is closed at once, so only the analysis side
                // effects and the printed progress matter here.
                SnapshotData.analyze(snapshotFile, 4, heapDumpOptions, true, getDeobfuscator(),
                        getDeobfuscationMapping(), ProfilerConfig.getInstance().getProbeLicense().getAnalysisOption(),
                        new NodeListener() {
                            // Listener state carried across events: the number of stars already
                            // printed for the current phase (50 stars stands for 100 percent), the
                            // phase being drawn, and whether that phase reports percentages.
                            int printedStars = 0;
                            ProgressPhase currentNode = null;
                            boolean showBars = false;

                            @Override
                            public void progressChanged(NodeEvent event) {
                                // On a phase change the previous bar is padded to its full 50
                                // stars and a newline is printed before the new phase's name.
                                if (event.getPhase() != currentNode) {
                                    if (currentNode != null) {
                                        if (printedStars > 0) {
                                            // Example: the old phase last reported 80 percent, so
                                            // 40 stars are on the line and this loop adds 10 more;
                                            // a bar with no stars gets no padding.
                                            for (int i = printedStars; i < 50; i++)
                                                System.out.print("*");
                                        }
                                        System.out.println();
                                    }
                                    printedStars = 0;
                                    currentNode = event.getPhase();
                                    System.out.print(currentNode.getName() + " ");
                                    // -1 means that the phase reports no percentage
                                    showBars = event.getPercent() != -1;
                                    // A phase without percentages prints only its name, and its
                                    // line is ended when the next phase starts.
                                    if (showBars)
                                        System.out.println();
                                    System.out.flush();
                                }
                                if (showBars) {
                                    // percent / 2 maps 0..100 onto 0..50 stars, and only the stars
                                    // not yet printed are added; for example, going from 37
                                    // percent (18 stars) to 50 percent (25 stars) prints 7.
                                    for (int i = printedStars; i < event.getPercent() / 2; i++)
                                        System.out.print("*");
                                    printedStars = event.getPercent() / 2;
                                    System.out.flush();
                                }
                            }
                        }).close();

                System.out.println();
                System.out.println("Done.");
            } catch (SnapshotException e) {
                e.printStackTrace();
            }
        }

        // Reached after every file, whether or not some analyses failed, so the exit status is 0
        // in both cases.
        System.exit(0);
    }

    /**
     * A key that is absent leaves the HeapDumpOptions default unchanged; a value other than "true"
     * (in any letter case) counts as false.
     */
    private HeapDumpOptions createHeapDumpOptions() {
        HeapDumpOptions options = new HeapDumpOptions();

        String retainSoft = getProperties().getProperty(RETAIN_SOFT_KEY, null);
        if (retainSoft != null) {
            options.setRetainSoftReferences(retainSoft.equalsIgnoreCase("true"));
        }

        String retainWeak = getProperties().getProperty(RETAIN_WEAK_KEY, null);
        if (retainWeak != null) {
            options.setRetainWeakReferences(retainWeak.equalsIgnoreCase("true"));
        }

        String retainPhantom = getProperties().getProperty(RETAIN_PHANTOM_KEY, null);
        if (retainPhantom != null) {
            options.setRetainPhantomReferences(retainPhantom.equalsIgnoreCase("true"));
        }

        String retainFinalizer = getProperties().getProperty(RETAIN_FINALIZER_KEY, null);
        if (retainFinalizer != null) {
            options.setRetainFinalizerReferences(retainFinalizer.equalsIgnoreCase("true"));
        }

        // Turning removal off also turns off retained sizes, because the option text ties
        // retained-size calculation to removal.
        String removeUnreferenced = getProperties().getProperty(REMOVE_UNREFERENCED_KEY, null);
        if (removeUnreferenced != null) {
            boolean removeUnreferencedBoolean = removeUnreferenced.equalsIgnoreCase("true");
            options.setGc(removeUnreferencedBoolean);
            if (!removeUnreferencedBoolean)
                options.setCalculateRetainedSizes(false);
        }

        // Read after removeunreferenced, so this setting wins when both are given:
        // removeunreferenced=false with retained=true ends with both gc and retained sizes
        // switched on.
        String retained = getProperties().getProperty(RETAINED_KEY, null);
        if (retained != null) {
            boolean retainedBoolean = retained.equalsIgnoreCase("true");
            options.setCalculateRetainedSizes(retainedBoolean);
            if (retainedBoolean)
                options.setGc(true);
        }

        return options;
    }


    @Override
    protected void printUsage() {
        // Printing the usage ends the process with status 0.
        System.out.println("Usage: jpanalyze [options] \"snapshot file\" [\"snapshot file\" ...]");
        System.out.println();
        printSnapshotFileHelp();
        System.out.println("      [options] is a list of options in the format -option=value");
        System.out.println();
        System.out.println("Options:");
        printOptions(getCliOptions());
        System.out.println();
        System.exit(0);
    }

    /**
     * Left empty because parseArgs already turns every remaining token into snapshot files.
     */
    @Override
    protected void acceptArguments(LinkedList<String> args) {
    }

    @Override
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        LinkedList<String> tokens = super.parseArgs(args);

        // toFiles can return several files for a single token, and all of them are appended in
        // order.
        for (String fileNames : tokens) {
            snapshotFiles.addAll(toFiles(fileNames));
        }

        // Status 1 marks a call without a snapshot file; run is never reached in that case.
        if (snapshotFiles.isEmpty()) {
            System.err.println("Please specify a snapshot file.");
            System.exit(1);
        }

        return tokens;
    }

    public static void main(String[] args) {
        launch(new AnalyzeHeapDumpApplication(), args);
    }
}
