/*
 * Command-line tool that analyzes one or more heap dump files in turn, with options built from
 * true|false flags. parseArguments turns each leftover argument into snapshot files and exits with
 * code 1 when none result. execute then initializes the frontend and console, builds one
 * HeapAnalysisOptions shared by every file and runs a HeapDumpAnalyzer per file, mirroring its
 * progress on the console. The process exits with 0 once all files have been tried, including when
 * some analyses failed.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.HeadlessSupport;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.agent.util.FileHelper;
import com.zendeno.cli.CliOption;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.analysis.AnalysisTask;
import com.zendeno.core.analysis.progress.ProgressEvent;
import com.zendeno.core.analysis.progress.ProgressListener;
import com.zendeno.core.analysis.progress.ProgressState;
import com.zendeno.core.heap.HeapAnalysisOptions;
import com.zendeno.core.heapdump.HeapDumpAnalyzer;
import com.zendeno.core.heapdump.HeapDumpException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Command line tool to analyze a collection of heap dumps
 */
public class AnalyzeHeapDumpApplication extends CommandLineApplication {

    private static final String REMOVE_UNREFERENCED_OPTION = "removeunreferenced";

    private static final String RETAIN_SOFT_OPTION = "retainsoft";

    private static final String RETAIN_WEAK_OPTION = "retainweak";

    private static final String RETAIN_PHANTOM_OPTION = "retainphantom";

    private static final String RETAIN_FINALIZER_OPTION = "retainfinalizer";

    private static final String RETAINED_OPTION = "retained";

    /**
     * Filled by parseArguments and read in execute; the order follows the arguments.
     */
    private List<File> snapshotFiles;

    /**
     * Registers the six true|false options that printUsage lists through printOptions.
     */
    public AnalyzeHeapDumpApplication() {
        snapshotFiles = new ArrayList<>();

        getCommands().add(
                new CliOption(REMOVE_UNREFERENCED_OPTION, "true|false", Messages.get("remove.unreferenced.help.console")));
        getCommands().add(new CliOption(RETAINED_OPTION, "true|false", Messages.get("calculate.retained.help.console")));
        getCommands().add(new CliOption(RETAIN_SOFT_OPTION, "true|false", Messages.get("retain.soft.help.console")));
        getCommands().add(new CliOption(RETAIN_WEAK_OPTION, "true|false", Messages.get("retain.weak.help.console")));
        getCommands().add(new CliOption(RETAIN_PHANTOM_OPTION, "true|false", Messages.get("retain.phantom.help.console")));
        getCommands().add(new CliOption(RETAIN_FINALIZER_OPTION, "true|false", Messages.get("retain.finalizer.help.console")));
    }

    @Override
    protected void execute() {
        FrontendApplication.initialize();

        HeadlessSupport.init();
        
        FrontendApplication.getInstance().prepareConsole();

        HeapAnalysisOptions options = createAnalysisOptions();

        int size = snapshotFiles.size();
        for (int i = 0; i < size; i++) {
            File file = snapshotFiles.get(i);

            String message;
            // With three files, the second prints the analyzing message followed by " (2/3)"; a
            // single file gets no counter.
            if (size > 1) {
                message = Messages.get("analyzing.0.console", file) + " (" + (i + 1) + "/" + size + ")";
            } else {
                message = Messages.get("analyzing.0.console", file);
            }
            console.println(message);

            FileHelper.checkFile(file);

            try {
                HeapDumpAnalyzer.create(file, new AnalysisTask(4, options), true, getObfuscator(), getMappingFile(), 
                        ConfigManager.getInstance().getLicenseSettings().getKey(), new ProgressListener() {

                    // Last state seen, so the status text changes only when the state changes
                    // rather than on every event.
                    ProgressState lastState;

                    @Override
                    public void progressAvailable(ProgressEvent event) {
                        if (event.getState() != lastState) {
                            lastState = event.getState();
                            console.setStatusMessage(lastState.getMessage());
                        }
                        // A percent of -1 switches the console to indeterminate progress; any
                        // other value is shown as the percentage.
                        if (event.getPercent() != -1) {
                            console.setPercentCompleted(event.getPercent());
                        } else {
                            console.setIndeterminateProgress(true);
                        }
                    }
                }).analyze();
                // Indeterminate progress is cleared on both success and failure, so the next file
                // starts from a normal progress display.
                console.setIndeterminateProgress(false);
                printSuccess(Messages.get("done.console"));
            } catch (HeapDumpException e) {
                console.setIndeterminateProgress(false);
                e.printStackTrace();
            }
        }

        exit(0);
    }

    /**
     * Each option is applied only when given. Its value counts as true when it equals "true"
     * ignoring case, and any other text counts as false.
     */
    private HeapAnalysisOptions createAnalysisOptions() {
        HeapAnalysisOptions options = new HeapAnalysisOptions();

        String property = getOptions().getProperty(RETAIN_SOFT_OPTION, null);
        if (property != null) {
            options.setRetainSoft(property.equalsIgnoreCase("true"));
        }

        property = getOptions().getProperty(RETAIN_WEAK_OPTION, null);
        if (property != null) {
            options.setRetainWeak(property.equalsIgnoreCase("true"));
        }

        property = getOptions().getProperty(RETAIN_PHANTOM_OPTION, null);
        if (property != null) {
            options.setRetainPhantom(property.equalsIgnoreCase("true"));
        }

        property = getOptions().getProperty(RETAIN_FINALIZER_OPTION, null);
        if (property != null) {
            options.setRetainFinalizer(property.equalsIgnoreCase("true"));
        }

        // Turning off removal of unreferenced objects also turns off retained size calculation.
        property = getOptions().getProperty(REMOVE_UNREFERENCED_OPTION, null);
        if (property != null) {
            boolean removeUnreferenced = property.equalsIgnoreCase("true");
            options.setRemoveUnreferenced(removeUnreferenced);
            if (!removeUnreferenced) {
                options.setCalculateRetained(false);
            }
        }

        // Handled after removeunreferenced, so it wins a conflict: removeunreferenced=false with
        // retained=true ends with both enabled.
        property = getOptions().getProperty(RETAINED_OPTION, null);
        if (property != null) {
            boolean retained = property.equalsIgnoreCase("true");
            options.setCalculateRetained(retained);
            if (retained) {
                options.setRemoveUnreferenced(true);
            }
        }

        return options;
    }

    @Override
    public void exit(int retCode) {
        FrontendApplication.exit(retCode);
    }

    @Override
    protected void printUsage() {
        printLine(Messages.get("jpanalyze.usage"));
        printLine("");
        printObfuscatorOptions();
        printLine("      " + Messages.get("export.target.options.console"));
        printLine("");
        printLine(Messages.get("options.console"));
        printOptions(getCommands());
        printLine("");

        // Printing usage ends the process with exit code 0.
        exit(0);
    }

    /**
     * Empty because parseArguments already consumes the leftover arguments as snapshot files.
     */
    @Override
    protected void processLeftovers(LinkedList<String> leftoverArgs) {
    }

    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        LinkedList<String> leftoverArgs = super.parseArguments(args);

        for (String arg : leftoverArgs) {
            snapshotFiles.addAll(resolveSnapshotFiles(arg));
        }

        if (snapshotFiles.isEmpty()) {
            System.err.println("Please specify a snapshot file.");
            exit(1);
        }

        return leftoverArgs;
    }

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        run(new AnalyzeHeapDumpApplication(), args);
    }
}
