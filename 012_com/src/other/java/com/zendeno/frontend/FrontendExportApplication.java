/*
 * Exports profiler views from a snapshot file on the command line. main creates the static
 * singleton, parses the arguments and then starts the frontend application on the snapshot, first
 * resolving an alternate session if the "session" option names one. runExport later walks the
 * export jobs against the last main window's panel. For each job it checks the options, then asks
 * the view to accept them and to write the file, each in its own invokeAndWait call on the Swing
 * event thread. Every failure either skips the job or ends the process, depending on the
 * ignore-errors flag.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.config.session.SessionConfig;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.detail.NameHolder;

import java.io.File;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

public class FrontendExportApplication extends CommandLineTool {
    /**
     * The constructor registers this key as a global option, and loadSnapshot reads the parsed
     * value under the same key.
     */
    private static final String SESSION_OPTION = "session";

    /**
     * Set only by main; the static updateSession and runExport dereference it, so main has to run
     * first.
     */
    private static FrontendExportApplication instance;
    /**
     * Stays null unless the session option was given and a session with that id was found.
     */
    private SessionConfig exportSession;
    private File snapshotFile;

    public static void main(String[] args) {
        instance = new FrontendExportApplication();
        // loadSnapshot reads the parsed options and snapshotFile, so argument parsing must come
        // first.
        instance.parseArgs(args);
        instance.loadSnapshot();
    }

    public static void updateSession(SessionConfig session) {
        // Without an alternate session the incoming settings are dropped; otherwise they are
        // copied into the existing object rather than replacing the reference.
        if (instance.exportSession != null) {
            instance.exportSession.copyFrom(session);
        }
    }

    public static void runExport() {
        // Any Throwable, including a NullPointerException when main has not set instance, is
        // printed and ends the process with status -1.
        try {
            instance.exportViews();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    public FrontendExportApplication() {
        getGlobalOptions().add(new NameHolder(SESSION_OPTION, "[session id]", "An alternate session from which the view settings should be taken. The session " +
            "id can be found in the application settings next to the session name. By default, the view settings are taken from the session that is embedded inside the snapshot file."));
    }

    protected void consumeCommandArgs(LinkedList<String> args) {
        // Takes the first remaining argument as the snapshot path; LinkedList.removeFirst throws
        // NoSuchElementException when no argument is left.
        String command = args.removeFirst();
        snapshotFile = validateSnapshotFile(command);
    }

    private void loadSnapshot() {
        String sessionId = getOptions().getProperty(SESSION_OPTION, null);
        // An unknown session id is fatal with exit status 1 before anything is loaded, whereas a
        // missing option keeps the session embedded in the snapshot.
        if (sessionId != null) {
            exportSession = AppServices.getInstance().findSessionById(sessionId);
            if (exportSession == null) {
                System.err.println("The session with session id " + sessionId + " could not be found.");
                System.exit(1);
            }
        }

        System.out.println("Loading " + snapshotFile);
        FrontendApplication.getInstance().startApplication(snapshotFile);
    }

    private void exportViews() {
        MainViewPanel mainPanel = FrontendApplication.getInstance().getLastMainWindow().getMainPanel();
        // This flag decides between skipping a job and exiting only for exporter, option and write
        // failures; an unknown view name always exits.
        boolean ignoreErrors = isIgnoreErrors();

        for (final ExportJob job : getExports()) {
            final String viewName = job.getName();
            System.out.println("Exporting view " + viewName + " to " + job.getOutputFile());
            final BaseGraphPanel view = mainPanel.findAction(viewName);
            if (view == null) {
                System.err.println("The view name \"" + viewName + "\" is not available.");
                System.exit(-1);
            }

            final ExportRequest request = job.createExporter();
            if (request == null) {
                if (ignoreErrors) {
                    continue;
                }
                System.exit(-1);
            }

            if (!validateOptions(view.getOptions(), job.getOptions())) {
                if (ignoreErrors) {
                    continue;
                }
                System.exit(-1);
            }
         
            // The one-element array lets the anonymous Runnables, which can only capture final
            // locals, report failure back to this thread; a fresh array is made for every job.
            final boolean[] success = { true };
         
            try {
                // invokeAndWait blocks until the option check has run on the event thread; an
                // exception thrown by the call itself is only printed and leaves success
                // unchanged.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (!view.acceptsOptions(job.getOptions(), request.getFormat()) ) {
                            System.err.println("Export failed.");
                            success[0] = false;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
         
            // The file is written in a second event-thread task only after this wait and only if
            // the options were accepted.
            waitForEventQueue();
            if (!success[0]) {
                if (!ignoreErrors) {
                    System.exit(-1);
                }
                continue;
            }
         
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        if (view.writeFile(request) == null) {
                            System.err.println("Export failed.");
                            success[0] = false;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
         
            // A failed write with ignoreErrors set just moves on to the next job.
            if (!success[0] && !ignoreErrors) {
                System.exit(-1);
            }
        }

        // Reached whenever no job forced an exit, so this message also prints when some jobs were
        // skipped under ignoreErrors.
        System.out.println();
        System.out.println("Export completed successfully.");
        exitApplication();
    }

    protected void printCommandList() {
        System.out.println("Usage: jpexport \"snapshot file\" [global options]");
    }

    protected String getCommandName() {
        return "view";
    }

    /**
     * printCommandDetails casts its argument back to MainWindow, so it expects the object created
     * here.
     */
    protected GraphModel getCommands() {
        return new MainWindow(true);
    }

    protected void printCommandDetails(GraphModel commands) {
        ((MainWindow) commands).detach();
    }
}
