/*
 * Command-line export tool that loads a snapshot and writes the requested views to files. main
 * parses the arguments, optionally resolves an alternate session, and starts the application on
 * the snapshot. Once the snapshot is loaded, setSession and runExport act on the static instance,
 * so they work only after main has assigned it. Each export request passes through writer
 * creation, view preparation, option checking, data export and content export. The event-thread
 * steps are each followed by flushing pending data and waiting for the event thread. A failed step
 * exits with -1, unless errors are ignored, in which case that request is skipped.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeType;
import com.zendeno.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class FrontendExportApplication extends ExportApplication
{
    public static final String PROGRAM_NAME = "jpexport";
    /**
     * Recognised only as the very first argument.
     */
    public static final String LIST_PROBES_OPTION = "--listProbes";
    
    private static final String SESSION_OPTION = "session";
    
    /**
     * Set by main; the static entry points dereference it without checking.
     */
    private static FrontendExportApplication instance;
    /**
     * Non-null only when the session option named an existing session.
     */
    private Session viewSession;
    private File snapshotFile;

    
    public static void main(String[] args) {
        instance = new FrontendExportApplication();
        try {
            instance.parseArguments(args);
            instance.loadSnapshot();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Without an alternate session this does nothing; otherwise the given session is passed to
     * copyFrom on the alternate session.
     */
    public static void setSession(Session session) {
        if (instance.viewSession != null) {
            instance.viewSession.copyFrom(session);
        }
    }

    public static void runExport() {
        try {
            instance.exportViews();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            System.exit(-1);
        }
    }
    
    
    public FrontendExportApplication() {
        getOptionList().add(new CliOption(SESSION_OPTION, "[session id]", "An alternate session from which the view settings should be taken. The session id can be found in the application settings next to the session name. By default, the view settings are taken from the session that is embedded inside the snapshot file."));
    }
    
    @Override
    protected LinkedList parseArguments(String[] args) throws IOException
    {
        if (args.length > 0 && args[0].equals(LIST_PROBES_OPTION)) {
            // printProbeList ends with System.exit(0), so super.parseArguments is not reached in
            // this case.
            printProbeList();
        }
        
        return super.parseArguments(args);
    }

    private void printProbeList() {
        System.out.println("The IDs of the available built-in probes are:");
        System.out.println();
        for (ProbeType probeType : ProbeType.values()) {
            String name = probeType.getProbeClassName();
            // Keeps the text after the last dot; for "a.b.Foo" lastIndexOf gives 3 and the result
            // is "Foo", while a name without a dot is kept whole.
            String s = name.substring(name.lastIndexOf(".") + 1);
            System.out.println("  * " + probeType.toString() + ": \"" + s + "\"");
        }
        System.out.println();
        System.out.println("For custom probes, the probe ID is the one-based numeric index of the");
        System.out.println("desired custom probe in the list of configured custom probes.");
        System.out.println("For example, the ID for the first configured custom probe is \"1\".");
        System.out.println();
        System.exit(0);
    }
    
    @Override
    protected void processArguments(LinkedList list)
    {
        // The first argument left after option parsing is taken as the snapshot file.
        snapshotFile = toSnapshotFile((String)list.removeFirst());
    }
    
    private void loadSnapshot()
    {
        String sessionId = getOptions().getProperty(SESSION_OPTION, null);
        // An unknown session id ends the process with status 1 before any snapshot is loaded.
        if (sessionId != null) {
            viewSession = ConfigStore.getInstance().findSessionById(sessionId);
            if (viewSession == null) {
                System.err.println("The session with session id " + sessionId + " could not be found.");
                System.exit(1);
            }
        }
		
        System.out.println("Loading " + snapshotFile);
        FrontendApplication.getInstance().startApplication(snapshotFile);
    }
    
    private void exportViews()
    {
        boolean isIgnoreErrors = isIgnoreErrors();
        // The steps run in a fixed order for each request, and the cache is cleared before the
        // data collection and before the content export.
        for (ExportRequest feature : (List<ExportRequest>)getExports()) {
            String viewName = feature.getName();

            System.out.println("Exporting view " + viewName + " to " + feature.getOutputFile());
            
            ExportTarget exportTarget = feature.createWriter();
            // A null writer exits with -1, unless errors are ignored, in which case the request is
            // skipped.
            if (exportTarget == null) {
                if (isIgnoreErrors) {
                    continue;
                }
                else {
                    System.exit(-1);
                }
            }

            if (!prepareView(feature)) {
                continue;
            }
            
            clearViewCache();
            
            if (!collectViewData(feature)) {
                continue;
            }
            
            if (!exportViewData(feature, exportTarget)) {
                continue;
            }

            clearViewCache();
            
            if (!exportViewContent(feature, exportTarget)) {
                continue;
            }
        }
        
        // Printed whenever the loop finishes, including when some requests were skipped because
        // errors are ignored.
        System.out.println();
        System.out.println("Export completed successfully.");

        shutdown();
    }

    /**
     * Flushes pending session data and then waits for the event thread to catch up, so the next
     * step works on the updated view.
     */
    private void clearViewCache()
    {
        getFrontendWindow().getSessionControl().flushPendingData();
        waitForEventThread();
    }

    private boolean prepareView(ExportRequest feature)
    {
        return runOnEventThread(new ExportPageTask(this, feature));
    }
    
    private boolean exportViewData(ExportRequest feature, ExportTarget exportTarget)
    {
        return runOnEventThread(new ExportDataTask(this, feature, exportTarget));
    }

    private boolean collectViewData(ExportRequest feature)
    {
        // The column list of the view and any extra sections of its parent container together form
        // the set of allowed options.
        ExportView exportView = getViewManager().findCollectionFor(feature, false);

        List files = new ArrayList();
        files.addAll(exportView.getColumns2());
        List extraSections = exportView.getParentContainer().getExtraSections();
        if (extraSections != null) {
            files.addAll(extraSections);
        }

        // Every option given for the view must be one of the view's and its container's options.
        if (!checkOptions(files, feature.getOptions())) {
            if (isIgnoreErrors()) {
                return false;
            }
            System.exit(-1);
        }
        return true;
    }
    
    private boolean exportViewContent(ExportRequest feature, ExportTarget exportTarget)
    {
        return runOnEventThread(new ExportCheckedTask(this, feature, exportTarget));
    }

    private SnapshotView getViewManager()
    {
        return getFrontendWindow().getSessionView();
    }
    
    private FrontendFrame getFrontendWindow()
    {
        return FrontendApplication.getInstance().getFirstSession();
    }
    
    /**
     * Never returns null: a missing view prints an error and exits with -1.
     */
    SectionContainer findView(ExportRequest feature)
    {
        SectionContainer sections = getViewManager().getSectionFor(feature);
        if (sections == null) {
            System.err.println("The view name \"" + feature.getName() + "\" is not available.");
            System.exit(-1);
        }

        return sections;
    }

    /**
     * Like findView, a missing result ends the process with -1 instead of returning null.
     */
    ExportView findViewResult(ExportRequest feature, boolean exportContent)
    {
        ExportView exportView = getViewManager().findCollectionFor(feature, exportContent);
        if (exportView == null) {
            System.err.println("The view name \"" + feature.getName() + "\" is not available.");
            System.exit(-1);
        }

        return exportView;
    }

    /**
     * Runs the Callable on the event thread and reads its result as a Boolean. An exception leaves
     * the result false. The method always waits for the event thread afterwards. It returns true
     * only on success, returns false on failure when errors are ignored, and exits with -1
     * otherwise.
     */
    private boolean runOnEventThread(Callable callable)
    {
        boolean result = false;
        try {
            result = (Boolean)SwingUtils.callOnEdt(callable);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        waitForEventThread();
        if (!result) {
            if (isIgnoreErrors()) {
                return false;
            }
            System.exit(-1);
        }
        return true;
    }
    
    @Override
    protected void printFormatHelp()
    {
        System.out.println("Usage: " + PROGRAM_NAME + " \"snapshot file\" [global options]");
    }
    
    @Override
    protected String getKindName()
    {
        return "view";
    }
    
    /**
     * Returns a new FrontendFrame built with true, which printAvailableOptions later casts back
     * and refreshes.
     */
    @Override
    protected BaseFrame getAvailableOptions()
    {
        return new FrontendFrame(true);
    }

    @Override
    protected void printAvailableOptions(BaseFrame baseFrame)
    {
        FrontendFrame frame = (FrontendFrame)baseFrame;
        frame.refreshView();
    }
}
