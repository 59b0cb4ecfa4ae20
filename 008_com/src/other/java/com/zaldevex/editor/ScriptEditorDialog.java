/*
 * Base dialog for writing a Java expression or script, backed by the static AnalysisEngine for
 * completion, Javadoc lookups and code inspection. initEngine must run first to set up the engine.
 * setContext then installs the CompletionRequest that each completion and Javadoc call overwrites
 * with the current text, passes the available parameters to the code editor, and fills two HTML
 * panes with a description and help text; subclasses can extend these with linked parameter and
 * return types. Subclasses supply the classpath entries and the compile step, and testScript runs
 * that compile behind a busy dialog and reports success or the error.
 */
package com.zaldevex.editor;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zaldevex.IconLoader;
import com.zaldevex.core.ClasspathType;
import com.zaldevex.core.CompletionRequest;
import com.zaldevex.core.PathUtil;
import com.zaldevex.core.ScriptCompileException;
import com.zaldevex.editor.engine.AnalysisEngine;
import com.zaldevex.editor.engine.CompletionComparator;
import com.A.B.C.completion.CompletionItem;
import com.A.B.C.completion.MemberInfo;
import com.A.B.C.completion.ParamInfo;
import com.beldarex.ui.EditDialog;
import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.AppContext;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.gui.BaseFrame;
import com.sylanex.widgets.BusyDialogRunner;
import com.sylanex.widgets.ErrorDialog;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.BaseDialog;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.widgets.menu.ToolbarLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for editing a Java script.
 */
public abstract class ScriptEditorDialog extends EditDialog implements CompletionProvider {

  protected static void initEngine(final Window initPar, final File classpathFile, final File cacheDir) {
    // Errors are returned rather than thrown, and any Throwable is wrapped in a RuntimeException,
    // so the caller has one Exception value to report.
    Callable<Exception> callable = new Callable<Exception>() {
      public Exception call() {
        try {
          AnalysisEngine.initialize(classpathFile, cacheDir);
          return null;
        } catch (Exception x) {
          return x;
        } catch (Throwable t) {
          return new RuntimeException(t);
        }
      }
    };

    Exception error;
    // If the engine is already available, initialization runs directly on the calling thread with
    // no busy dialog; otherwise it runs under a wait dialog with a loading message.
    if (AnalysisEngine.isAvailable()) {
      try {
        error = callable.call();
      } catch (Exception x) {
        error = null;
      }
    } else {
       error = (Exception)BusyDialogRunner.runWithWaitQuietly(callable, "Loading code editor ...", initPar);
    }

    // show the error, if any
    if (error != null) {
      // Each initialization error is printed and also shown in an error dialog that includes the
      // full stack trace.
      error.printStackTrace();
      showInitError(initPar, error, "The eclipse code analysis engine could not be initialized.");
    }
  }

  private static void showInitError(Component initPar, Exception x, String message) {
    Window parent;
    // A non-window component is resolved to its enclosing Window so the error dialog has a window
    // owner.
    if (initPar instanceof Window) {
      parent = (Window)initPar;
    } else {
      parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, initPar);
    }
    ErrorDialog dialog = ErrorDialog.create(parent);

