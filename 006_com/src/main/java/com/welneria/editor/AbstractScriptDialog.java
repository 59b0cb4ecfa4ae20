package com.welneria.editor;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.analysis.Javadoc2;
import com.welneria.codeeditor.analysis.SourceAnalyzer;
import com.welneria.codeeditor.analysis.eclipse.EclipseRuntime;
import com.welneria.codeeditor.completion.CompletionCompiler;
import com.welneria.codeeditor.completion2.LibraryEntry;
import com.welneria.codeeditor.config.JavaVersion;
import com.welneria.editor.completion.ClasspathEntry;
import com.welneria.editor.keymap.EditorDialog;
import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.keymap.ShortcutHost;
import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.platform.StringUtils;
import com.welneria.scripting.ClassWrapper;
import com.welneria.scripting.ScriptException;
import com.welneria.scripting.ScriptSource;
import com.welneria.scripting.ScriptSourceTemplate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Base dialog for editing a Java script or expression with code completion, inline problems and
 * Javadoc lookup through the Eclipse code analysis engine. Subclasses supply the editor, the class
 * path and the compiler; initialize sets the script context and the parameter description.
 */
public abstract class AbstractScriptDialog extends EditorDialog implements JavadocProvider {
	public static final Icon LARGE_ICON = EditorIcons.loadIcon("java_code_48.png");
	public static final Icon MEDIUM_ICON = EditorIcons.loadIcon("java_code_24.png");
	public static final Icon SMALL_ICON = EditorIcons.loadIcon("java_code_16.png");

	private static final String HINT_TEXT = "Please enter either an expression or a sequence of java commands\n"
			+ "with a return statement of the required type as the last line of the script.";
	private static final Dimension PREFERRED_SIZE = new Dimension(1000, 650);

	/**
	 * Starts the code analysis engine once, behind a progress dialog; failures are reported in an
	 * error dialog and leave the editor without completion and inspection.
	 *
	 * @param owner the window the progress and error dialogs belong to
	 * @param homeDir the installation directory, whose lib/eclipse holds the engine's bundles
	 * @param configDir the directory for the engine's work files when no temporary one can be made
	 */
	protected static void loadEngine(Window owner, File homeDir, File configDir) {
		if (EclipseRuntime.isStarted()) {
			return;
		}
		Exception e = ProgressDialogs.runQuietly(() -> {
			try {
				EclipseRuntime.start(configDir, homeDir, Collections.<String>emptyList(), Collections.emptyList());
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}, "Loading code editor ...", owner);
		if (e != null) {
			e.printStackTrace();
			showEngineError(owner, e, "The eclipse code analysis engine could not be initialized.");
		}
	}

	private static void showEngineError(Window owner, Exception e, String message) {
		ErrorDialog errorDialog = ErrorDialog.createFor(owner);
		errorDialog.setMessage(message + " The error message is:");
		errorDialog.setStackTrace(StringUtils.stackTraceToString(e));
		errorDialog.setVisible(true);
		errorDialog.dispose();
	}

	private HtmlTextPane instructionsPane;
	private HtmlTextPane parametersPane;
	private ScriptSource scriptContext;
	private ScriptSourceTemplate analysisTemplate;
	private File classpathRoot;
	private boolean built;

	protected AbstractScriptDialog(AppFrame owner) {
		super(owner);
	}

	protected AbstractScriptDialog(AppDialog owner) {
		super(owner);
	}

	/**
	 * The class path entries (ClasspathEntry) that completion, inspection and Javadoc use.
	 */
	protected abstract List getClasspathFiles() throws IOException;

	/**
	 * Compiles the script; a ScriptException carries the compiler's error text.
	 */
	protected abstract void compileScript(String code) throws ScriptException, IOException;

	protected abstract KeyMapEditor createEditor();

	protected abstract ShortcutHost getShortcutHost();

	/**
	 * The help topic of the dialog.
	 */
	protected abstract String getScriptsKey();

	/**
	 * The component name of the dialog.
	 */
	protected abstract String getDialogName();

	/**
	 * Builds the dialog the first time it is called; subclasses call it once their own fields are
	 * set, callers before showing a reused dialog.
	 */
	public void buildContent() {
		if (built) {
			return;
		}
		built = true;
		setName(getDialogName());
		buildDialog();
	}

	@Override
	protected KeyMapEditor createEditorComponent() {
		return createEditor();
	}

	@Override
	protected ShortcutHost createKeyMap() {
		return getShortcutHost();
	}

	@Override
	protected String getHelpKey() {
		return getScriptsKey();
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		parametersPane = new HtmlTextPane();
		parametersPane.addHyperlinkListener(new HyperlinkHandler(this));
		instructionsPane = new HtmlTextPane();
		initHeader();
	}

	/**
	 * Hook for the label above the editor, called once the label exists.
	 */
	protected void initHeader() {
		setHeaderLabel("");
	}

	protected void setHeaderLabel(String text) {
		setLabelText(text);
	}

	@Override
	protected void addExtraComponents(JPanel panel) {
		JPanel instructions = new JPanel(new MigLayout("insets 5, hidemode 3", "[]unrel[grow]", "[]unrel[]"));
		instructions.add(new JLabel(LARGE_ICON), "spany 2, aligny top");
		instructions.add(instructionsPane, "gaptop 4, w 100, grow");
		instructions.add(parametersPane, "grow, w 100, skip, newline");
		instructions.setBorder(BorderFactory.createTitledBorder(""));
		panel.add(instructions);
	}

	/**
	 * The editor is shown with its marker area for the problem markers on the right.
	 */
	@Override
	protected JComponent wrapEditor(KeyMapEditor editor) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(editor, BorderLayout.CENTER);
		panel.add(editor.getMarkerArea(), BorderLayout.EAST);
		return panel;
	}

