/*
 * Command-line export of views from a saved session file. handleArgument takes the file, and
 * execute only hands it to FrontendApplication as startup parameters. The export itself runs
 * through the static runExport, which takes the current command instance and processes each export
 * target in a fixed order. The order is: create the exporter, apply the structure options,
 * validate the columns, refresh the view, export the panel, apply the data options, then write the
 * results. UI work runs on the event thread through runTask, with events pumped after each step. A
 * failing step skips the target when errors are ignored and exits with -1 otherwise; with errors
 * ignored, a failed final write marks the run as partially completed.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.menu.display.ExportTarget2;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.settings.Probe2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FrontendExportApplication extends AbstractExportCommand {

    public static final String COMMAND_NAME = "jpexport";

    /**
     * Given as the first argument, prints the probe list and exits with 0 before normal parsing.
     */
    public static final String LIST_PROBES_OPTION = "--listProbes";

    /**
     * Session file to load; set by handleArgument.
     */
    private File viewFile;

    private static FrontendExportApplication getInstance() {
        return (FrontendExportApplication) CommandBase.getCurrent();
    }

    /**
     * Any Throwable raised during the export is printed and ends the process with -1.
     */
    public static void runExport() {
        try {
            getInstance().exportViews();
        }
        catch (Throwable e) {
            e.printStackTrace();
            exit(-1);
        }
    }

    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals(LIST_PROBES_OPTION)) {
            printProbeList();
        }
        return super.parseArguments(args);
    }

    private void printProbeList() {
        printLine(Messages2.getString("probes.id.list.console"));
        printLine("");

        Probe2[] probes = Probe2.values();
        for (Probe2 probe : probes) {
            String probeKey = probe.getKey();
            // The probe ID is the part of the key after its last dot, or the whole key if it has
            // no dot. Example: a.b.Foo gives Foo.
            String probeId = probeKey.substring(probeKey.lastIndexOf(".") + 1);
            printLine("  * " + probe + ": \"" + probeId + "\"");
        }
        printLine("");

        printLine(Messages2.getStringWithFallback("probe.id.explanation.console",
                "For injected and embedded probes, the probe ID is the name of the probe class.\n\n"
                + "For script probes, the probe ID is the one-based numeric index of the\n"
                + "desired script probe in the list of configured script probes.\n"
                + "For example, the ID for the first configured script probe is \"1\"."));
        printLine("");
        exit(0);
    }

    @Override
    protected void handleArgument(LinkedList<String> args) {
        // Takes one positional argument, the view file, and removes it from the list.
        viewFile = toFile(args.removeFirst());
    }

    @Override
    protected void execute() {
        printLine(Messages2.getString("loading.0.console", viewFile));
        // No export happens here; exportViews runs only through runExport.
        FrontendApplication.getInstance().setStartupParams(viewFile, getViewHolder(), getSessionFile());
    }

    private void exportViews() {

        boolean ignoreErrors = isIgnoreErrors();

        boolean partiallyFailed = false;

        for (ExportTarget target : getExportTargets()) {
            String targetName = target.getName();

            printLine(Messages2.getString("exporting.view.0.to.1.console", targetName, target.getOutputFile()));

            ExportTarget2 exportTarget = target.createExporter();
            if (exportTarget == null) {
                if (ignoreErrors) {
                    continue;
                }
                else {
                    exit(-1);
                }
            }

            // A false result means the step failed with errors ignored, since runTask exits
            // otherwise, so the target is skipped.
            if (!exportStructure(target)) continue;

            refreshViews();

            if (!exportColumns(target)) continue;

            closeView(target);
            refreshViews();

            exportView(target);

            if (!exportData(target, exportTarget)) continue;
            
            refreshViews();

            // Reaching this point with false also implies errors are ignored; the target still
            // counts as processed, but the summary reports a partial result.
            if (!exportResults(target, exportTarget)) {
                partiallyFailed = true;
            }
        }

        printLine("");
        if (partiallyFailed) {
            printLine(Messages2.getString("export.partially.completed.console"));
        }
        else {
            printLine(Messages2.getString("export.successful.console"));
        }
        finish();
    }

    private void exportView(final ExportTarget target) {
        // The callable returns exportPanel's result as the task's Boolean, so that result decides
        // success. The return value of runTask is not used, so with errors ignored the loop
        // continues.
        runTask(() -> getViewModel().exportPanel(findView(target)));
    }

    private void closeView(final ExportTarget target) {
        // Refreshes the target's editor view on the event thread and always reports success.
        runTask(() -> {
            BasePanel<FrontendContext> view = findView(target);
            view.refresh();
            return true;
        });
    }

    private void refreshViews() {
        getViewModel().getViewManager().refresh();
        pumpEvents();
    }

    private boolean exportStructure(final ExportTarget target) {
        // Applies the target options to the view found by findViewFor, passing the target name as
        // the second argument.
        return runTask(() -> {
            FilterSectionPanel<FrontendContext> view = findDataView(target);

            boolean propertiesValid = view.applyProperties(target.getOptions(), target.getName());
            if (!propertiesValid) {
                printLine(Messages2.getString("export.failed.console"));
                return false;
            }
            return true;
        });
    }

    private boolean exportData(final ExportTarget target, final ExportTarget2 exportTarget) {
        return runTask(() -> {
            BasePanel<FrontendContext> view = findView(target);

            boolean propertiesValid = view.applyProperties(target.getOptions(), exportTarget.getFormat());
            if (!propertiesValid) {
                printLine(Messages2.getString("export.failed.console"));
                return false;
            }
            return true;
        });
    }

    private boolean exportColumns(ExportTarget target) {
        // Runs on the calling thread rather than through runTask. The allowed options are the
        // view's export columns plus its parent group's items when that list is not null.
        BasePanel<FrontendContext> view = getSessionPanel().findEditorFor(target);

        List<CliOption> options = new ArrayList<CliOption>(view.getExportColumns());
        List<CliOption> summarySupportOptions = view.getParentGroup().getItems();
        if (summarySupportOptions != null) {
            options.addAll(summarySupportOptions);
        }

        boolean valid = validateOptions(options, target.getOptions());
        if (!valid) {
            if (isIgnoreErrors()) {
                return false;
            }
            else {
                exit(-1);
            }
        }

        return true;
    }

    private boolean exportResults(final ExportTarget target, final ExportTarget2 exportTarget) {
        return runTask(() -> {
            BasePanel<FrontendContext> view = findView(target);
            boolean exportSuccessful = view.exportTo(exportTarget) != null;
            if (!exportSuccessful) {
                printLine(Messages2.getString("export.failed.console"));
                return false;
            }
            return true;
        });
    }

    private SessionPanel getSessionPanel() {
        return getViewModel().getSessionPanel();
    }

    private FrontendContext getViewModel() {
        return FrontendApplication.getInstance().getCurrentWindow();
    }

    private FilterSectionPanel<FrontendContext> findDataView(ExportTarget target) {
        FilterSectionPanel view = getSessionPanel().findViewFor(target);
        // An unknown view name exits with -1 even when errors are ignored.
        if (view == null) {
            printLine(Messages2.getString("view.name.0.not.available.console", new Object[] { target.getName() }));
            exit(-1);
        }
        return view;
    }

    private BasePanel<FrontendContext> findView(ExportTarget target) {
        BasePanel<FrontendContext> view = getSessionPanel().findEditorFor(target);
        if (view == null) {
            printLine(Messages2.getString("view.name.0.not.available.console", new Object[] { target.getName() }));
            exit(-1);
        }
        return view;
    }

    /**
     * Runs the task on the event thread and waits for its Boolean. An exception, including the one
     * booleanValue throws on a null result, is printed and counts as failure. Events are pumped in
     * either case. Returns true on success and false on failure when errors are ignored; otherwise
     * it exits with -1.
     */
    private boolean runTask(Callable<Boolean> task) {

        boolean success = false;
        try {
            success = SwingUtils.callOnEventThread(task).booleanValue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        pumpEvents();

        if (!success) {
            if (isIgnoreErrors()) {
                return false;
            }
            else {
                exit(-1);
            }
        }

        return true;
    }

    @Override
    protected void printGlobalUsage() {
        printLine(Messages2.getString("jpexport.usage"));
    }

    @Override
    protected ExportMode getTargetType() {
        return ExportMode.VIEW;
    }

    @Override
    protected ActiveViewHolder createExporter() {
        return new FrontendContext(true);
    }

    @Override
    protected void registerExportTargets(ActiveViewHolder holder, Map<String, List<CliOption>> map) {
        // The cast relies on createExporter above returning a FrontendContext.
        FrontendContext viewHolder = (FrontendContext) holder;
        viewHolder.getSessionPanel().collectExportItems(map);
    }

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        run(new FrontendExportApplication(), args);
    }

}