    dialog.setMessage(message + " The error message is:");
    dialog.setHint("Please report this error to support@scripting.example");
    dialog.setTitle("Initialization error");
    dialog.setDetails(StringUtils.stackTraceToString(x));
    dialog.setVisible(true);
  }

  protected ScriptEditorDialog(BaseFrame owner) {
    super(owner);
  }

  protected ScriptEditorDialog(BaseDialog owner) {
    super(owner);
  }

  /**
   * Gets the entries that describe the eclipse classpath.
   */
  protected abstract List<ParamInfo> getClasspathEntries() throws IOException;

  /**
   * Compiles the script. If an error is detected, a {@link ScriptCompileException}
   * must be thrown.
   */
  protected abstract void compileScript(String initPar) throws ScriptCompileException, IOException;

  /**
   * Must be called before any completion or Javadoc method, since they all write into
   * scriptContext.
   */
  protected void setContext(CompletionRequest scriptContext, List<String> parameters, String descriptionText) {
    this.scriptContext = scriptContext;
    getCodeEditor().setParameters(parameters);
    descriptionArea.setText(descriptionText);

    StringBuilder helpText = new StringBuilder();
    appendHelpText(parameters, helpText);
    outputArea.setText(helpText.toString());

    // Re-inspects the current code so problems reflect the new context and parameters.
    getEditor().inspectCode();
  }

  protected void appendHelpText(List<String> parameters, StringBuilder helpText) {
    helpText.append("Please enter an expression (no trailing semicolon) or a script ");
    helpText.append("(ends with a return statement) that consists of regular Java code.");
    // The sentence introducing parameters is added only when there are parameters; subclasses are
    // expected to append the entries after it.
    helpText.append(parameters.size() > 0 ? " The following parameters are available:" : "");
  }

  protected CompletionRequest getContext() {
    return scriptContext;
  }

  /**
   * Compiles the current script.
   */
  public void testScript() {
    final String script = getEditorText();
    // Whitespace-only scripts are rejected before compiling, with the usage hint.
    if (script.trim().length() == 0) {
      AppContext.getInstance().showAlert(this, "An empty script cannot be tested." + "\n\n" + HINT_TEXT, null, JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // Only Exception is caught here, unlike initEngine, which also wraps other Throwables; the
    // result is null on success.
    Exception error = (Exception)BusyDialogRunner.runWithWaitQuietly(
        new Callable<Exception>() {
          public Exception call() {
            try {
              compileScript(script);
              return null;
            } catch (Exception x) {
              return x;
            }
          }
        }, "Compiling script ...", this);

    if (error == null) {
      AppContext.getInstance().showAlert(this, "The script compiles successfully.", null, JOptionPane.INFORMATION_MESSAGE);
    } else if (error instanceof ScriptCompileException) {
      showScriptError(error.getMessage());
    } else {
      error.printStackTrace();
      AppContext.getInstance().showAlert(this, "An error occurred when compiling the script:\n" + error.getMessage(), null, JOptionPane.ERROR_MESSAGE);
    }
  }

  private void showScriptError(String message) {
    // The error dialog is created once per dialog and reused; later errors only replace its
    // details.
    if (errorDialog == null) {
      errorDialog = new ErrorDialog(this);
      errorDialog.setMessage("The script does not compile successfully, the error message is:");
      // The hint is shown as one line here, while the empty-script alert keeps its line break.
      errorDialog.setHint(HINT_TEXT.replace('\n',' '));
      errorDialog.setTitle("Script error");
    }

    errorDialog.setDetails(message);
    errorDialog.setVisible(true);
  }

  protected void initContent() {
    super.initContent();
    
    descriptionArea = new HtmlPane();
    descriptionArea.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent evt) {
        if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          // Links in the description, such as the type links built by appendTypeLink, are opened
          // by the code editor using the raw href.
          getCodeEditor().openLink(evt.getDescription());
        }
      }
    });

    outputArea = new HtmlPane();
  }

  protected void customizePanel(JPanel panel) {
    panel.add(createInfoPanel());
  }

  private JPanel createInfoPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[]unrel[grow]", "[]unrel[]"));
    // The icon spans both rows in the first column; the output pane sits at the top right and the
    // description is placed below it in the second column.
    panel.add(new JLabel(largeIcon), "spany 2, aligny top");
    panel.add(outputArea, "gaptop 4, grow");
    panel.add(descriptionArea, "grow, skip, newline");
    panel.setBorder(BorderFactory.createTitledBorder(""));
    return panel;
  }

  protected CodeEditor2<?, ?> getCodeEditor() {
    // The editor must be a CodeEditor2, or this cast fails.
    return (CodeEditor2<?, ?>)getEditor();
  }

  /**
   * Appends an arbitrary return type.
   */
  protected void appendReturnType(StringBuilder builder, Class returnType) {
    appendReturnTypeName(builder, returnType.getCanonicalName());
  }

  /**
   * Appends an arbitrary return type.
   */
  protected void appendReturnTypeName(StringBuilder builder, String returnType) {
    builder.append("<br>The expected return type is <b>");
    appendTypeLink(builder, returnType);
    builder.append("</b>");
  }

  /**
   * Appends a parameter entry.
   */
  protected void appendParameterType(StringBuilder builder, Class type, String param, List<String> addedParams) {
    appendParameterEntry(builder, type.getCanonicalName(), param, addedParams);
  }

  /**
   * Appends a parameter entry.
   */
  protected void appendParameterInfo(StringBuilder builder, ClasspathType info, String param, List<String> addedParams) {
    if (info.isAvailable()) {
      appendParameterEntry(builder, info.getQualifiedName(), param, addedParams);
    } else {
      // A type missing from the classpath shows its display name with a red "[not in classpath]"
      // marker instead of the qualified name.
      appendParameterEntry(builder, info.getDisplayName() + " <font color=\"AA0000\">[not in classpath]</font>", param, addedParams);
    }
  }

  /**
   * Appends a parameter entry.
   */
  protected void appendParameterEntry(StringBuilder builder, String typeName, String param, List<String> addedParams) {
    builder.append("&#160;&#160;&#160;- ");
    appendTypeLink(builder, typeName);
    builder.append("&#160;&#160;<b>");
    builder.append(param);
    builder.append("</b><br>");
    // Records each parameter name in the caller's list.
    addedParams.add(param);
  }

  private void appendTypeLink(StringBuilder builder, String typeName) {
    // "java.util.List" becomes a link to "java/util/List.html"; a type without a dot, or with
    // brackets, stays plain text.
    if (!isLinkableType(typeName)) {
      builder.append(typeName);
    } else {
      builder.append("<a href=\"");
      builder.append(typeName.replace('.', '/') + ".html");
      builder.append("\">");
      builder.append(typeName);
      builder.append("</a>");
    }
  }

  /**
   * Tests whether the given type can be linked by Javadoc.
   */
  protected boolean isLinkableType(String typeName) {
    // "int" and "java.lang.String[]" are not linkable; "java.lang.String" is.
    return typeName.contains(".") && !typeName.contains("[");
  }

  /**
   * {@inheritDoc}
   */
  protected void populateEditMenu(ToolbarLayout menuBuilder) {
    super.populateEditMenu(menuBuilder);
    
    menuBuilder.setMargin(MARGIN);
    // The right padding comes from the code editor's support object.
    menuBuilder.setPadding(getCodeEditor().getEditorSupport().getPadding(), MARGIN);
  }

  /**
   * {@inheritDoc}
   */
  protected void addMenus(MenuBuilder menuBar) {
    super.addMenus(menuBar);

    MenuBuilder codeMenu = new MenuBuilder();
    getCodeEditor().getEditorSupport().populateMenu(codeMenu);
    // The code editor support fills the Code menu, which is added at bottom priority.
    menuBar.add(createMenu("Code", 'C', codeMenu), MenuBuilder.PRIORITY_BOTTOM);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Dimension getEditorSize() {
    return DEFAULT_SIZE2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JComponent wrapEditor(ScriptEditorPane editor) {
    JPanel panel = new JPanel(new BorderLayout());
    // The scroll pane border is applied only when ScreenUtils reports that one is needed; the
    // marker area sits to the right of the editor.
    if (ScreenUtils.isBorderNeeded()) {
      panel.setBorder(UIManager.getBorder("ScrollPane.border"));
    }
    panel.add(editor, BorderLayout.CENTER);
    panel.add(editor.getMarkerArea(), BorderLayout.EAST);
    return panel;
  }

  public List<CompletionItem> getCompletions(String text, int position) {
    // Returns null rather than an empty list when the engine is not available.
    if (!AnalysisEngine.isAvailable()) {
      return null;
    }
    try {
      scriptContext.setText(text);
      List<CompletionItem> completions = AnalysisEngine.instance().getCompletions(scriptContext, position);
      // The list returned by the engine is sorted in place with the shared comparator; errors are
      // shown in a dialog and give null.
      Collections.sort(completions, completionComparator);
      return completions;
    } catch (Exception x) {
      showInitError(getDialogParent(), x, "There was an error during code completion.");
      return null;
    }
  }

  public List<MemberInfo> getJavadocCompletions(String text) {
    if (!AnalysisEngine.isAvailable()) {
      return null;
    }
    try {
      scriptContext.setText(text);
      return AnalysisEngine.instance().getJavadocCompletions(scriptContext);
    } catch (Exception x) {
      x.printStackTrace();
      return null;
    }
  }

  public String getJavadocText(String text) {
    return AnalysisEngine.instance().getJavadocText(text);
  }

  public String getJavadocLocation(String text, int javadocOffset) {
    if (!AnalysisEngine.isAvailable()) {
      return null;
    }
    try {
      scriptContext.setText(text);
      return AnalysisEngine.instance().getJavadocLocation(scriptContext, javadocOffset, 0);
    } catch (Exception x) {
      showInitError(getDialogParent(), x, "There was an error while analyzing the Javadoc location.");
      return null;
    }
  }

  /**
   * Updates the classpath for the analysis engine.
   */
  public void updateClasspath() {
    try {
      // Subclass entries and the editor's classpath file are both passed to the engine; any
      // failure, including from getClasspathEntries, is shown as an error.
      List<ParamInfo> classpathEntries = getClasspathEntries();
      AnalysisEngine.instance().setClasspath(classpathEntries, getClasspathFile());
    } catch (Exception x) {
      showInitError(getDialogParent(), x, "The classpath for the eclipse code analysis engine could not be set.");
    }
  }

  /**
   * Gets the classpath file for the analysis engine.
   */
  protected File getClasspathFile() {
    return PathUtil.toFile(getCodeEditor().getClasspath());
  }

  private Component getDialogParent() {
    // While this dialog is hidden, errors are parented to the owner window instead.
    if (isShowing()) {
      return this;
    }
    return getParentWindow();
  }

  public static final Icon largeIcon = IconLoader.load("java_code_48.png");
  public static final Icon mediumIcon = IconLoader.load("java_code_24.png");
  public static final Icon smallIcon = IconLoader.load("java_code_16.png");

  /**
   * Contains a line break that showScriptError replaces with a space.
   */
  private static final String HINT_TEXT = "Please enter either an expression or a sequence of java commands\nwith a return statement of the required type as the last line of the script.";
  private static final CompletionComparator completionComparator = new CompletionComparator();
  private static final Dimension DEFAULT_SIZE2 = new Dimension(900, 550);

  private HtmlPane outputArea;
  private HtmlPane descriptionArea;
  private ErrorDialog errorDialog;
  /**
   * Holds the context from setContext; each engine call overwrites its text before querying.
   */
  private CompletionRequest scriptContext;
}