	/**
	 * Adds the code menu of the Java editor.
	 */
	@Override
	protected void buildMenus(MenuBuilder mb) {
		super.buildMenus(mb);
		MenuBuilder codeMenu = new MenuBuilder();
		getEditor2().getHostEditor().addPopupMenuItems(codeMenu);
		mb.addItem(createMenu("Code", 'C', codeMenu), MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected Dimension getEditorSize() {
		return getDefaultSize();
	}

	protected Dimension getDefaultSize() {
		return PREFERRED_SIZE;
	}

	public JavadocEditor getEditor2() {
		return (JavadocEditor) getEditor();
	}

	public String getScriptText() {
		return getText();
	}

	public void setScriptText(String text) {
		setText(text);
	}

	/**
	 * True when the dialog was left with Cancel; OkCancelDialog marks that path as confirmed.
	 */
	public boolean isCanceled() {
		return isConfirmed();
	}

	/**
	 * The accepting path of the dialog; subclasses that record the script call it last.
	 */
	protected void onAccept() {
		super.cancel();
	}

	/**
	 * OkCancelDialog sends the OK button to cancel().
	 */
	@Override
	protected void cancel() {
		onAccept();
	}

	/**
	 * Sets the script context and describes the available parameters and the return type.
	 *
	 * @param context the source template the script is compiled in
	 * @param variables the names of the parameters, highlighted in the editor
	 * @param parametersText HTML text built with appendEntry and appendTypeText
	 */
	protected void initialize(ScriptSource context, List variables, String parametersText) {
		this.scriptContext = context;
		this.analysisTemplate = new ScriptSourceTemplate(context);
		getEditor2().setCompletions(variables);
		parametersPane.setText(parametersText);
		StringBuilder helpText = new StringBuilder();
		helpText.append("Please enter an expression (no trailing semicolon) or a script ");
		helpText.append("(ends with a return statement) that consists of regular Java code.");
		if (variables.size() > 0) {
			helpText.append(" The following parameters are available:");
		}
		instructionsPane.setText(helpText.toString());
		updateClasspath();
		getEditor2().inspectCode();
	}

	protected ScriptSource getScriptContext() {
		return scriptContext;
	}

	/**
	 * A directory for the compiled script classes, created on first use and deleted on exit.
	 */
	protected File getClasspathRoot() throws IOException {
		if (classpathRoot == null) {
			File tmp = File.createTempFile("script", ".classes");
			tmp.delete();
			tmp.mkdirs();
			tmp.deleteOnExit();
			classpathRoot = tmp;
		}
		return classpathRoot;
	}

	/**
	 * Appends one parameter line and records its name; a type that cannot be loaded is marked.
	 */
	protected void appendEntry(StringBuilder sb, ClassWrapper type, String name, List variables) {
		String typeName = type.isResolved() ? type.getCanonicalName()
				: type.getName() + " <font color=\"AA0000\">[not in classpath]</font>";
		sb.append("&#160;&#160;&#160;- ");
		appendTypeLink(sb, typeName);
		sb.append("&#160;&#160;<b>").append(name).append("</b>");
		sb.append("<br>");
		variables.add(name);
	}

	protected void appendTypeText(StringBuilder sb, String typeName) {
		sb.append("<br>The expected return type is <b>");
		appendTypeLink(sb, typeName);
		sb.append("</b>");
	}

	/**
	 * Links a type to its Javadoc page: "java.util.List" links to "java/util/List.html".
	 */
	private void appendTypeLink(StringBuilder sb, String typeName) {
		if (!isLinkable(typeName)) {
			sb.append(typeName);
			return;
		}
		String className = typeName;
		int genericsStart = className.indexOf('<');
		if (genericsStart > -1) {
			className = className.substring(0, genericsStart);
		}
		sb.append("<a href=\"").append(className.replace('.', '/')).append(".html\">");
		sb.append(typeName.replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</a>");
	}

	/**
	 * Only qualified, non-array types get a link.
	 */
	protected boolean isLinkable(String className) {
		return className.contains(".") && !className.contains("[");
	}

	/**
	 * Hands the class path, the JDK and its Java version to the engine.
	 */
	private void updateClasspath() {
		SourceAnalyzer engine = EclipseRuntime.getAssistant();
		if (engine == null) {
			return;
		}
		try {
			List libraries = new ArrayList();
			for (Iterator iter = getClasspathFiles().iterator(); iter.hasNext();) {
				ClasspathEntry entry = (ClasspathEntry) iter.next();
				libraries.add(new LibraryEntry(entry.getLocation(), entry.getSourceAttachment()));
			}
			// Without a configured JDK the running JVM stands in.
			JavaOptions jdk = getEditor2().getJavaOptions();
			File javaHome = new File(jdk != null ? jdk.getJavaHome() : System.getProperty("java.home"));
			String version = jdk != null ? jdk.getVersion() : System.getProperty("java.specification.version");
			engine.exportEdits(libraries, CompletionCompiler.normalizeJavaHome(javaHome), JavaVersion.parse(version).getValue());
		} catch (Exception e) {
			showEngineError(this, e, "The eclipse code analysis engine could not be configured.");
		}
	}

	/**
	 * The engine, or null while it is not running or no script context is set.
	 */
	private SourceAnalyzer getEngine(String text) {
		SourceAnalyzer engine = EclipseRuntime.getAssistant();
		if (engine == null || analysisTemplate == null) {
			return null;
		}
		analysisTemplate.setSource(text);
		return engine;
	}

	// ------------------------------------------------------------------------
	// JavadocProvider
	// ------------------------------------------------------------------------

	@Override
	public List getCompletions(String text, int position) {
		SourceAnalyzer engine = getEngine(text);
		if (engine == null) {
			return null;
		}
		try {
			return engine.findReferences(analysisTemplate, position, false);
		} catch (Exception e) {
			showEngineError(this, e, "There was an error during code completion.");
			return null;
		}
	}

	@Override
	public List getMatches(String text) {
		SourceAnalyzer engine = getEngine(text);
		if (engine == null) {
			return null;
		}
		try {
			return engine.findProblems(analysisTemplate);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Test compiles the script behind a progress dialog and reports the result.
	 */
	@Override
	public void onEdit() {
		String code = getText();
		if (code.trim().length() == 0) {
			AppFramework.getInstance().showMessage(this, "An empty script cannot be tested.\n\n" + HINT_TEXT,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Exception e = (Exception) ProgressDialogs.runQuietly(new DocumentTask(this, code), "Compiling script ...", this);
		if (e == null) {
			AppFramework.getInstance().showMessage(this, "The script compiles successfully.",
					JOptionPane.INFORMATION_MESSAGE);
		} else if (e instanceof ScriptException) {
			ErrorDialog errorDialog = ErrorDialog.createFor(this);
			errorDialog.setMessage("The script does not compile successfully, the error message is:");
			errorDialog.setStackTrace(e.getMessage());
			errorDialog.setExtraText(HINT_TEXT.replace('\n', ' '));
			errorDialog.setVisible(true);
			errorDialog.dispose();
		} else {
			e.printStackTrace();
			AppFramework.getInstance().showMessage(this, "An error occurred when compiling the script:\n" + e.getMessage(),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Rescans the class files of the class path.
	 */
	@Override
	public void onHelp() {
		updateClasspath();
	}

	@Override
	public void onConfigChanged() {
		updateClasspath();
	}

	/**
	 * "java.util.Map/put" gives the page of java.util.Map with the anchor "#put"; the engine adds
	 * the module of the class ("java.base/java/util/Map.html#put").
	 */
	@Override
	public String getJavadocUrl(String classnameSlashMethodName) {
		int slash = classnameSlashMethodName.lastIndexOf('/');
		String className = slash < 0 ? classnameSlashMethodName : classnameSlashMethodName.substring(0, slash);
		String page = className.replace('.', '/') + ".html";
		SourceAnalyzer engine = EclipseRuntime.getAssistant();
		if (engine != null) {
			try {
				Javadoc2 javadoc = engine.parseSource(className);
				if (javadoc != null) {
					page = javadoc.getReferences();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return slash < 0 ? page : page + "#" + classnameSlashMethodName.substring(slash + 1);
	}

	@Override
	public String getJavadocUrlAt(String text, int caretPosition) {
		SourceAnalyzer engine = getEngine(text);
		if (engine == null) {
			return null;
		}
		try {
			// The page path of the element at the caret, e.g. "java.base/java/lang/String.html#length()".
			Javadoc2 page = engine.getCallHierarchy(analysisTemplate, caretPosition);
			return page != null ? page.getReferences() : null;
		} catch (Exception e) {
			showEngineError(this, e, "There was an error while analyzing the Javadoc location.");
			return null;
		}
	}
}
