/*
 * Command-line tool that opens each given heap snapshot file, runs the snapshot analysis with
 * options taken from the command line, and prints progress to the console. parseArguments expands
 * every remaining argument into snapshot files and exits with status 1 if none result. execute
 * then starts the application silently, loads native libraries, checks setup and licence, and
 * builds one HeaderCodec from the options. It then opens and closes each snapshot in turn. A
 * SnapshotException on one file is printed and the loop moves to the next file; the process exits
 * with 0 when the loop ends.
 */
package com.zendeno.frontend;

import com.welneria.framework.listener.NativeLibraries;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.agent.util.ProfilerUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.events.CalcOptions;
import com.zendeno.core.events.ProgressEvent;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.engine.HeaderCodec;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.settings.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AnalyzeHeapDumpApplication extends CommandBase {

    /**
     * Command-line option names. Each takes true or false and is read back by buildSettings; a
     * missing option leaves the HeaderCodec default unchanged.
     */
    private static final String REMOVE_UNREFERENCED_KEY = "removeunreferenced";

    private static final String RETAIN_SOFT_KEY = "retainsoft";

    private static final String RETAIN_WEAK_KEY = "retainweak";

    private static final String RETAIN_PHANTOM_KEY = "retainphantom";

    private static final String RETAIN_FINALIZER_KEY = "retainfinalizer";

    private static final String RETAINED_KEY = "retained";

    /**
     * Filled by parseArguments before execute iterates it.
     */
    private List<File> snapshotFiles = new ArrayList<File>();

    /**
     * Registers the six options so that printUsage lists them with their help texts.
     */
    public AnalyzeHeapDumpApplication() {
        getCliOptions().add(new CliOption(REMOVE_UNREFERENCED_KEY, "true|false", Messages2.getString("remove.unreferenced.help.console")));
        getCliOptions().add(new CliOption(RETAINED_KEY, "true|false", Messages2.getString("calculate.retained.help.console")));
        getCliOptions().add(new CliOption(RETAIN_SOFT_KEY, "true|false", Messages2.getString("retain.soft.help.console")));
        getCliOptions().add(new CliOption(RETAIN_WEAK_KEY, "true|false", Messages2.getString("retain.weak.help.console")));
        getCliOptions().add(new CliOption(RETAIN_PHANTOM_KEY, "true|false", Messages2.getString("retain.phantom.help.console")));
        getCliOptions().add(new CliOption(RETAIN_FINALIZER_KEY, "true|false", Messages2.getString("retain.finalizer.help.console")));
    }
    
    @Override
    protected void execute() {
        FrontendApplication.startSilently();
        
        NativeLibraries.loadNativeLibs();

        FrontendApplication.getInstance().ensureSetupAndLicense();
        
        // Built once and used for every snapshot in the loop.
        HeaderCodec settings = buildSettings();
        
        for (File fileName : snapshotFiles) {
            printLine(Messages2.getString("analyzing.0.console", fileName));
            ProfilerUtil.prepareSnapshot(fileName);
            try {
                // The snapshot is closed as soon as open returns; nothing else is read from it
                // here, so progress output is the console result.
                Snapshot.open(fileName, new TraceOptions(4, settings), true, getViewHolder(), getSessionFile(), ConfigManager.getInstance()
                    .getProbeSettings().getDefaultPath(), new CalcOptions() {
                    // Count of stars already printed for the current state, from 0 to 50.
                    int printed = 0;

                    // State of the last event; null before the first event, so the first event
                    // never ends a previous line.
                    ProgressState state = null;

                    // True when the current state reports percentages. A percent of -1 means it
                    // does not, and then no bar is drawn.
                    boolean hasProgress = false;

                    @Override
                    public void progressAvailable(ProgressEvent progressEvent) {
                        // On a state change, the previous bar is padded to 50 stars and its line
                        // ended. A new line is started with the new state's message key.
                        if (progressEvent.getState() != state) {
                            if (state != null) {
                                // Padding happens only if some stars were printed, so a state
                                // without percentages does not get a full bar.
                                if (printed > 0) {
                                    for (int i = printed; i < 50; i++) {
                                        System.out.print("*");
                                    }
                                }
                                System.out.println();
                            }
                            printed = 0;
                            state = progressEvent.getState();

                            System.out.print(state.getMessageKey() + " ");

                            hasProgress = progressEvent.getPercent() != -1;
                            if (hasProgress) {
                                System.out.println();
                            }
                            System.out.flush();
                        }

                        // progress bar of 50 stars, one star per two percent
                        if (hasProgress) {
                            // Example: with printed at 10 and percent 37, stars for i from 10 to
                            // 17 are printed, 8 in all, and printed becomes 18.
                            for (int i = printed; i < progressEvent.getPercent() / 2; i++) {
                                System.out.print("*");
                            }
                            printed = progressEvent.getPercent() / 2;
                            System.out.flush();
                        }
                    }
                }).close();
                
                printLine("");
                printLine(Messages2.getString("done.console"));
            }
            catch (SnapshotException e) {
                e.printStackTrace();
            }
        }
        
        exit(0);
    }
    
    /**
     * Starts from HeaderCodec defaults and overrides only the options that were given; any value
     * other than true, ignoring case, counts as false. Removing unreferenced objects and
     * calculating retained sizes are linked. removeunreferenced=false turns retained calculation
     * off, and retained=true turns removal on.
     */
    private HeaderCodec buildSettings() {
        HeaderCodec settings = new HeaderCodec();

        String retainSoft = getProperties().getProperty(RETAIN_SOFT_KEY, null);
        if (retainSoft != null) {
            settings.setRetainSoft(retainSoft.equalsIgnoreCase("true"));
        }
        String retainWeak = getProperties().getProperty(RETAIN_WEAK_KEY, null);
        if (retainWeak != null) {
            settings.setRetainWeak(retainWeak.equalsIgnoreCase("true"));
        }
        String retainPhantom = getProperties().getProperty(RETAIN_PHANTOM_KEY, null);
        if (retainPhantom != null) {
            settings.setRetainPhantom(retainPhantom.equalsIgnoreCase("true"));
        }
        String retainFinalizer = getProperties().getProperty(RETAIN_FINALIZER_KEY, null);
        if (retainFinalizer != null) {
            settings.setRetainFinalizer(retainFinalizer.equalsIgnoreCase("true"));
        }

        String removeUnreferenced = getProperties().getProperty(REMOVE_UNREFERENCED_KEY, null);
        if (removeUnreferenced != null) {
            boolean removeUnreferencedFlag = removeUnreferenced.equalsIgnoreCase("true");
            settings.setRemoveUnreferenced(removeUnreferencedFlag);
            if (!removeUnreferencedFlag) {
                settings.setCalculateRetained(false);
            }
        }

        // Applied after removeunreferenced, so it wins a conflict. Example:
        // removeunreferenced=false with retained=true first turns both off, then both on.
        String retained = getProperties().getProperty(RETAINED_KEY, null);
        if (retained != null) {
            boolean retainedFlag = retained.equalsIgnoreCase("true");
            settings.setCalculateRetained(retainedFlag);
            if (retainedFlag) {
                settings.setRemoveUnreferenced(true);
            }
        }
        
        return settings;
    }
        
    @Override
    protected void printUsage() {
        printLine(Messages2.getString("jpanalyze.usage"));
        printLine("");

        printCommonOptions();

        printLine("      " + Messages2.getString("export.target.options.console"));
        printLine("");
        printLine(Messages2.getString("options.console"));
        printOptions(getCliOptions());
        printLine("");

        exit(0);
    }

    @Override
    protected void handleArgument(LinkedList<String> args) {
    }
        
    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        LinkedList<String> commandLineArgs = super.parseArguments(args);
        
        for (String snapshotFileName : commandLineArgs) {
            // One argument may expand to several files through expandFiles.
            snapshotFiles.addAll(expandFiles(snapshotFileName));
        }
        
        // Ends the process with status 1 before execute can run with no snapshots.
        if (snapshotFiles.isEmpty()) {
            System.err.println("Please specify a snapshot file.");
            exit(1);
        }
        
        return commandLineArgs;
    }

    public static void main(String[] args) {
        // InstallerUtil sets the startup VM parameters before the command is run.
        InstallerUtil.setStartupVmParameters();
        run(new AnalyzeHeapDumpApplication(), args);
    }

}
