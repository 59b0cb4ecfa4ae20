/*
 * Provides a script editor panel that hosts a Java code editor and sends its analysis requests to
 * a shared Eclipse-based analyzer. initializeEclipse starts the analyzer runtime. setContext
 * installs the script template, keywords and hint HTML, then reconfigures the analyzer through
 * clearCache. Each AnalysisService method goes through runQueryWithHandler, which writes the
 * current source into the shared template and then calls the SourceAnalyzer. Asynchronous requests
 * share one static single-thread executor and hand their results to consumers on the Swing event
 * thread. The panel also compiles the script on demand, caches formatter settings keyed on the
 * editor configuration, and warns once when a macOS system hotkey clashes with the completion
 * shortcut.
 */
package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.AnalysisResult3;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.EditList;
import com.welneria.codeeditor.analysis.ImportResult;
import com.welneria.codeeditor.analysis.Javadoc2;
import com.welneria.codeeditor.analysis.Occurrence;
import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.analysis.Snippet;
import com.welneria.codeeditor.analysis.SourceAnalyzer;
import com.welneria.codeeditor.analysis.eclipse.EclipseRuntime;
import com.welneria.codeeditor.completion.ClassWrapper;
import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.CompletionCompiler;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.JavaVersion;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.codeeditor.view.SearchPanelBase;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.KeyStrokes;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.InternalErrorDialog;
import com.sylanex.widgets.NoticePanel;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.listener.HotkeyConfig;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.util.TextUtils;
import com.install4j.api.Util;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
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
import java.util.Arrays;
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
import javax.swing.JMenuItem;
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

public abstract class ScriptEditorPanel extends SearchPanelBase implements AnalysisService {

  public static final Icon COMPILE_ICON_48 = EditorIcons.loadIcon("java_code_48.png");
  public static final Icon MEDIUM_ICON = EditorIcons.loadIcon("java_code_24.png");
  public static final Icon SMALL_ICON = EditorIcons.loadIcon("java_code_16.png");
  public static final String PANEL_NAME = "scriptPanel";

  /**
   * Despite its name, this is Shift+Escape, not plain Escape; getCancelKeyStroke returns it as the
   * key that cancels the dialog.
   */
  public static final KeyStroke ESCAPE_KEY_STROKE = KeyStroke.getKeyStroke(
      KeyEvent.VK_ESCAPE, KeyEvent.SHIFT_DOWN_MASK);

  /**
   * This flag is static, so once one panel has shown the warning, setVisible on any other panel no
   * longer schedules the hotkey check.
   */
  private static boolean shortcutWarningShown;
  /**
   * A single static worker thread for every panel, so asynchronous analysis queries run one at a
   * time, in the order they were submitted.
   */
  private static final ExecutorService executor = Executors
      .newSingleThreadExecutor();

  /**
   * Cache filled by getFormatterSettings; settingsStamp records the configuration hash it was
   * built from.
   */
  private Map<String, String> formatterSettings;
  private long settingsStamp;

  private HtmlPane hintPane;
  private HtmlPane parameterPane;
  private InternalErrorDialog compileErrorDialog;
  /**
   * If the runtime is already started, the task runs directly on the calling thread; otherwise it
   * runs under a blocking progress dialog. Failures come back as a return value, so the caller
   * only has to check for null.
   */
  protected void initializeEclipse(final Window parent, final File workDir, final File profileFile) {

    Callable<Exception> task = () -> {
      try {
        // Snippets and the classpath are gathered through the overridable hooks at start time, so
        // subclasses must return them ready before this call.
        EclipseRuntime.start(workDir, profileFile, getClasspath(), createSnippets());
        return null;
      } catch (Exception e) {
        return e;
      } catch (Throwable e) {
        // Throwables that are not Exceptions are wrapped here, so the callable's result type still
        // covers them.
        return new RuntimeException(e);
      }
    };

    Exception error;
    if (EclipseRuntime.isStarted()) {
      try {
        error = task.call();
      } catch (Exception e) {
        error = null;
      }
    } else {
      error = ProgressDialog2.runBlocking(task,
          EditorMessages.getString("loading.code.editor.label"), parent);
    }
    if (error != null) {
      error.printStackTrace();
      showError(parent, error, EditorMessages.getString("script.edit.eclipse.error"));
    }
  }

  /**
   * Hook for subclasses; the default passes no extra classpath entries to the analyzer runtime.
   */
  protected List<String> getClasspath() {
    return Collections.emptyList();
  }

