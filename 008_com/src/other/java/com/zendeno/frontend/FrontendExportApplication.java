/*
 * A command line tool that opens a snapshot file and exports one or more of its views, driven by
 * the options parsed in ExportCommandBase. main parses the arguments and opens the snapshot,
 * keeping the object in a static INSTANCE. Other code then calls applySession to copy the optional
 * alternate session's settings and runExport to write the views. Each view passes through four
 * stages: loading its settings, checking its options, applying them and writing the file. A
 * failing stage either skips that view or ends the process with -1, depending on the ignore-errors
 * flag.
 */
package com.zendeno.frontend;

import com.zendeno.model.AnalysisCache;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.ProbeType;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.components.ExportContext;
import com.zendeno.frontend.window.components.Option;
import com.zendeno.frontend.window.components.SelectionView;
import com.sylanex.widgets.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The jpexport command line application for exporting views
 * from snapshots.
 */
public class FrontendExportApplication extends ExportCommandBase {


  public static final String PROGRAM_NAME = "jpexport";

  public static final String LIST_PROBES_OPTION = "-listProbes";

  private static final String SESSION_OPTION = "session";

  /**
   * Set once in main; the static applySession and runExport read the parsed options and snapshot
   * file through it.
   */
  private static FrontendExportApplication INSTANCE;

  public static void main(String[] args) {
    INSTANCE = new FrontendExportApplication();
    try {
      INSTANCE.parseCommandLine(args);
      INSTANCE.openSnapshot();
    }
    catch (Throwable t) {
      t.printStackTrace();
      System.exit(-1);
    }
  }

  private FilterSettings sessionSettings;
  private File snapshotFile;

  /**
   * Does nothing unless a session id was given and found in openSnapshot; otherwise it copies the
   * stored session settings onto the one passed in.
   */
  public static void applySession(FilterSettings session) {
    if (INSTANCE.sessionSettings != null) {
      INSTANCE.sessionSettings.applyTo(session);
    }
  }

  public static void runExport() {
    try {
      INSTANCE.exportViews();
    }
    catch (Throwable t) {
      t.printStackTrace();
      System.exit(-1);
    }
  }


  public FrontendExportApplication() {
    getOptions().add(new Option(SESSION_OPTION, "[session id]", "An alternate session from which the view settings " +
      "should be taken. The session id can be found in the application settings next to the session name. By default, " +
      "the view settings are taken from the session that is embedded inside the snapshot file."));
  }

  @Override
  protected LinkedList<String> parseCommandLine(String[] args) throws IOException {
    // The probe list is only recognised as the very first argument; printProbeList exits with 0,
    // so normal parsing never runs after it.
    if (args.length > 0 && args[0].equals(LIST_PROBES_OPTION)) {
      printProbeList();
    }
    return super.parseCommandLine(args);
  }

  private void printProbeList() {
    System.out.println("The IDs of the available built-in probes are:");
    System.out.println();
    for (ProbeType probe : ProbeType.values()) {
      String className = probe.getAgentClassName();
      // lastIndexOf returns -1 when there is no dot, so adding 1 keeps the whole name; "a.b.Foo"
      // gives "Foo".
      String simpleName = className.substring(className.lastIndexOf(".") + 1);
      System.out.println("  * " + probe.toString() + ": \"" + simpleName + "\"");
    }
    System.out.println();
    System.out.println("For custom probes, the probe ID is the one-based numeric index of the");
    System.out.println("desired custom probe in the list of configured custom probes.");
    System.out.println("For example, the ID for the first configured custom probe is \"1\".");
    System.out.println();
    System.exit(0);  
  }

  @Override
  protected void parseFiles(LinkedList<String> files) {
    // Only the first remaining argument is used as the snapshot path.
    snapshotFile = toFile(files.removeFirst());
  }

  private void openSnapshot() {
    Properties properties = getProperties();
    String sessionId = properties.getProperty(SESSION_OPTION, null);
    // An unknown session id is fatal, with exit code 1, before any snapshot is loaded.
    if (sessionId != null) {
      sessionSettings = AnalysisCache.getInstance().findSession(sessionId);
      if (sessionSettings == null) {
        System.err.println("The session with session id " + sessionId + " could not be found.");
        System.exit(1);
      }
    }

    System.out.println("Loading " + snapshotFile);
    FrontendApplication.getInstance().openFile(snapshotFile);
  }

