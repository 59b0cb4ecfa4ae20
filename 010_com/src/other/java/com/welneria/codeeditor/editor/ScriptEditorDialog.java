/*
 * Provides an abstract dialog for editing a Java script or expression, with the code editor, a
 * help/signature pane, an error pane and a marker area. Every `EditorServices` request is
 * forwarded to the analysis service from `EclipseAnalysis`, always with the one shared
 * `OffsetMapper` context. The request runs on the caller's thread, or runs on a single shared
 * background thread and hands its result to a callback on the event thread. `initEclipseAnalysis`
 * must install the service first, or every request yields null. `showCompileResult` supplies the
 * context that later requests write the script text into. Subclasses provide the completion
 * sources, the compiling and the project/runtime settings. Formatter settings come from an
 * optional profile file and are cached until a key built from that file and the tab size changes.
 */
package com.welneria.codeeditor.editor;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.Icons;
import com.welneria.codeeditor.config.ActionIds;
import com.welneria.codeeditor.config.Settings;
import com.welneria.codeeditor.config.SettingsProvider;
import com.welneria.codeeditor.analysis.AnalysisItem;
import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.AnalysisService;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.HoverInfo;
import com.welneria.codeeditor.analysis.ImportsResult;
import com.welneria.codeeditor.analysis.Inspection;
import com.welneria.codeeditor.analysis.InspectionFix;
import com.welneria.codeeditor.analysis.JavadocResult;
import com.welneria.codeeditor.analysis.RefactoringResult;
import com.welneria.codeeditor.analysis.SignatureResult;
import com.welneria.codeeditor.analysis.SourceRange;
import com.welneria.codeeditor.analysis.SymbolInfo;
import com.welneria.codeeditor.analysis.eclipse.EclipseAnalysis;
import com.welneria.codeeditor.compiler.CompileException;
import com.welneria.codeeditor.compiler.OffsetMapper;
import com.welneria.codeeditor.compiler.ProjectLocator;
import com.welneria.codeeditor.compiler.TypeLookup;
import com.welneria.codeeditor.ui.CodeEditor2;
import com.welneria.codeeditor.ui.EditorDialog;
import com.welneria.codeeditor.ui.TextEditor;
import com.welneria.framework.AppServices;
import com.welneria.framework.gui.ActionRegistry;
import com.welneria.framework.gui.BusyDialogs;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.MessageBanner;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.ColorFormat;
import com.welneria.framework.util.Identifiers;
import com.welneria.framework.util.JavaVersions;
import com.install4j.api.Util;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public abstract class ScriptEditorDialog extends EditorDialog implements EditorServices {

  public static final Icon scriptIcon = Icons.getSizedIcon("java_code.svg", 48);

  /**
   * This is the component name given to the panel that holds the editor and its marker area.
   */
  public static final String scriptPanelName = "scriptPanel";

  public static final KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 64);

  /**
   * The task returns its failure instead of throwing it, so both the direct path and the
   * progress-dialog path end with one Exception value. A non-Exception Throwable is wrapped in a
   * RuntimeException.
   */
  protected void initEclipseAnalysis(Window owner, File source, File compile) {
    Callable<Exception> runnable = () -> {
      try {
        EclipseAnalysis.install(source, compile, getExtraClasspath(), collectParameters());
        return null;
      } catch (Exception ex) {
        return ex;
      } catch (Throwable th) {
        return new RuntimeException(th);
      }
    };
    Exception ex;
    // If the analysis is already loaded, the install runs on the calling thread with no progress
    // dialog. Otherwise `BusyDialogs` runs it with a loading label, and its result is cast back to
    // Exception.
    if (EclipseAnalysis.isAvailable()) {
      try {
        // already loaded, run directly
        ex = runnable.call();
      } catch (Exception ex1) {
        ex = null;
      }
    } else {
      // show progress while the analysis is loaded
      ex = (Exception) BusyDialogs.runWithProgress(runnable, EditorMessages.getString("loading.code.editor.label"), owner);
    }
    if (ex != null) {
      ex.printStackTrace();
      showErrorDialog(owner, ex, EditorMessages.getString("script.edit.eclipse.error"));
    }
  }

  /**
   * This is empty by default; subclasses can override it to add classpath entries to the analysis
   * install.
   */
  protected List<String> getExtraClasspath() {
    return Collections.emptyList();
  }

  /**
   * This builds the item list handed to `EclipseAnalysis.install`; the list is filled only through
   * `addSnippets`.
   */
  private List<AnalysisItem> collectParameters() {
    List<AnalysisItem> parameters = new ArrayList<>();
    addSnippets(parameters);
    return parameters;
  }

  /**
   * The default adds one snippet, reachable by the abbreviations "serr" and "syserr", which
   * expands to a System.err.println call. An override that does not call super drops it.
   */
  protected void addSnippets(List<AnalysisItem> parameters) {
    parameters.add(new AnalysisItem(List.of("serr", "syserr"), "System.err.println($${0});", EditorMessages.getString("stderr.snippet.description")));
  }

  /**
   * The owner is resolved to a window: the owner itself if it is a Window, otherwise its nearest
   * Window ancestor.
   */
  private static void showErrorDialog(Component owner, Exception ex, String title) {
    Window ownerWindow;
    if (owner instanceof Window window) {
      ownerWindow = window;
    } else {
      ownerWindow = (Window) SwingUtilities.getAncestorOfClass(Window.class, owner);
    }
    ErrorReporter er = new ErrorReporter(ownerWindow);
    er.setMessage(title + " " + EditorMessages.getString("error.message.label"));
    er.setFooter(EditorMessages.getString("report.error.to.0", "support@vendor.example"));
    er.setTitle(EditorMessages.getString("initialization.error.title"));
    er.setDetails(Identifiers.getStackTrace(ex));
    er.setVisible(true);
  }

  /**
   * This text appears in the empty-script alert and, with its newlines turned into spaces, as the
   * footer of the compile error dialog.
   */
  private static final String scriptHint
          = EditorMessages.getText("script.edit.expression.or.return", "Please enter either an expression or a sequence of java commands\nwith a return statement of the required type as the last line of the script.");

  /**
   * This flag is static, so once the shortcut banner has been shown in any dialog, no later dialog
   * runs the hotkey check again.
   */
  private static boolean completeShortcutWarningShown;
  /**
   * One thread is shared by every dialog, so background analysis requests run one at a time in the
   * order they are submitted.
   */
  private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  private static final Dimension preferredSize = new Dimension(1000, 650);

  /**
   * These are the cached formatter settings; they are valid only while `computeSettingsKey` still
   * returns `settingsTimestamp`.
   */
  private Map<String, String> formatterSettings;
  private long settingsTimestamp;
  private HtmlTextPane signatureArea;
  private HtmlTextPane errorArea;
  private ErrorReporter compileErrorDialog;
  /**
   * This context is set by `showCompileResult`; `runAnalysisSafely` writes the current script text
   * into it before each task.
   */
  private OffsetMapper analysisContext;
  /**
   * This panel is kept so the shortcut warning banner can be docked at its top later.
   */
  private JPanel scriptPanel;

  protected abstract List<LibraryEntry> getCompletionSources() throws IOException;

  protected abstract void compileScript(String text) throws CompileException, IOException;

  protected abstract Settings getProjectSettings();

  protected abstract Settings getRuntimeSettings();

  protected ScriptEditorDialog(Window owner) {
    super(owner);
  }

  @Override
  public void setVisible(boolean visible) {
    // The hotkey check is queued on the event thread, so it runs after the dialog has been shown.
    // It is skipped once the warning has been shown.
    if (visible && !completeShortcutWarningShown) {
      EventQueue.invokeLater(this::reserveSystemHotkeys);
    }
    super.setVisible(visible);
  }

  /**
   * The context is stored before `inspectCode` runs, so the new inspection pass analyzes against
   * it. The error area is visible only when `keywords` is non-null, and the same list decides
   * whether the help text mentions parameters.
   */
  protected void showCompileResult(OffsetMapper analysisContext, List<String> keywords, String error) {
    this.analysisContext = analysisContext;
    getEditorView().setKeywords(keywords);
    errorArea.setText(error);
    errorArea.setVisible(keywords != null);
    StringBuilder message = new StringBuilder();
    appendHelpText(keywords, message);
    signatureArea.setText(message.toString());
    getEditorModel().inspectCode();
  }

  /**
   * The parameters label is added only for a non-null, non-empty list, so a script without
   * parameters gets the base text alone.
   */
  protected void appendHelpText(List<String> parameters, StringBuilder message) {
    message.append(EditorMessages.getText("expression.or.script", "Please enter an expression (no trailing semicolon) or a script (ends with a return statement) that consists of regular Java code."));
    if (parameters != null && !parameters.isEmpty()) {
      message.append(" ");
      message.append(EditorMessages.getString("parameters.available.label"));
    }
  }

  @Override
  public OffsetMapper getAnalysisContext() {
    return analysisContext;
  }

  @Override
  public int getIndentWidth() {
    // For example, the default factor 1 and a tab size of 4 give an indent width of 4.
    return getIndentFactor() * getTabSize();
  }

  @Override
  public ExecutorService getExecutor() {
    return backgroundExecutor;
  }

  /**
   * The tab size comes from the formatter settings. `loadFormatterSettingsFromFile` always puts
   * this key, but a profile file can replace it. A non-numeric value falls back to 4.
   */
  private int getTabSize() {
    try {
      return Integer.parseInt(getFormatterSettings().get("org.eclipse.jdt.core.formatter.tabulation.size"));
    } catch (NumberFormatException ex) {
      ex.printStackTrace();
    }
    return 4;
  }

  protected int getIndentFactor() {
    return 1;
  }

  /**
   * A script that is empty or only whitespace gets an information alert with the script hint, and
   * no compile is attempted.
   */
  @Override
  public void testCompile() {
    final String text = getScriptText();
    if (text.trim().isEmpty()) {
      AppServices.getInstance().showAlert(this, EditorMessages.getString("empty.script.alert"), EditorMessages.getString("empty.script.message") + "\n\n" + scriptHint, JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // Compilation runs under a progress dialog. The lambda returns the exception so it can be
    // sorted below: null means success, a CompileException opens the error dialog, and anything
    // else opens an alert.
    Exception ex = BusyDialogs.runWithProgress(() -> {
      try {
        compileScript(text);
        return null;
      } catch (Exception ex1) {
        return ex1;
      }
    }, EditorMessages.getString("compiling.script.label"), this);

    if (ex == null) {
      AppServices.getInstance().showAlert(this, EditorMessages.getString("script.compiles.alert"), null, JOptionPane.INFORMATION_MESSAGE);
    } else if (ex instanceof CompileException) {
      showCompileError(ex.getMessage());
    } else {
      ex.printStackTrace();
      AppServices.getInstance().showAlert(this, EditorMessages.getString("script.compilation.error.alert"), EditorMessages.getString("script.compilation.error.message") + "\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The error dialog is built once and reused; each later call only replaces its details.
   */
  private void showCompileError(String error) {
    if (compileErrorDialog == null) {
      compileErrorDialog = new ErrorReporter(this);
      compileErrorDialog.setMessage(EditorMessages.getString("script.edit.compile.error"));
      compileErrorDialog.setFooter(scriptHint.replace('\n', ' '));
      compileErrorDialog.setTitle(EditorMessages.getString("script.error.title"));
    }
    compileErrorDialog.setDetails(error);
    compileErrorDialog.setVisible(true);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    errorArea = new HtmlTextPane();
    // Only ACTIVATED events act; hover enter and exit events on links are ignored.
    errorArea.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // switch to Javadoc
        applyHyperlink(e.getDescription());
      }
    });
    signatureArea = new HtmlTextPane();
  }

  /**
   * Show the Javadoc for class as indicated by hyperlink.
   *
   * @param hyperlink The class name from the hyperlink
   */
  protected void applyHyperlink(String hyperlink) {
    getEditorView().showJavadoc(hyperlink);
  }

  @Override
  protected void fillContentPane(JPanel dialogContentPane) {
    dialogContentPane.add(createContentPanel());
  }

  private JPanel createContentPanel() {
    // With hidemode 3, an invisible component takes no space, so hiding `errorArea` collapses its
    // row. The icon spans both rows at the left.
    JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3", "[]para[grow]", "[]unrel[]"));
    panel.add(new JLabel(scriptIcon), "spany 2, aligny top");
    panel.add(signatureArea, "gaptop 4, w 100, grow");
    panel.add(errorArea, "grow, w 100, skip, newline");
    panel.setBorder(getContentBorder());
    return panel;
  }

  /**
   * This is the same object as `getEditorModel`, cast to AbstractCodeEditor, so that CodeEditor2
   * instance must also be an AbstractCodeEditor.
   */
  public AbstractCodeEditor<?, ?> getEditorView() {
    return (AbstractCodeEditor<?, ?>) getEditorModel();
  }

  protected void appendExpectedType(StringBuilder sb, Class<?> expectedType) {
    appendExpectedTypeName(sb, expectedType.getCanonicalName());
  }

  /**
   * This appends a new HTML line, "expected return type is", followed by the type in bold, which
   * becomes a link when the name is qualified.
   */
  protected void appendExpectedTypeName(StringBuilder sb, String expectedType) {
    sb.append("<br>");
    sb.append(EditorMessages.getString("expected.return.type.is"));
    sb.append(" <b>");
    appendTypeName(sb, expectedType);
    sb.append("</b>");
  }

  protected void appendTypeLink(StringBuilder sb, Class<?> type, String arg, List<String> parameters) {
    appendParameterEntry(sb, type.getCanonicalName(), arg, parameters);
  }

  /**
   * A resolved type is shown by its resolved name. An unresolved one shows its written name
   * followed by a red not-found marker.
   */
  protected void appendTypeEntry(StringBuilder sb, TypeLookup typeResult, String name, List<String> parameters) {
    if (typeResult.isResolved()) {
      appendParameterEntry(sb, typeResult.getResolvedName(), name, parameters);
    } else {
      appendEntry(sb, typeResult.getTypeName(), buildNotFoundMessage(), name, parameters);
    }
  }

  private String buildNotFoundMessage() {
    StringBuilder nf = new StringBuilder();
    nf.append(" <font color=\"AA0000\">[");
    appendNotFoundText(nf);
    nf.append("]");
    nf.append("</font>");
    return nf.toString();
  }

  protected void appendNotFoundText(StringBuilder nf) {
    nf.append(EditorMessages.getString("not.found.in.classpath"));
  }

  protected void appendParameterEntry(StringBuilder sb, String type, String arg, List<String> parameters) {
    appendEntry(sb, type, "", arg, parameters);
  }

  /**
   * This appends one HTML list line: three non-breaking spaces, a dash, the formatted type, the
   * extra text, then the argument in bold. As a side effect, it also adds the argument name to
   * `parameters`.
   */
  protected void appendEntry(StringBuilder sb, String type, String extra, String arg, List<String> parameters) {
    sb.append("&#160;&#160;&#160;- ");
    appendTypeName(sb, ColorFormat.format(type, false, false));
    sb.append(extra);
    sb.append("&#160;&#160;<b>");
    sb.append(arg);
    sb.append("</b><br>");
    parameters.add(arg);
  }

  private static String stripGenerics(String type) {
    // Works on HTML-escaped text: generics appear as &lt; after ColorFormat, and the link target
    // keeps only the raw type. For example, java.util.List&lt;String&gt; links to java.util.List.
    int pos = type.indexOf("&lt;");
    if (pos > -1) {
      return type.substring(0, pos);
    } else {
      return type;
    }
  }

  private void appendTypeName(StringBuilder sb, String type) {
    if (!isQualifiedName(type)) {
      sb.append(type);
    } else {
      sb.append("<a href=\"");
      sb.append(stripGenerics(type));
      sb.append("\">");
      sb.append(type);
      sb.append("</a>");
    }
  }

  /**
   * For example, "java.lang.String" counts as qualified and becomes a link, while "int" and
   * "java.lang.String[]" stay plain text.
   */
  protected boolean isQualifiedName(String typeName) {
    return typeName.contains(".") && !typeName.contains("[");
  }

  @Override
  protected void configureToolBar(ToolBarBuilder builder) {
    super.configureToolBar(builder);
    // A spacer is placed at `toolBarIndex` and the editor's toolbar action right after it.
    builder.addSpacer(toolBarIndex);
    builder.addAction(getEditorView().getOptions().getToolBarAction(), toolBarIndex + 1);
  }

  @Override
  protected void configureMenuBar(MenuBuilder builder) {
    super.configureMenuBar(builder);
    MenuBuilder codeMenu = new MenuBuilder();
    getEditorView().getOptions().fillCodeMenu(codeMenu);
    builder.addAction(createMenu(EditorMessages.getString("code.menu"), codeMenu), MenuBuilder.PRIORITY_NORMAL);
  }

  @Override
  protected Dimension getInitialSize() {
    return preferredSize;
  }

  /**
   * The superclass editor is cast to CodeEditor2; every editor accessor here goes through this
   * cast.
   */
  public CodeEditor2 getEditorModel() {
    return (CodeEditor2) super.getTextEditor();
  }

  @Override
  protected JComponent createEditorComponent(CodeEditor2 model) {
    // The editor fills the center and its marker area docks on the east.
    scriptPanel = new JPanel(new MigLayout("insets 0, hidemode 3"));
    scriptPanel.setName(scriptPanelName);
    scriptPanel.add(model, "dock center");
    scriptPanel.add(model.getMarkerArea(), "dock east");
    return scriptPanel;
  }

  @Override
  public void complete(String text, int offset, boolean outline, Consumer<List<CompletionItem>> callback) {
    // Completion runs in the background; a failure is shown as an error dialog, and the callback
    // then receives null.
    runAnalysisInBackground(text, (service, context) -> service.complete(context, offset, outline), ex -> showErrorDialog(getPopupOwner(), ex, EditorMessages.getString("script.edit.code.completion.error")), callback);
  }

  @Override
  public void applyCompletion(CompletionItem result) {
    // This runs on the caller's thread without touching the context text. A failure is rethrown
    // wrapped in a RuntimeException.
    runAnalysisSimple((service, context) -> {
      service.applyCompletion(result);
      return null;
    });
  }

  @Override
  public CompletionItem getCompletion(String text, int offset) {
    // Synchronous requests like this one run on the caller's thread. Failures surface as
    // RuntimeException, and the result is null when the analysis is not installed.
    return runAnalysis(text, (service, context) -> service.getCompletion(context, offset));
  }

  @Override
  public void getHoverInfo(String text, int offset, Consumer<HoverInfo> callback) {
    runAnalysisAsync(text, (service, context) -> service.getHoverInfo(context, offset), callback);
  }

  @Override
  public List<Inspection> inspect(String text) {
    return runAnalysis(text, AnalysisService::inspect);
  }

  @Override
  public SignatureResult getSignature(String text, int offset, boolean typeNames) {
    return runAnalysis(text, (service, context) -> service.getSignature(context, offset, typeNames));
  }

  @Override
  public void refactor(String text, int offset, String target, Consumer<RefactoringResult> callback) {
    runAnalysisAsync(text, (service, context) -> service.refactor(context, offset, target), callback);
  }

  @Override
  public RefactoringResult formatOnType(String text, int offset, char ch) {
    return runAnalysis(text, (service, context) -> service.formatOnType(context, offset, ch, getFormatterSettings()));
  }

  @Override
  public RefactoringResult formatRange(String text, SourceRange range) {
    return runAnalysis(text, (service, context) -> service.formatRange(context, range, getFormatterSettings()));
  }

  @Override
  public AnalysisResult analyze(String text, int offset) {
    return runAnalysis(text, (service, context) -> service.analyze(context, offset));
  }

  @Override
  public SymbolInfo findSymbol(String text, String name, boolean parameter) {
    return runAnalysis(text, (service, context) -> service.findSymbol(context, name, parameter));
  }

  @Override
  public void organizeImports(String text, Consumer<ImportsResult> callback) {
    runAnalysisAsync(text, AnalysisService::organizeImports, callback);
  }

  @Override
  public List<InspectionFix> getFixes(String text, List<Inspection> inspections) {
    return runAnalysis(text, (service, context) -> service.getFixes(context, inspections, getEditorView().getSettingsProvider().getTabSize()));
  }

  @Override
  public void computeFixes(final String text, List<Inspection> problems, Consumer<List<InspectionFix>> callback) {
    // This does the same work as `getFixes`, but on the background thread, with the result
    // delivered to the callback.
    runAnalysisAsync(text, (service, context) -> service.getFixes(context, problems, getEditorView().getSettingsProvider().getTabSize()), callback);
  }

  @Override
  public void computeFixesAt(String text, int icl, int offset, int delta, List<Inspection> problems, Consumer<List<InspectionFix>> callback) {
    runAnalysisAsync(text, (service, context) -> service.getFixesAt(context, icl, offset, delta, problems, getEditorView().getSettingsProvider().getTabSize()), callback);
  }

  @Override
  public String resolveName(String text) {
    // The text goes straight to the service as the name to resolve; the context keeps its current
    // text.
    return runAnalysisSimple((service, context) -> service.resolveName(text));
  }

  @Override
  public void getJavadoc(String text, int offset, Consumer<JavadocResult> callback) {
    runAnalysisInBackground(text, (service, context) -> service.getJavadoc(context, offset), ex -> showErrorDialog(getPopupOwner(), ex, EditorMessages.getString("script.edit.javadoc.error")), callback);
  }

  @Override
  public void getJavadocForClass(String text, Consumer<JavadocResult> callback) {
    // The text here is a class name, so the context is not updated. Failures are shown as an error
    // dialog.
    runAnalysisAsyncWithErrors((service, context) -> service.getJavadocForClass(text), ex -> showErrorDialog(getPopupOwner(), ex, EditorMessages.getString("script.edit.javadoc.error")), callback);
  }

  @Override
  public void configureAnalysis() {
    // The service is configured with the completion sources, the project file, and the classpath
    // from the project and runtime settings. It then gets the default script. Failures are shown
    // as an error dialog, not thrown.
    runAnalysisWithErrors((service, context) -> {
      service.configure(getCompletionSources(), getProjectFile(), ProjectLocator.forSettings(getProjectSettings(), getRuntimeSettings()).getClasspath());
      service.setDefaultScript(getDefaultScript());
      return null;
    }, (Exception ex) -> {
      showErrorDialog(getPopupOwner(), ex, EditorMessages.getString("script.edit.eclipse.config.error"));
    });
  }

  // internal
  private <T> T runAnalysis(String text, AnalysisTask<T> task) {
    return runAnalysisSafely(text, task, null);
  }

  private <T> T runAnalysisWithErrors(AnalysisTask<T> task, ErrorHandler handler) {
    return runAnalysisSafely((String) null, task, handler);
  }

  private <T> T runAnalysisSimple(AnalysisTask<T> task) {
    return runAnalysisSafely((String) null, task, (ErrorHandler) null);
  }

  /**
   * This returns null when the analysis is not installed. A non-null text replaces the context's
   * text before the task runs, and a null text leaves the context as it is. With a handler, a
   * failure is reported and null is returned; without one, it is rethrown wrapped in a
   * RuntimeException.
   */
  private <T> T runAnalysisSafely(String text, AnalysisTask<T> task, ErrorHandler handler) {
    if (!EclipseAnalysis.isAvailable()) {
      return null;
    }
    try {
      if (text != null) {
        analysisContext.setText(text);
      }
      return task.execute(EclipseAnalysis.getService(), analysisContext);
    } catch (Exception ex) {
      if (handler != null) {
        handler.handle(ex);
      } else {
        throw new RuntimeException(ex);
      }
      return null;
    }
  }

  @FunctionalInterface
  private interface AnalysisTask<T> {

    T execute(AnalysisService service, OffsetMapper context) throws Exception;

  }

  @FunctionalInterface
  private interface ErrorHandler {

    void handle(Exception ex);

  }

  private <T> void runAnalysisAsync(String text, AnalysisTask<T> task, Consumer<T> callback) {
    runAnalysisInBackground(text, task, null, callback);
  }

  private <T> void runAnalysisAsyncWithErrors(AnalysisTask<T> task, ErrorHandler handler, Consumer<T> callback) {
    runAnalysisInBackground(null, task, handler, callback);
  }

  private <T> void runAnalysisInBackground(String text, AnalysisTask<T> task, ErrorHandler handler, Consumer<T> callback) {
    // The SwingWorker is run as a plain Runnable on the shared executor, so `doInBackground` runs
    // on that thread and `done` runs on the event thread. When a handler is given, failures turn
    // into a null result for the callback. Without one, `get()` throws an ExecutionException,
    // which is rethrown on the event thread.
    backgroundExecutor.execute(new SwingWorker<T, Object>() {
      @Override
      protected T doInBackground() throws Exception {
        return runAnalysisSafely(text, task, handler);
      }

      @Override
      protected void done() {
        try {
          callback.accept(get());
        } catch (InterruptedException | ExecutionException ex) {
          throw new RuntimeException(ex);
        }
      }

    });
  }

  /**
   * This is empty by default; `configureAnalysis` passes it to the service as the default script.
   */
  protected String getDefaultScript() {
    return "";
  }

  protected File getProjectFile() {
    return ProjectLocator.getProjectFile(getEditorView().getJdk());
  }

  /**
   * Error dialogs are parented to this dialog while it is showing, and otherwise to its owner.
   */
  private Component getPopupOwner() {
    if (isShowing()) {
      return this;
    }
    return getDialogOwner();
  }

  @Override
  protected KeyStroke getCancelKeyStroke() {
    return escapeKeyStroke;
  }

  /**
   * The check runs only on macOS with Java 9 or later. The hotkey list is read reflectively
   * through a static method, and any failure there is only printed.
   */
  private void reserveSystemHotkeys() {
    if (!Util.isMacOS()) {
      return;
    }
    if (!JavaVersions.JAVA_9_OR_LATER) {
      return;
    }
    try {
      Class<?> systemHotkey = Class.forName("java.awt.desktop.SystemHotkey");
      Method readSystemHotkeysMethod = systemHotkey.getMethod("readSystemHotkeys");
      readSystemHotkeysMethod.setAccessible(true);
      @SuppressWarnings("unchecked")
      List<AWTKeyStroke> hotkeys = (List<AWTKeyStroke>) readSystemHotkeysMethod.invoke(systemHotkey);
      if (hotkeys == null || hotkeys.isEmpty()) {
        return;
      }
      // Hotkeys without modifiers are skipped. Each remaining hotkey with a key character is
      // mapped to an extended key code, so, for example, a space character becomes the space key
      // code, which is then compared with the completion shortcut.
      for (AWTKeyStroke keyStroke : hotkeys) {
        if (keyStroke.getModifiers() == 0) {
          continue;
        }
        if ((keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED || keyStroke.getKeyCode() != KeyEvent.VK_UNDEFINED) && keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
          checkCompleteShortcut(KeyEvent.getExtendedKeyCodeForChar(keyStroke.getKeyChar()), keyStroke.getModifiers());
        }
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A match needs the complete-code action to have exactly one keyboard shortcut of exactly one
   * stroke, with the same key code. Every modifier bit of the hotkey must also be in the
   * shortcut's modifiers; for example, hotkey Ctrl against shortcut Ctrl matches, while Ctrl+Shift
   * against Ctrl does not.
   */
  private void checkCompleteShortcut(int keyCode, int modifiers) {
    Shortcut[] shortcuts = ActionIds.getInstance().getShortcutSchemaManager().getActiveShortcutSchema().getShortcuts(ActionIds.COMPLETE_CODE);
    if (shortcuts.length != 1) {
      return;
    }
    Shortcut shortcut = shortcuts[0];
    if (!(shortcut instanceof KeyboardShortcut)) {
      return;
    }
    KeyboardShortcut kc = (KeyboardShortcut) shortcut;
    KeyStroke[] keyStrokes = kc.getKeyStrokes();
    if (keyStrokes.length != 1) {
      return;
    }
    KeyStroke ks = keyStrokes[0];
    if ((keyCode != ks.getKeyCode()) || ((modifiers & ks.getModifiers()) != modifiers)) {
      return;
    }
    showCompleteShortcutWarning(ks);
  }

  private void showCompleteShortcutWarning(KeyStroke ks) {
    MessageBanner banner = new MessageBanner(EditorMessages.getString("code.completion.shortcut.warning.1", ActionRegistry.getKeyStrokeText(ks), EditorMessages.getString("complete.code.action"))) {
      @Override
      protected Insets getMargin() {
        return new Insets(5, 0, 5, 0);
      }
    };
    // The banner is docked above the editor, and the static flag is set so that no later dialog
    // repeats the warning.
    scriptPanel.add(banner, "dock north");
    completeShortcutWarningShown = true;
  }

  public Map<String, String> getFormatterSettings() {
    // The key changes when the enabled flag, the path, the file's modification time or the tab
    // size changes, so saving the profile file on disk takes effect on the next call.
    long timestamp = computeSettingsKey();
    // reuse the cached settings while nothing has changed
    if ((formatterSettings != null) && (timestamp == settingsTimestamp)) {
      return formatterSettings;
    }
    formatterSettings = loadFormatterSettings();
    settingsTimestamp = timestamp;
    return formatterSettings;
  }

  private long computeSettingsKey() {
    SettingsProvider context = getEditorView().getSettingsProvider();
    String formatterFile = context.getFormatterFile();
    long modified = getFileTimestamp(formatterFile);
    return Objects.hash(context.isFormatterFileEnabled(), formatterFile, modified, context.getTabSize());
  }

  /**
   * This returns 0 for a null or empty name and for a file whose time cannot be read. In those
   * cases a missing file gives the same key as no file at all.
   */
  private static long getFileTimestamp(String fileName) {
    if (fileName == null || fileName.isEmpty()) {
      return 0L;
    }
    try {
      Path file = Path.of(fileName);
      return Files.getLastModifiedTime(file).toMillis();
    } catch (IOException ex) {
    }
    return 0L;
  }

  private Map<String, String> loadFormatterSettings() {
    Map<String, String> settings = new HashMap<>();
    // load settings from the configured formatter profile, if any
    loadFormatterSettingsFromFile(settings);
    // This is put after the file is read, so it overrides any tabulation character set in the
    // profile.
    settings.put("org.eclipse.jdt.core.formatter.tabulation.char", "space");
    return settings;
  }

  @SuppressWarnings("unchecked")
  private void loadFormatterSettingsFromFile(Map<String, String> settings) {
    SettingsProvider context = getEditorView().getSettingsProvider();
    // The provider's tab size is put first, so a profile setting with the same id replaces it.
    // When the file is disabled or its path is empty, only this entry remains.
    settings.put("org.eclipse.jdt.core.formatter.tabulation.size", String.valueOf(context.getTabSize()));
    if (!context.isFormatterFileEnabled()) {
      return;
    }
    File formatterFile = new File(context.getFormatterFile());
    if (formatterFile.getPath().isEmpty()) {
      return;
    }
    SAXBuilder saxBuilder = new SAXBuilder();
    // formatter profiles need no external entities or DTDs
    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    try {
      // Only the root's "profile" child is read. Each of its "setting" children must carry both
      // "id" and "value" attributes, or that setting is skipped. For example, a setting with the
      // tabulation size id and value "2" makes `getIndentWidth` return 2.
      Element profile = saxBuilder.build(formatterFile).getRootElement().getChild("profile");
      if (profile != null) {
        for (Element setting : ((List<Element>) profile.getChildren("setting"))) {
          String key = setting.getAttributeValue("id");
          String value = setting.getAttributeValue("value");
          if (key != null && value != null) {
            settings.put(key, value);
          }
        }
      }
    } catch (JDOMException | IOException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public TextEditor getTextEditor() {
    // `getEditorModel` reads the superclass's editor, so this override does not call back into
    // itself.
    return getEditorModel();
  }

}
