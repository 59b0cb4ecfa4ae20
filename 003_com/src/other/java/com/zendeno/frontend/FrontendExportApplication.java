/*
 * Command-line export of views from one saved snapshot. parseArguments handles --listProbes as the
 * first argument, processLeftovers takes the first leftover as the snapshot file, and execute
 * opens it. The exports happen when runExport is called, which runs exportViews on the running
 * application. Each export item passes through a fixed sequence of steps, most run on the event
 * dispatch thread by runChecked, with the GUI validated and the event queue synced between them.
 * When isIgnoreErrors is true a failing step skips the item; otherwise the process exits with -1.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.EdtRunner;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.config.Probe;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.windows.FrontendWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FrontendExportApplication extends ExportCommandApplication {

    public static final String PROGRAM_NAME = "jpexport";

    public static final String LIST_PROBES_OPTION = "--listProbes";

    private File outputFile;

    private static FrontendExportApplication getInstance() {
        return (FrontendExportApplication) getApplication();
    }

    /**
     * Any Throwable from the exports is printed and ends the process with -1.
     */
    public static void runExport() {
        FrontendExportApplication application = getInstance();
        try {
            application.exportViews();
        } catch (Throwable t) {
            t.printStackTrace();

            application.exit(-1);
        }
    }

    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        // Recognised only as the very first argument; listProbes prints the list and exits with 0
        // before the usual parsing.
        if (args.length > 0 && args[0].equals(LIST_PROBES_OPTION)) {
            listProbes();
        }
        return super.parseArguments(args);
    }

    private void listProbes() {
        printLine(Messages.get("probes.id.list.console"));
        printLine("");
        for (Probe probe : Probe.values()) {
            String className = probe.getClassName();
            // Keeps the part after the last dot, e.g. a.b.FooProbe prints as FooProbe. A name
            // without a dot is printed whole, since lastIndexOf gives -1.
            String name = className.substring(className.lastIndexOf(".") + 1);
            printLine("  * " + probe + ": \"" + name + "\"");
        }
        printLine("");
        printLine(Messages.getText("probe.id.explanation.console",
                "For injected and embedded probes, the probe ID is the name of the probe class.\n" +
                        "\n" +
                        "For script probes, the probe ID is the one-based numeric index of the\n" +
                        "desired script probe in the list of configured script probes.\n" +
                        "For example, the ID for the first configured script probe is \"1\"."));
        printLine("");
        exit(0);
    }

    @Override
    protected void processLeftovers(LinkedList<String> leftoverArgs) {
        // Takes only the first leftover argument as the snapshot file; removeFirst throws
        // NoSuchElementException if there is none.
        outputFile = resolveSnapshotFile(leftoverArgs.removeFirst());
    }

    @Override
    protected void execute() {
        console.setStatusMessage(Messages.get("loading.0.console", outputFile));
        FrontendApplication.getInstance().openSnapshot(outputFile, getObfuscator(), getMappingFile());
    }

    private void exportViews() {
        // Holds isIgnoreErrors: when true a failing step skips to the next item, otherwise the
        // process exits with -1.
        boolean failOnError = isIgnoreErrors();
        // Only a failed write clears this, so items skipped at earlier steps still end with the
        // success message.
        boolean allExportsSuccessful = true;

        for (ExportItem exportItem : getExportItems()) {
            String name = exportItem.getName();

            console.setStatusMessage(Messages.get("exporting.view.0.to.1.console", name, exportItem.getOutput()));

            ExportTarget target = exportItem.getTarget();
            if (target == null) {
                if (failOnError) {
                    continue;
                } else {
                    exit(-1);
                }
            }

            // The step order is fixed: view options by name, then the property check,
            // prepareForExport, showing the view, options for the target format, the content
            // update and finally the write, with flushes between.
            if (!checkExportTarget(exportItem)) continue;

            flush();

            if (!validateProperties(exportItem)) continue;

            finishExport(exportItem);

            flush();

            prepareExport(exportItem);

            if (!verifyExportSource(exportItem, target)) continue;

            completeExport(exportItem);

            flush();

            if (!writeExport(exportItem, target)) {
                allExportsSuccessful = false;
                continue;
            }

            printLine(Messages.get("exported.view.0.to.1.console", name, exportItem.getOutput()));
        }

        printLine("");
        if (!allExportsSuccessful) {
            printLine(Messages.get("export.partially.completed.console"));
        } else {
            printSuccess(Messages.get("export.successful.console"));
        }

        complete();
    }

    private void prepareExport(ExportItem exportItem) {
        // The boolean from showView is passed to runChecked, which exits on false unless errors
        // are ignored; the result is not returned.
        runChecked(() -> getViewExporter().showView(getViewDefinition(exportItem)));
    }

    private void finishExport(ExportItem exportItem) {
        runChecked(() -> {
            // Returns true, so only an exception makes this step fail.
            getViewDefinition(exportItem).prepareForExport();
            return true;
        });
    }

    private void flush() {
        // Validates the main window layout and then syncs the event queue, so the next step sees
        // the effects of the previous one.
        getViewExporter().getMainWindow().validateNow();
        syncEventQueue();
    }

    private boolean checkExportTarget(ExportItem exportItem) {
        return runChecked(() -> {
            if (!getExportableView(exportItem).applyOptions(exportItem.getExportOptions(), exportItem.getName())) {
                printError(Messages.get("export.failed.console"));
                return false;
            }
            return true;
        });
    }

    private boolean verifyExportSource(ExportItem exportItem, ExportTarget target) {
        return runChecked(() -> {
            if (!getViewDefinition(exportItem).applyOptions(exportItem.getExportOptions(), target.getFormat())) {
                printError(Messages.get("export.failed.console"));
                return false;
            }
            return true;
        });
    }

    private void completeExport(ExportItem exportItem) {
        // Unlike the neighbouring steps, this runs on the calling thread rather than through
        // runChecked.
        getViewDefinition(exportItem).updateContent();
    }

    private boolean validateProperties(ExportItem exportItem) {
        ExportContext view = getViewRepository().getExportView(exportItem);

        // Combines the view's own CLI options with those of its view settings, when present, so
        // both sets are checked against the item's options.
        List allProperties = new ArrayList<>(view.getCliOptions());
        List displayedProperties = view.getViewSettings().getCliOptions();
        if (displayedProperties != null) {
            allProperties.addAll(displayedProperties);
        }

        // With errors ignored the item is skipped; otherwise the process exits with -1.
        if (!checkOptions(allProperties, exportItem.getExportOptions())) {
            if (isIgnoreErrors()) return false;
            exit(-1);
        }

        return true;
    }

    private boolean writeExport(ExportItem exportItem, ExportTarget target) {
        return runChecked(() -> {
            if (getViewDefinition(exportItem).export(target) == null) {
                printError(Messages.get("export.failed.console"));
                return false;
            }
            return true;
        });
    }

    private StyleResolver getViewRepository() {
        return getViewExporter().getStyleResolver();
    }

    private FrontendSession getViewExporter() {
        return FrontendApplication.getInstance().getSession();
    }

    /**
     * A missing view ends the process with -1 even when errors are ignored; getViewDefinition
     * behaves the same way.
     */
    private ViewContext<FrontendSession> getExportableView(ExportItem exportItem) {
        ViewContext<FrontendSession> view = getViewRepository().getView(exportItem);
        if (view == null) {
            showFailure(Messages.get("view.name.0.not.available.console", exportItem.getName()));
            exit(-1);
        }
        return view;
    }

    private ExportContext<FrontendSession> getViewDefinition(ExportItem exportItem) {
        ExportContext<FrontendSession> view = getViewRepository().getExportView(exportItem);
        if (view == null) {
            showFailure(Messages.get("view.name.0.not.available.console", exportItem.getName()));
            exit(-1);
        }
        return view;
    }

    /**
     * Runs the callable on the event dispatch thread and waits; an exception is printed and counts
     * as false. After syncing the queue, false returns false when errors are ignored and exits
     * with -1 otherwise, so a true return means the step succeeded.
     */
    private boolean runChecked(Callable<Boolean> callable) {
        boolean result = false;
        try {
            result = EdtRunner.invokeAndWait(callable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        syncEventQueue();

        if (!result) {
            if (isIgnoreErrors()) return false;
            exit(-1);
        }

        return true;
    }

    @Override
    protected void printSynopsis() {
        printLine(Messages.get("jpexport.usage"));
    }

    @Override
    protected FrontendWindow createModel() {
        return new FrontendSession(true);
    }

    @Override
    protected ExportKind getExportKind() {
        return ExportKind.VIEW;
    }

    @Override
    protected void registerOptions(FrontendWindow exportableModel, Map<String, List<CliOption>> registeredOptions) {
        // The model is the FrontendSession made by createModel; its StyleResolver registers the
        // view options.
        FrontendSession frontendSession = (FrontendSession) exportableModel;
        StyleResolver viewRepository = frontendSession.getStyleResolver();
        viewRepository.registerOptions(registeredOptions);
    }

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        run(new FrontendExportApplication(), args);
    }
}