  private List<Snippet> createSnippets() {
    List<Snippet> snippets = new ArrayList();
    addSnippets(snippets);
    return snippets;
  }

  /**
   * Hook for subclasses to extend the list; the default adds one snippet, triggered by "serr" or
   * "syserr", that inserts a System.err.println statement.
   */
  protected void addSnippets(List<Snippet> list) {
    list.add(new Snippet(List.of("serr", "syserr"), "System.err.println($${0});",
        EditorMessages.getString("stderr.snippet.description")));
  }

  private static void showError(Component parent, Exception error, String message) {
    // The parent may be a window itself; otherwise its nearest ancestor window becomes the dialog
    // owner.
    Window window = parent instanceof Window w ? w : (Window)SwingUtilities.getAncestorOfClass(Window.class, parent);
    InternalErrorDialog dialog = new InternalErrorDialog(window);
    dialog.setMessage(message + " " + EditorMessages.getString("error.message.label"));
    dialog.setDetail(EditorMessages.getString("report.error.to.0", new Object[] {"support@vendor.example"}));
    dialog.setTitle(EditorMessages.getString("initialization.error.title"));
    dialog.setStackTrace(StringUtils.stackTraceToString(error));
    dialog.setVisible(true);
  }

  private static final String EXPRESSION_HINT = EditorMessages.getText("script.edit.expression.or.return", """
      Please enter either an expression or a sequence of java commands
      with a return statement of the required type as the last line of the script.""");

  protected ScriptEditorPanel(Window parent) {
    super(parent);
  }

  protected abstract List<LibraryEntry>
      loadItems() throws IOException;

  protected abstract void compileScript(String source) throws CompileException, IOException;
  protected abstract JavaVersion getSettings();
  protected abstract JavaVersion getDefaultSettings();

  @Override
  public void setVisible(boolean b) {
    // The hotkey check is deferred with invokeLater so it runs after the dialog is shown and its
    // editorPanel exists.
    if (b && !shortcutWarningShown)
      EventQueue.invokeLater(this::loadSystemHotkeys);
    super.setVisible(b);
  }

  private ScriptTemplate context;
  /**
   * The order matters: the template and keywords are set first, then clearCache reconfigures the
   * analyzer, and only then is the code re-inspected. A null params list hides the parameter pane,
   * and hidemode 3 in the layout removes its space.
   */
  protected void setContext(ScriptTemplate ctx, List<String> params, String returnType) {
    context = ctx;
    getController().setKeywords(params);
    parameterPane.setText(returnType);
    parameterPane.setVisible(params != null);
    StringBuilder sb = new StringBuilder();
    appendHint(params, sb);
    hintPane.setText(sb.toString());
    clearCache();
    getScriptPane().inspectCode();
  }

  /**
   * Builds the HTML hint shown above the editor; the sentence about available parameters is added
   * only for a non-empty list.
   */
  protected void appendHint(List<String> params, StringBuilder sb) {
    sb.append(EditorMessages.getHtml("expression.or.script",
        "Please enter an expression (no trailing semicolon) or a script (ends " +
            "with a return statement) that consists of regular Java code."));
    if (params != null && !params.isEmpty()) {
      sb.append(" ");
      sb.append(EditorMessages.getString("parameters.available.label"));
    }
  }

  @Override
  public ScriptTemplate getProjectModel() {
    return context;
  }

  /**
   * Computed as indent unit times tab size; with the default unit of 1 and a tab size of 4 it
   * returns 4, and a subclass unit of 2 gives 8.
   */
  @Override
  public int getVersion() {
    return getIndentUnit() * readTabSize();
  }

  @Override
  public ExecutorService getExecutor() {
    return executor;
  }