  private void exportViews() {
    boolean ignoreErrors = isIgnoreErrors();

    // The stages run in a fixed order for every view. The export context must exist, then the data
    // is loaded with parameter dialogs allowed, the options are checked against the view's items,
    // the settings are applied and finally the file is written. Any false result skips the rest of
    // that view.
    for (ExportSpec view : getExports()) {
      String viewName = view.getViewName();
      System.out.println("Exporting view " + viewName + " to " + view.getOutputPath());

      ExportContext context = view.getExportContext();
      if (context == null) {
        if (!ignoreErrors) {
          System.exit(-1);
        }
        continue;
      }

      if (!exportData(view)) {
        continue;
      }
      if (!validateView(view)) {
        continue;
      }
      if (!exportWithSettings(view, context)) {
        continue;
      }

      writeViewFile(view, context);
    }
    System.out.println();
    System.out.println("Export completed successfully.");

    // Reached only if no stage ended the process, so views that were skipped under ignore-errors
    // still lead to the success message.
    exitApplication();
  }

  private boolean exportData(final ExportSpec view) {
    Callable<Boolean> task = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // Only this first stage may show a parameter dialog when looking up the view; the later
        // stages look it up again with dialogs disabled.
        SelectionView<MainWindow> viewSession = loadViewSession(view, true);
        if (!viewSession.getExportContext().applySettings(view.getProperties(), view.getViewName())) {
          System.err.println("Export failed.");
          return false;
        }

        return true;
      }
    };

    return runExportTask(task);
  }

  private boolean exportWithSettings(final ExportSpec view, final ExportContext context) {
    Callable<Boolean> task = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        SelectionView<MainWindow> viewSession = loadViewSession(view, false);
        if (!viewSession.exportWithProperties(view.getProperties(), context.getFormat())) {
          System.err.println("Export failed.");
          return false;
        }

        return true;
      }
    };

    return runExportTask(task);
  }

  private boolean validateView(ExportSpec view) {
    SelectionView selectionView = getViewRegistry().findViewByName(view.getViewName(), false);

    // The accepted option names are the view's own items plus any optional items from its export
    // context.
    List items = new ArrayList();
    items.addAll(selectionView.getItems());
    List optionalItems = selectionView.getExportContext().getOptionalItems();
    if (optionalItems != null) {
      items.addAll(optionalItems);
    }
    // Under ignore-errors a failed check only skips this view; otherwise the process ends with -1.
    if (!checkOptions(items, view.getProperties())) {
      if (isIgnoreErrors()) {
        return false;
      }
      else {
        System.exit(-1);
      }
    }
    return true;
  }

  private boolean writeViewFile(final ExportSpec view, final ExportContext context) {
    Callable<Boolean> task = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        SelectionView<MainWindow> viewSession = loadViewSession(view, false);
        if (viewSession.exportView(context) == null) {
          System.err.println("Export failed.");
          return false;
        }
        return true;
      }
    };

    return runExportTask(task);
  }

  private SessionViewPanel getViewRegistry() {
    return FrontendApplication.getInstance().getFirstSessionWindow().getSessionViewPanel();
  }

  private SelectionView<MainWindow> loadViewSession(ExportSpec view, boolean allowParameterDialog) {
    String viewName = view.getViewName();
    // An unknown view name always ends the process with -1, even when errors are being ignored.
    SelectionView viewSession = getViewRegistry().findViewByName(viewName, allowParameterDialog);
    if (viewSession == null) {
      System.err.println("The view name \"" + viewName + "\" is not available.");
      System.exit(-1);
    }
    return viewSession;
  }

  private boolean runExportTask(Callable<Boolean> task) {
    boolean success = false;
    try {
      // A thrown exception is printed and counts as failure. The event queue is flushed after
      // every task, whether it succeeded or not, before the result is judged.
      success = ScreenUtils.runCallable(task);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    flushEventQueue();
    if (!success) {
      if (isIgnoreErrors()) {
        return false;
      }
      else {
        System.exit(-1);
      }
    }
    return true;
  }

  @Override
  protected void printUsage2() {
    System.out.println("Usage: jpexport \"snapshot file\" [global options]");
  }

  @Override
  protected String getCommandTypeName() {
    return "view";
  }

  @Override
  protected BaseWindow createOptions() {
    // The window built here is what printOptions casts back to MainWindow to list the view
    // options.
    return new MainWindow(true);
  }

  @Override
  protected void printOptions(BaseWindow bw) {
    ((MainWindow) bw).showOptions();
  }
}
