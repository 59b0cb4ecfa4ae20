/*
 * Exports views of a single snapshot without user interaction. acceptArguments takes the snapshot
 * path, and run looks up an optional override session before asking FrontendApplication to load
 * the snapshot. The views are written only when the static runExport is called, which runs
 * exportViews on the current instance. applySessionOverride copies the override session's view
 * settings into another session. For each job, exportViews creates the target, loads the section
 * state, checks the options, initializes and shows the view, then configures and writes the
 * export, refreshing the frontend in between. The GUI steps go through runGuarded on the event
 * dispatch thread.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.ExportTarget;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FrontendExportApplication extends ExportCommand {
    /**
     * Set from the first positional argument in acceptArguments.
     */
    private File snapshotFile;
    private static final String SESSION_KEY = "session";
    public static final String COMMAND_NAME = "jpexport";
    /**
     * Only recognized as the very first argument; it prints the probe IDs and exits before normal
     * parsing.
     */
    public static final String LIST_PROBES_OPTION = "--listProbes";

    /**
     * Stays null unless -session names a session that findSession can resolve.
     */
    private SessionConfig sessionOverride;

    private static FrontendExportApplication getInstance() {
        return (FrontendExportApplication) getCurrentApplication();
    }

    public static void applySessionOverride(SessionConfig session) {
        // Does nothing when no override session was given.
        if (getInstance().sessionOverride != null)
            getInstance().sessionOverride.copyViewSettingsTo(session);
    }

    /**
     * Any Throwable thrown during the export prints its stack trace and ends the process with -1.
     */
    public static void runExport() {
        try {
            getInstance().exportViews();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    public FrontendExportApplication() {
        getCliOptions().add(new CliOption(SESSION_KEY, "<session id>", "An alternate session from which the view settings should be " +
                "taken. The session id can be found in " +
                "the application settings next to the session name. " +
                "By default, the view settings are taken from the session that is embedded inside the snapshot file."));
    }

    @Override
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        if (args.length > 0) {
            if (args[0].equals(LIST_PROBES_OPTION)) {
                printProbeIds();
            }
        }

        return super.parseArgs(args);
    }

    private void printProbeIds() {
        System.out.println("The IDs of the available probes are:");
        System.out.println();
        for (ProbeType probeType : ProbeType.values()) {
            String fullName = probeType.getClassName();
            // Keeps the text after the last dot: "a.b.SomeProbe" gives "SomeProbe"; with no dot,
            // lastIndexOf returns -1, so the whole name is kept.
            String className = fullName.substring(fullName.lastIndexOf(".") + 1);
            System.out.println("  * " + probeType.toString() + ": \"" + className + "\"");
        }
        System.out.println();
        System.out.println("For injected and embedded probes, the probe ID is the name of the probe class.");
        System.out.println();
        System.out.println("For script probes, the probe ID is the one-based numeric index of the");
        System.out.println("desired script probe in the list of configured script probes.");
        System.out.println("For example, the ID for the first configured script probe is \"1\".");
        System.out.println();
        System.exit(0);
    }

    @Override
    protected void acceptArguments(LinkedList<String> args) {
        snapshotFile = toFile(args.removeFirst());
    }

    @Override
    protected void run() {
        String sessionId = getProperties().getProperty(SESSION_KEY, null);
        if (sessionId != null) {
            // An unknown session id ends the process with status 1 before the snapshot is loaded.
            sessionOverride = ProfilerConfig.getInstance().findSession(sessionId);
            if (sessionOverride == null) {
                System.err.println("The session with session id " + sessionId + " could not be found.");
                System.exit(1);
            }
        }

        System.out.println("Loading " + snapshotFile);
        // Only loads the snapshot; no views are written until runExport calls exportViews.
        FrontendApplication.getInstance().loadSnapshot(snapshotFile, getDeobfuscator(), getDeobfuscationMapping());
    }

    private void exportViews() {
        boolean ignoreErrors = isIgnoreErrors();
        boolean someFailed = false;
        for (ExportJob job : getJobs()) {
            String viewName = job.getName();
            System.out.println("Exporting view " + viewName + " to " + job.getOutputFile());

            ExportTarget exportTarget = job.createExport();
            if (exportTarget == null) {
                if (ignoreErrors)
                    continue;
                else
                    System.exit(-1);
            }

            // These helpers return false only when errors are ignored, because runGuarded and
            // checkViewOptions exit otherwise, so continue skips just this job.
            if (!loadSectionState(job))
                continue;

            refreshFrontend();

            if (!checkViewOptions(job))
                continue;

            initializeView(job);
            refreshFrontend();

            // The result of showView is discarded; runGuarded has already exited on failure unless
            // errors are ignored.
            showView(job);

            if (!configureExport(job, exportTarget))
                continue;
            refreshFrontend();

            // A failed write does not stop the loop; it only changes the final message.
            if (!writeExport(job, exportTarget))
                someFailed = true;
        }

        System.out.println();
        if (someFailed)
            System.out.println("Export completed, some views could not be exported.");
        else
            System.out.println("Export completed successfully.");

        exit();
    }

    /**
     * Asks the frontend whether it can handle the view's panel; a false answer goes through
     * runGuarded's failure handling.
     */
    private void showView(final ExportJob job) {
        runGuarded(new Callable<Boolean>() {
            public Boolean call() {
                ExportableView panel = findPanel(job);
                return getFrontend().canHandleEvent(panel);
            }
        });
    }

    private void initializeView(final ExportJob job) {
        // The callable returns true whenever it finishes, so only an exception thrown by
        // initializeView counts as a failure.
        runGuarded(new Callable<Boolean>() {
            public Boolean call() {
                ExportableView panel = findPanel(job);
                panel.initializeView();
                return true;
            }
        });
    }

    /**
     * The controller refresh is followed by a queue flush so that later steps see the updated
     * view.
     */
    private void refreshFrontend() {
        getFrontend().getController().refresh();
        flushEventQueue();
    }

    private boolean loadSectionState(final ExportJob job) {
        return runGuarded(new Callable<Boolean>() {
            public Boolean call() {
                if (!findSection(job).loadSectionState(job.getOptions(), job.getName())) {
                    System.err.println("Export failed.");
                    return false;
                }
                return true;
            }
        });
    }

    private boolean configureExport(final ExportJob job, final ExportTarget exportTarget) {
        return runGuarded(new Callable<Boolean>() {
            public Boolean call() {
                if (!findPanel(job).configureExport(job.getOptions(), exportTarget.getFormat())) {
                    System.err.println("Export failed.");
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Runs on the calling thread rather than through runGuarded; the allowed options are the
     * view's own option descriptors plus any extra descriptors from its view settings.
     */
    private boolean checkViewOptions(ExportJob job) {
        ExportableView entries = getViewRegistry().findPanelFor(job);
        List options = new ArrayList<>(entries.getOptionDescriptors());
        List extraOptions = entries.getViewSettings().getExtraOptionDescriptors();
        if (extraOptions != null)
            options.addAll(extraOptions);
        if (!checkOptions(options, job.getOptions())) {
            if (isIgnoreErrors())
                return false;
            else
                System.exit(-1);
        }
        return true;
    }

    private boolean writeExport(final ExportJob job, final ExportTarget exportTarget) {
        return runGuarded(new Callable<Boolean>() {
            public Boolean call() {
                ExportableView<SessionFrame> panel = findPanel(job);
                Object result = panel.writeExport(exportTarget);
                if (result == null) {
                    System.err.println("Export failed.");
                    return false;
                }
                return true;
            }
        });
    }

    private SessionView getViewRegistry() {
        SessionFrame frame = getFrontend();
        return frame.getMainPanel();
    }

    private SessionFrame getFrontend() {
        return FrontendApplication.getInstance().getActiveFrame();
    }

    private SectionPanel<SessionFrame> findSection(ExportJob job) {
        SectionPanel<SessionFrame> event = getViewRegistry().findViewFor(job);
        if (event == null) {
            // An unknown view name ends the process even when errors are ignored, and the same
            // holds in findPanel.
            System.err.println("The view name \"" + job.getName() + "\" is not available.");
            System.exit(-1);
        }
        return event;
    }

    private ExportableView<SessionFrame> findPanel(ExportJob job) {
        ExportableView<SessionFrame> event = getViewRegistry().findPanelFor(job);
        if (event == null) {
            System.err.println("The view name \"" + job.getName() + "\" is not available.");
            System.exit(-1);
        }
        return event;
    }

    /**
     * callOnEdt runs the callable on the Swing event dispatch thread, and an exception counts as a
     * false result. The queue is flushed in both cases. The method returns true on success and
     * false only when errors are ignored; otherwise it exits with -1.
     */
    private boolean runGuarded(Callable<Boolean> guardedRun) {
        boolean runResult = false;
        try {
            runResult = SwingLafUtils.callOnEdt(guardedRun).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        flushEventQueue();
        if (!runResult) {
            if (isIgnoreErrors())
                return false;
            else
                System.exit(-1);
        }
        return true;
    }

    @Override
    protected void printUsageHeader() {
        System.out.println("Usage: jpexport \"snapshot file\" [global options]");
    }

    @Override
    protected String getCommandName() {
        return "view";
    }

    @Override
    protected ProfilerWindow getSnapshotSource() {
		return new SessionFrame(true);
    }

    @Override
    protected void listOptions(ProfilerWindow sessionFrame, Map<String, List<CliOption>> optionArgs) {
        ((SessionFrame) sessionFrame).getMainPanel().collectOptions(optionArgs);
    }

    public static void main(String[] args) {
        FrontendExportApplication application = new FrontendExportApplication();
        launch(application, args);
    }
}