  /**
   * A missing key makes Integer.parseInt receive null, which throws NumberFormatException, so the
   * method falls back to 4.
   */
  private int readTabSize() {
    try {
      return Integer.parseInt(getFormatterSettings().get("org.eclipse.jdt.core.formatter.tabulation.size"));
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return 4;
  }

  protected int getIndentUnit() {
    return 1;
  }

  /**
   * Whitespace-only text is rejected with an information alert and nothing is compiled. Otherwise
   * the script compiles under a blocking progress dialog, and the outcome picks one of three
   * alerts: success, a CompileException shown in the compile error dialog, or any other exception.
   */
  @Override
  public void initialize() {
    final String src = getEditorText();
    if (src.trim().isEmpty()) {
      AppContext.getInstance().showAlert(this,
          EditorMessages.getString("empty.script.alert"),
          EditorMessages.getString("empty.script.message") + "\n\n"
              + EXPRESSION_HINT, JOptionPane.INFORMATION_MESSAGE);
    } else {
      Exception error = ProgressDialog2.runBlocking(() -> {
        try {
          compileScript(src);
          return null;
        } catch (Exception e) {
          return e;
        }
      }, EditorMessages.getString("compiling.script.label"), this);

      if (error == null) {
        AppContext.getInstance().showAlert(this,
            EditorMessages.getString("script.compiles.alert"), null, JOptionPane.INFORMATION_MESSAGE);
      } else if (error instanceof CompileException) {
        showCompileError(error.getMessage());
      } else {
        error.printStackTrace();
        AppContext.getInstance().showAlert(this,
            EditorMessages.getString("script.compilation.error.alert"),
            EditorMessages.getString("script.compilation.error.message") + "\n" + error.getMessage(),
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * The dialog is created once and reused; later calls only replace the message text shown as its
   * stack trace.
   */
  private void showCompileError(String msg) {
    if (compileErrorDialog == null) {
      compileErrorDialog = new InternalErrorDialog(ScriptEditorPanel.this);
      compileErrorDialog.setMessage(EditorMessages.getString("script.edit.compile.error"));
      // The hint contains line breaks, which become spaces so it reads as one line in the detail
      // field.
      compileErrorDialog.setDetail(EXPRESSION_HINT.replace('\n', ' '));
      compileErrorDialog.setTitle(EditorMessages.getString("script.error.title"));
    }
    compileErrorDialog.setStackTrace(msg);
    compileErrorDialog.setVisible(true);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    parameterPane = new HtmlPane();
    parameterPane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        openLink(e.getDescription());
    });
    hintPane = new HtmlPane();
  }

  protected void openLink(String link) {
    getController().openJavadoc(link);
  }

  @Override
  protected void customizePanel(JPanel center) {
    center.add(createEditorPanel());
  }

  private JPanel createEditorPanel() {
    // Two columns: the icon spans both rows on the left, the hint pane fills row one, and in row
    // two the parameter pane skips the icon cell into the growing second column.
    JPanel editorPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "[]para[grow]", "[]unrel[]"));
    editorPanel.add(new JLabel(COMPILE_ICON_48), "spany 2, aligny top");
    editorPanel.add(hintPane, "gaptop 4, w 100, grow");
    editorPanel.add(parameterPane, "grow, w 100, skip, newline");
    editorPanel.setBorder(createPanelBorder());
    return editorPanel;
  }

  /**
   * Relies on the editor created by the superclass being a BaseCodeEditor; otherwise this cast
   * throws ClassCastException.
   */
  public BaseCodeEditor<?, ?> getController() {
    return (BaseCodeEditor<?, ?>)getScriptPane();
  }

  protected void appendExpectedType(StringBuilder sb, Class<?> type) {
    appendReturnType(sb, type.getCanonicalName());
  }

  protected void appendReturnType(StringBuilder sb, String returnType) {
    sb.append("<br>");
    sb.append(EditorMessages.getString("expected.return.type.is"));
    sb.append(" <b>");
    appendLink(sb, returnType);
    sb.append("</b>");
  }

  protected void appendMember(StringBuilder sb, Class<?> cls, String memberName, List<String> keywords) {
    appendEntry(sb, cls.getCanonicalName(), memberName, keywords);
  }

  /**
   * Unresolved classes are shown by their raw name, followed by a red "not found in classpath"
   * marker.
   */
  protected void appendEntry(StringBuilder sb, ClassWrapper cls, String memberName, List<String> keywords) {
    if (cls.isResolved()) {
      appendEntry(sb, cls.getSourceName(), memberName, keywords);
    } else {
      appendEntryRow(sb, cls.getName2(), buildNotFoundMarker(), memberName, keywords);
    }
  }

  private String buildNotFoundMarker() {
    StringBuilder sb = new StringBuilder();
    sb.append(" <font color=\"AA0000\">[");
    appendNotFound(sb);
    sb.append("]");
    sb.append("</font>");
    return sb.toString();
  }

  protected void appendNotFound(StringBuilder sb) {
    sb.append(EditorMessages.getString("not.found.in.classpath"));
  }

  protected void appendEntry(StringBuilder sb, String cls, String memberName, List<String> keywords) {
    appendEntryRow(sb, cls, "", memberName, keywords);
  }

  /**
   * Besides appending one HTML row, it adds memberName to keywords, so building the hint also
   * collects the names that the editor treats as keywords.
   */
  protected void appendEntryRow(StringBuilder sb, String cls2, String notFound, String memberName, List<String> keywords) {
    sb.append("&#160;&#160;&#160;- ");
    appendLink(sb, TextUtils.formatName(cls2, false, false));
    sb.append(notFound);
    sb.append("&#160;&#160;<b>");
    sb.append(memberName);
    sb.append("</b><br>");
    keywords.add(memberName);
  }

  private static String stripGenerics(String cls2) {
    // The text is HTML-escaped at this point, so a generic part begins with "&lt;", not "<". For
    // example, "java.util.List&lt;String&gt;" becomes the href "java.util.List".
    int ix = cls2.indexOf("&lt;");
    return ix > -1 ? cls2.substring(0, ix) : cls2;
  }

  private void appendLink(StringBuilder sb, String cls2) {
    if (!isLinkable(cls2)) {
      sb.append(cls2);
      return;
    }
    sb.append("<a href=\"");
    sb.append(stripGenerics(cls2));
    sb.append("\">");
    sb.append(cls2);
    sb.append("</a>");
  }

  /**
   * Only qualified, non-array names get a link: "java.lang.String" is linked, while "int" and
   * "String[]" stay plain text.
   */
  protected boolean isLinkable(String cls2) {
    return cls2.contains(".") && !cls2.contains("[");
  }

  @Override
  protected void fillToolBar(ToolBarBuilder tools) {
    super.fillToolBar(tools);
    tools.setStart(CUSTOM_GROUP);
    MenuBuilder toolbarItems = new MenuBuilder();
    getController().getActions().addToolbar(toolbarItems);
    // The code actions are first collected into a throwaway MenuBuilder, and only their Action
    // objects are moved to the toolbar group after CUSTOM_GROUP.
    tools.addActions(Arrays.stream(toolbarItems.getItems()).map(JMenuItem::getAction).toList(), CUSTOM_GROUP + 1);
  }

  @Override
  protected void fillMenuBar(MenuBuilder menus) {
    super.fillMenuBar(menus);
    MenuBuilder codeMenu = new MenuBuilder();
    getController().getActions().contributeCodeActions(codeMenu);
    menus.addItem(createMenu(EditorMessages.getString("code.menu"), codeMenu),
        MenuBuilder.DEFAULT_GROUP);
  }

  private static final Dimension DEFAULT_SIZE = new Dimension(1000, 650);
  @Override
  protected Dimension getEditorSize() {
    return DEFAULT_SIZE;
  }

  public ScriptPane getScriptPane() {
    return (ScriptPane) super.getEditor();
  }

  private JPanel editorPanel;
  /**
   * The wrapper is kept in editorPanel so that showShortcutWarning can later add a notice above
   * the editor; the marker area sits on its right edge.
   */
  @Override
  protected JComponent toComponent(ScriptPane editorPane) {
    this.editorPanel = new JPanel(new BorderLayout());
    editorPanel.setName(PANEL_NAME);
    editorPanel.add(editorPane, BorderLayout.CENTER);
    editorPanel.add(editorPane.getMarkerArea(), BorderLayout.EAST);
    return editorPanel;
  }

  @Override
  public void requestProblems(String src, int length, boolean showHint, Consumer<List<CompletionItem>> items) {
    runAsync(src, (a, ctx) -> a.findReferences(ctx, length, showHint),
        error -> {
          showError(getMessageParent(), error, EditorMessages.getString("script.edit.code.completion.error"));
        }, items);
  }

  @Override
  public void applyEdit(CompletionItem result) {
    // No source text is passed, so the analyzer keeps whatever source the template last received.
    runQuery((a, ctx) -> {a.recordCompletion(result); return null;});
  }

  @Override
  public CompletionItem getItemAt(String src, int pos) {
    return runQuery(src, (a, ctx) -> a.getNodeAt(ctx, pos));
  }

  @Override
  public void requestHoverInfo(String src, int caretPos, Consumer<Occurrence> consumer) {
    runQueryAsync(src, (a, ctx) -> a.resolveBinding(ctx, caretPos), consumer);
  }

  @Override
  public List<ProblemId> getOutlineItems(String src) {
    return runQuery(src, SourceAnalyzer::findProblems);
  }

  @Override
  public AnalysisResult getScope(String src, int pos, boolean extended) {
    return runQuery(src, (a, ctx) -> a.getAnalysisResult(ctx, pos, extended));
  }

  @Override
  public void requestCompletions(String src, int caretPos, String address, Consumer<AnalysisRecord> consumer) {
    runQueryAsync(src, (a, ctx) -> a.findSymbolAt(ctx, caretPos, address), consumer);
  }

  @Override
  public AnalysisRecord getCompletionAfter(String src, int caretPos, char typedChar) {
    return runQuery(src, (a, ctx) -> a.findTemplateAt(ctx, caretPos, typedChar, getFormatterSettings()));
  }

  @Override
  public AnalysisRecord resolveCompletion(String src, Selection address) {
    return runQuery(src, (a, ctx) -> a.findSymbolByInfo(ctx, address, getFormatterSettings()));
  }

  @Override
  public AnalysisResult3 getDeclarationAt(String src, int pos) {
    return runQuery(src, (a, ctx) -> a.getScope(ctx, pos));
  }

  @Override
  public ImportResult resolveType(String memberText, String qualName, boolean isField) {
    // Here memberText, not the full editor text, becomes the template source for this lookup.
    return runQuery(memberText, (a, ctx) -> a.findType(ctx, qualName, isField));
  }

  @Override
  public void requestImports(String src, Consumer<EditList> consumer) {
    runQueryAsync(src, (a, ctx) -> a.getSourceInfo(ctx), consumer);
  }

  /**
   * Synchronous twin of requestEdits: the same query runs on the calling thread instead of the
   * shared executor.
   */
  @Override
  public List<AnalysisResult2> computeEdits(String src, List<ProblemId> items) {
    return runQuery(src, (a, ctx) -> a.findUsages(ctx, items, getController().getConfig().getTabSize()));
  }

  @Override
  public void requestEdits(String src, List<ProblemId> items, Consumer<List<AnalysisResult2>> consumer) {
    runQueryAsync(src, (a, ctx) -> a.findUsages(ctx, items, getController().getConfig().getTabSize()), consumer);
  }

  @Override
  public void requestFormatEdits(String src, int offset, int end, int scopeType, List<ProblemId> items, Consumer<List<AnalysisResult2>> consumer) {
    runQueryAsync(src, (a, ctx) -> a.findUsagesInRange(ctx, offset, end, scopeType, items, getController().getConfig().getTabSize()), consumer);
  }

  @Override
  public String getSourceText(String text) {
    return runQuery((a, ctx) -> a.unescapeText(text));
  }

  @Override
  public void requestSymbolInfo(String src, int offset, Consumer<Javadoc2> consumer) {
    runAsync(src, (a, ctx) -> a.getCallHierarchy(ctx, offset),
      error -> {
      showError(getMessageParent(), error, EditorMessages.getString("script.edit.javadoc.error"));
    }, consumer);
  }

  @Override
  public void requestSymbols(String text, Consumer<Javadoc2> consumer) {
    runQueryAsync((a, ctx) -> a.parseSource(text),
      error -> {
      showError(getMessageParent(), error, EditorMessages.getString("script.edit.javadoc.error"));
    }, consumer);
  }

  @Override
  public void clearCache() {
    runQueryWithHandler((a, ctx) -> {
      a.exportEdits(loadItems(), getSourceFile(),
          CompletionCompiler.chooseVersion(getSettings(), getDefaultSettings()).getValue());
      a.deleteSource(getClassName());
      return null;
    }, error -> {
      showError(getMessageParent(), error, EditorMessages.getString("script.edit.eclipse.config.error"));
    });
  }

  private <T> T runQuery(String txt, AnalysisTask<T> action) {
    return runQueryWithHandler(txt, action, null);
  }

  private <T> T runQueryWithHandler(AnalysisTask<T> action, ErrorHandler errorHandler) {
    return runQueryWithHandler(null, action, errorHandler);
  }

  private <T> T runQuery(AnalysisTask<T> action) {
    return runQueryWithHandler((String)null, action, null);
  }

  @FunctionalInterface
  private interface AnalysisTask<T> {
    T execute(SourceAnalyzer eclipse, ScriptTemplate template) throws Exception;
  }

  @FunctionalInterface
  private interface ErrorHandler {
    void handle(Exception error);
  }

  /**
   * Returns null without doing anything until the Eclipse runtime is started, so callers and
   * consumers must accept null. A null txt leaves the template's current source unchanged. Without
   * an errorHandler, any failure is rethrown wrapped in a RuntimeException.
   */
  private <T> T runQueryWithHandler(String txt, AnalysisTask<T> action, ErrorHandler errorHandler) {
    if (!EclipseRuntime.isStarted())
      return null;

    try {
      if (txt != null)
        context.setSource(txt);
      return action.execute(EclipseRuntime.getAssistant(), context);
    } catch (Exception e) {
      if (errorHandler != null) {
        errorHandler.handle(e);
        return null;
      }
      throw new RuntimeException(e);
    }
  }

  private <T> void runQueryAsync(String txt, AnalysisTask<T> action, Consumer<T> resultConsumer) {
    runAsync(txt, action, null, resultConsumer);
  }

  private <T> void runQueryAsync(AnalysisTask<T> action, ErrorHandler errorHandler, Consumer<T> resultConsumer) {
    runAsync(null, action, errorHandler, resultConsumer);
  }

  /**
   * doInBackground runs on the static executor thread, and done runs on the Swing event thread,
   * where the consumer is called. An exception that was not handled reaches get as an
   * ExecutionException and is rethrown on the event thread.
   */
  private <T> void runAsync(String txt, AnalysisTask<T> action, ErrorHandler errorHandler, Consumer<T> resultConsumer) {
    executor.execute(new SwingWorker<T, Object>() {
      @Override
      protected T doInBackground() throws Exception {
        return runQueryWithHandler(txt, action, errorHandler);
      }

      @Override
      protected void done() {
        try {
          resultConsumer.accept(get());
        } catch (InterruptedException | ExecutionException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  protected String getClassName() {
    return "";
  }

  protected File getSourceFile() {
    // Without a configured JDK (the profiler's own JRE is used) the running JVM's home stands in.
    EditorModel jdk = getController().getJdkConfig();
    return CompletionCompiler.normalizeJavaHome(new File(jdk != null ? jdk.getHomePath() : System.getProperty("java.home")));
  }

  /**
   * When the panel is hidden, its owner window becomes the parent, so error dialogs still get a
   * showing parent.
   */
  private Component getMessageParent() {
    if (isShowing())
      return this;
    return getOwner();
  }

  @Override
  protected KeyStroke getCancelKeyStroke() {
    return ESCAPE_KEY_STROKE;
  }

  /**
   * Runs only on macOS with hotkey checking enabled. It reads the system hotkeys by reflection,
   * and any throwable, such as a class or method that can't be found, is printed and the check
   * ends.
   */
  private void loadSystemHotkeys() {
    if (!Util.isMacOS() || !HotkeyConfig.enabled)
      return;
    try {
      Class<?> systemHotkey = Class.forName("java.awt.desktop.SystemHotkey");
      Method m = systemHotkey.getMethod("readSystemHotkeys");
      m.setAccessible(true);
      List<AWTKeyStroke> list = (List<AWTKeyStroke>)m.invoke(systemHotkey);
      if (list == null || list.isEmpty())
        return;
      for (AWTKeyStroke keyStroke: list) {
        // Hotkeys without modifiers are skipped, as are those with no key character, because the
        // key code is derived from that character.
        if (keyStroke.getModifiers() == 0)
          continue;
        if (keyStroke.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyStroke.getKeyCode() == 0)
          continue;
        if (keyStroke.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
          continue;
        int keyCode = KeyEvent.getExtendedKeyCodeForChar(keyStroke.getKeyChar());
        checkShortcutConflict(keyCode, keyStroke.getModifiers());
      }
    } catch (Throwable e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Checks only when the active scheme binds completion to exactly one keyboard shortcut of
   * exactly one stroke with the same key code.
   */
  private void checkShortcutConflict(int keyCode, int modifiers) {
    var scheme = KeymapManager.getInstance().getSchemaManager().getActiveShortcutSchema();
    Shortcut[] completionShortcuts = scheme.getShortcuts(KeymapManager.completeCode);
    if (completionShortcuts.length != 1)
      return;
    Shortcut shortcut = completionShortcuts[0];
    if (!(shortcut instanceof KeyboardShortcut))
      return;
    KeyStroke[] strokes = ((KeyboardShortcut)shortcut).getKeyStrokes();
    if (strokes.length != 1)
      return;
    KeyStroke stroke = strokes[0];
    if (keyCode != stroke.getKeyCode())
      return;
    // all modifiers of the system hotkey are part of the completion shortcut
    boolean conflict = (modifiers & stroke.getModifiers()) == modifiers;
    // Example: system Ctrl+Space against completion Ctrl+Space or Ctrl+Shift+Space is a conflict,
    // because CTRL is inside the shortcut's modifiers. System Ctrl+Alt+Space against Ctrl+Space is
    // not, since ALT is missing from the shortcut.
    if (conflict)
      showShortcutWarning(stroke);
  }

  private void showShortcutWarning(KeyStroke stroke) {
    // The warning goes above the editor, and it only adds to editorPanel, so toComponent must
    // have run before this point.
    editorPanel.add(new NoticePanel(EditorMessages.getString("code.completion.shortcut.warning.1", KeyStrokes.formatKeyStroke(stroke),
        EditorMessages.getString("complete.code.action"))) {
      @Override
      protected Insets getContentInsets() {
        return new Insets(0, 0, 5, 0);
      }
    }, BorderLayout.NORTH);
    shortcutWarningShown = true;
  }

  /**
   * Returns the cached formatter settings, reloading them when the configuration
   * or the modification time of the profile file has changed since the last call.
   */
  public Map<String, String> getFormatterSettings() {
    // The stamp is recomputed on every call, so it reads the profile file's modification time each
    // time, and any change in configuration or file time forces a reload.
    long stamp = computeSettingsStamp();
    // The null check covers the first call, before settingsStamp holds a real value.
    if (formatterSettings == null || stamp != settingsStamp) {
      formatterSettings = loadFormatterSettings();
      settingsStamp = stamp;
    }
    return formatterSettings;
  }

  private long computeSettingsStamp() {
    EditorContext2 config = getController().getConfig();
    String profilePath = config.getEclipseProfile();
    long modified = getFileTimestamp(profilePath);
    // The four inputs are folded into one hash; changing the tab size from 4 to 2, for instance,
    // changes the stamp and triggers a reload.
    return Objects.hash(
      config.isUseEclipseProfile(),
      profilePath,
      modified,
      config.getTabSize()
    );
  }

  /**
   * An empty path, a missing file or an unreadable file all give 0.
   */
  private static long getFileTimestamp(String profilePath) {
    if (profilePath == null || profilePath.isEmpty())
      return 0L;
    try {
      return Files.getLastModifiedTime(Path.of(profilePath)).toMillis();
    } catch (IOException ignore) {
      return 0L;
    }
  }

  private Map<String, String> loadFormatterSettings() {
    Map<String, String> settings = new HashMap();
    readFormatterSettings(settings);
    // Set after the profile values are read, so a profile can never switch indentation from spaces
    // to tabs.
    settings.put("org.eclipse.jdt.core.formatter.tabulation.char", "space");
    return settings;
  }

  /**
   * The configured tab size goes in first, so a profile entry with the same key overrides it. Only
   * the first profile element under the root is read, and settings that lack an id or a value are
   * skipped.
   */
  private void readFormatterSettings(Map<String, String> settings) {
    EditorContext2 config = getController().getConfig();
    int st = config.getTabSize();
    settings.put("org.eclipse.jdt.core.formatter.tabulation.size", String.valueOf(st));
    if (!config.isUseEclipseProfile())
      return;
    File profileFile = new File(config.getEclipseProfile());
    // An empty profile path means there is nothing to read, so only the tab size is kept.
    if (profileFile.getPath().isEmpty())
      return;
    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities in the profile file
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try {
      org.jdom2.Element sElement = builder.build(profileFile).getRootElement();
      Element sProfiles = sElement.getChild("profile");
      if (sProfiles == null)
        return;
      List<Element> pList = (List<Element>)sProfiles.getChildren("setting");
      for (Element pElement : pList) {
        String key = pElement.getAttributeValue("id");
        String value = pElement.getAttributeValue("value");
        if (key != null && value != null)
          settings.put(key, value);
      }
    } catch (JDOMException | IOException e1) {
      e1.printStackTrace();
    }
  }

  public ScriptModel getEditorModel() {
    return getScriptPane();
  }
}
