/*
 * Command-line tool that loads one or more heap snapshot files with heap analysis options taken
 * from true|false switches, printing a text progress bar for each load phase. parseArguments first
 * turns the non-option arguments into snapshotFiles and exits with status 1 if none result.
 * execute then initialises the frontend and framework, builds one HeapAnalysisOptions from the
 * switches and loads each file in turn with it. A SnapshotException on one file prints its stack
 * trace and the loop goes on to the next file, and the process ends with exit(0).
 */
package com.zendeno.frontend;

import com.welneria.framework.util.FrameworkInit;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.agent.util.FileValidator;
import com.zendeno.cli.CliOption;
import com.zendeno.core.heap.HeapAnalysisOptions;
import com.zendeno.core.load.LoadOptions;
import com.zendeno.core.load.progress.ProgressEvent;
import com.zendeno.core.load.progress.ProgressListener;
import com.zendeno.core.load.progress.ProgressPhase;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotLoader;
import com.zendeno.settings.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AnalyzeHeapDumpApplication extends CliApplication {
    private static final String OPT_REMOVE_UNREFERENCED = "removeunreferenced";
    private static final String OPT_RETAIN_SOFT = "retainsoft";
    private static final String OPT_RETAIN_WEAK = "retainweak";
    private static final String OPT_RETAIN_PHANTOM = "retainphantom";
    private static final String OPT_RETAIN_FINALIZER = "retainfinalizer";
    private static final String OPT_RETAINED = "retained";

    /**
     * Filled by parseArguments before execute reads it.
     */
    private List<File> snapshotFiles = new ArrayList<>();

    public AnalyzeHeapDumpApplication() {
        getOptions().add(new CliOption(OPT_REMOVE_UNREFERENCED, "true|false", FrontendMessages.get("remove.unreferenced.help.console")));
        getOptions().add(new CliOption(OPT_RETAINED, "true|false", FrontendMessages.get("calculate.retained.help.console")));
        getOptions().add(new CliOption(OPT_RETAIN_SOFT, "true|false", FrontendMessages.get("retain.soft.help.console")));
        getOptions().add(new CliOption(OPT_RETAIN_WEAK, "true|false", FrontendMessages.get("retain.weak.help.console")));
        getOptions().add(new CliOption(OPT_RETAIN_PHANTOM, "true|false", FrontendMessages.get("retain.phantom.help.console")));
        getOptions().add(new CliOption(OPT_RETAIN_FINALIZER, "true|false", FrontendMessages.get("retain.finalizer.help.console")));
    }

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        launch(new AnalyzeHeapDumpApplication(), args);
    }

    @Override
    protected void execute() {
        // The frontend and framework are initialised and started before any snapshot is loaded.
        FrontendApplication.initialize();

        FrameworkInit.initialize();
        FrontendApplication.getInstance().startup();

        HeapAnalysisOptions treeRetentionSizeOptions = createRetentionOptions();

        for (File filename : snapshotFiles) {
            println(FrontendMessages.get("analyzing.0.console", filename));

            FileValidator.validate(filename);

            try {
                SnapshotLoader.load(filename, new LoadOptions(4, treeRetentionSizeOptions), true, getObfuscator(), getMappingFile(), GlobalSettings.getInstance().getGeneralSettings().getHeapDumpOptions(), new ProgressListener() {
                    // Listener state: the number of stars already shown for the current phase (0
                    // to 50), the phase now running, and whether that phase reports percentages.
                    int printedCount = 0;

                    ProgressPhase currentType = null;

                    boolean showProgress = false;

                    @Override
                    public void progressAvailable(ProgressEvent progress) {
                        // On a phase change the previous bar is padded to 50 stars if it had
                        // started, a newline ends it, and the new phase's description is printed.
                        // A percent of -1 marks a phase with no bar, and its later events print
                        // nothing more.
                        if (progress.getPhase() != currentType) {
                            if (currentType != null) {
                                if (printedCount > 0) {
                                    for (int i = printedCount; i < 50; i++) {
                                        System.out.print("*");
                                    }
                                }
                                System.out.println();
                            }
                            printedCount = 0;
                            currentType = progress.getPhase();
                            System.out.print(currentType.getDescription() + " ");
                            showProgress = progress.getPercent() != -1;
                            if (showProgress) {
                                System.out.println();
                            }
                            System.out.flush();
                        }
                        if (showProgress) {
                            // Each star stands for 2 percent. Going from 30 to 64 percent prints
                            // stars 15 through 31, which is 17 more, and printedCount becomes 32.
                            for (int i = printedCount; i < progress.getPercent() / 2; i++) {
                                System.out.print("*");
                            }
                            printedCount = progress.getPercent() / 2;
                            System.out.flush();
                        }
                    }
                }).complete();

                println("");
                println(FrontendMessages.get("done.console"));
            } catch (SnapshotException e) {
                // A failed load is reported, and the remaining files are still processed.
                e.printStackTrace();
            }
        }

        exit(0);
    }

    /**
     * Any switch left unset keeps the HeapAnalysisOptions default, and any value other than true
     * (ignoring case) counts as false. The last two switches are linked: removeunreferenced=false
     * turns retained-size calculation off, and retained=true turns removal of unreferenced objects
     * on. Because retained is read last, giving removeunreferenced=false together with
     * retained=true ends with both enabled.
     */
    private HeapAnalysisOptions createRetentionOptions() {
        HeapAnalysisOptions result = new HeapAnalysisOptions();

        String str = getOptionValues().getProperty(OPT_RETAIN_SOFT, null);
        if (str != null) {
            result.setRetainSoft(str.equalsIgnoreCase("true"));
        }
        str = getOptionValues().getProperty(OPT_RETAIN_WEAK, null);
        if (str != null) {
            result.setRetainWeak(str.equalsIgnoreCase("true"));
        }
        str = getOptionValues().getProperty(OPT_RETAIN_PHANTOM, null);
        if (str != null) {
            result.setRetainPhantom(str.equalsIgnoreCase("true"));
        }
        str = getOptionValues().getProperty(OPT_RETAIN_FINALIZER, null);
        if (str != null) {
            result.setRetainFinalizer(str.equalsIgnoreCase("true"));
        }


        str = getOptionValues().getProperty(OPT_REMOVE_UNREFERENCED, null);
        if (str != null) {
            boolean removeUnreferenced = str.equalsIgnoreCase("true");
            result.setRemoveUnreferenced(removeUnreferenced);
            if (!removeUnreferenced) {
                result.setCalculateRetained(false);
            }
        }

        str = getOptionValues().getProperty(OPT_RETAINED, null);
        if (str != null) {
            boolean calculateTreeRetentionSize = str.equalsIgnoreCase("true");
            result.setCalculateRetained(calculateTreeRetentionSize);
            if (calculateTreeRetentionSize) {
                result.setRemoveUnreferenced(true);
            }
        }

        return result;
    }

    /**
     * Prints usage and ends the process with status 0.
     */
    @Override
    protected void printUsage() {
        println(FrontendMessages.get("jpanalyze.usage"));
        println("");
        printSpecificUsage();
        println("      " + FrontendMessages.get("export.target.options.console"));
        println("");
        println(FrontendMessages.get("options.console"));
        printOptions(getOptions());
        println("");
        exit(0);
    }

    /**
     * Nothing is done here, because parseArguments treats every non-option argument as a snapshot
     * specifier.
     */
    @Override
    protected void handleExtraArguments(LinkedList<String> opts) {
    }

    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        // Each non-option argument may yield several files through resolveSnapshotFiles. If no
        // files result from any argument, a message is printed and the process exits with status
        // 1.
        LinkedList<String> nonOptions = super.parseArguments(args);
        for (String nextSpecifier : nonOptions) {
                snapshotFiles.addAll(resolveSnapshotFiles(nextSpecifier));
        }
        if (snapshotFiles.isEmpty()) {
            System.err.println("Please specify a snapshot file.");
            exit(1);
        }
        return nonOptions;
    }
}
