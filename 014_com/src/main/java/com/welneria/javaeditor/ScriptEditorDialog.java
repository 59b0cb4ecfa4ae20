/*
 * Provides an abstract dialog for editing a Java expression or script, with code assistance backed
 * by the shared EclipseCodeAnalysis index. Subclasses supply the class infos, source list and
 * constraints used to build that index, plus the compile step behind the test action. updateScript
 * installs the current SourceWrapper, which the completion, inspection and Javadoc lookups read,
 * so it must be called before they run. It also fills the two HTML panes of the instructions
 * panel, whose helpers turn qualified type names into relative Javadoc links that the editor
 * context opens when clicked.
 */
package com.welneria.javaeditor;

import com.welneria.bundles.EditorIcons;
import com.welneria.editor.EditorDialog;
import com.welneria.editor.TextEditor;
import com.welneria.a.b.completion.ClasspathEntry;
import com.welneria.a.b.completion.CodeAssistItem;
import com.welneria.a.b.completion.CompletionIndex;
import com.welneria.a.b.completion.CompletionProposal;
import com.welneria.editor.javacode.engine.CompletionOrderComparator;
import com.welneria.editor.javacode.engine.EclipseCodeAnalysis;
import com.welneria.editor.javacode.settings.SourceList;
import com.welneria.editor.source.ClassReference;
import com.welneria.editor.source.ClasspathHelper;
import com.welneria.editor.source.ScriptCompileException;
import com.welneria.editor.source.SourceWrapper;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.ColorFormat;
import com.welneria.framework.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public abstract class ScriptEditorDialog extends EditorDialog implements CodeAssistant {

	public static final Icon LARGE_ICON = EditorIcons.loadIcon("java_code_48.png");
	public static final Icon MEDIUM_ICON = EditorIcons.loadIcon("java_code_24.png");
	public static final Icon SMALL_ICON = EditorIcons.loadIcon("java_code_16.png");
	public static final String PANEL_NAME = "scriptPanel";
	/**
	 * Shift+Escape, returned by getEscapeKey as this dialog's escape key.
	 */
	public static final KeyStroke ESCAPE_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
			KeyEvent.SHIFT_DOWN_MASK);

	/**
	 * Shown after the empty-script message, and again with its newlines replaced by spaces as the
	 * hint of the compile error dialog.
	 */
	private static final String HINT_TEXT = "Please enter either an expression or a sequence of java commands\n"
			+ "with a return statement of the required type as the last line of the script.";
	/**
	 * Orders the proposals in findCompletions; the list is sorted in place, so the index must
	 * return a mutable list.
	 */
	private static final CompletionOrderComparator COMPLETION_ORDER = new CompletionOrderComparator();
	private static final Dimension PREFERRED_SIZE = new Dimension(1000, 650);

	/**
	 * Runs engine initialization and reports any failure in an error dialog. The callable returns
	 * its exception instead of throwing it, and wraps any Throwable that is not an Exception in a
	 * RuntimeException, so both branches below feed one error path. When the engine is already
	 * initialized, the callable runs directly on the calling thread; otherwise it runs under a
	 * progress dialog owned by owner.
	 */
	protected static void initializeEngine(Window owner, File bootDir, File encodingDir) {
		Callable<Exception> initCallable = () -> {
			try {
				EclipseCodeAnalysis.initialize(bootDir, encodingDir);
				return null;
			} catch (Exception e) {
				return e;
			} catch (Throwable t) {
				return new RuntimeException(t);
			}
		};
		Exception initException;
		if (EclipseCodeAnalysis.isInitialized()) {
			// The callable catches everything itself, so this catch only satisfies the checked
			// signature of call().
			try {
				initException = initCallable.call();
			} catch (Exception e) {
				initException = null;
			}
		} else {
			initException = ProgressDialogs.runWithProgress(initCallable, "Loading code editor ...", owner);
		}
		if (initException != null) {
			initException.printStackTrace();
			showInitializationError(owner, initException,
					"The eclipse code analysis engine could not be initialized.");
		}
	}

	/**
	 * Uses msgParent as the dialog owner when it is a Window, otherwise its nearest Window
	 * ancestor, which SwingUtilities returns as null when there is none. The exception's stack
	 * trace becomes the dialog details.
	 */
	private static void showInitializationError(Component msgParent, Exception e, String errorMsg) {
		Window win = (msgParent instanceof Window) ? (Window) msgParent
				: (Window) SwingUtilities.getAncestorOfClass(Window.class, msgParent);
		ErrorDialog errorDialog = new ErrorDialog(win);
		errorDialog.setIntroText(errorMsg + " The error message is:");
		errorDialog.setHintText("Please report this error to support@vendor.example");
		errorDialog.setTitle("Initialization error");
		errorDialog.setDetails(StringUtils.stackTraceToString(e));
		errorDialog.setVisible(true);
	}

	/**
	 * Both HTML panes are created in createButtons and placed by createInstructionsPanel;
	 * updateScript rewrites their text.
	 */
	private HtmlTextPane instructionsPane;
	private HtmlTextPane parametersPane;
	/**
	 * Created on the first compile error and reused afterwards.
	 */
	private ErrorDialog scriptErrorDialog;
	/**
	 * Context for code assistance, null until updateScript is called.
	 */
	private SourceWrapper currentScript;

	protected ScriptEditorDialog(Window owner) {
		super(owner);
	}

	protected abstract List<ClasspathEntry> loadClassInfos() throws IOException;

	protected abstract void compileScript(String code) throws ScriptCompileException, IOException;

	protected abstract SourceList getSourceList();

	protected abstract SourceList getLayoutConstraints();

	/**
	 * Switches the dialog to a new script: it stores the script for the code-assist methods, hands
	 * the parameter list to the editor context, refreshes both panes, then asks the editor to
	 * inspect the code again against the new context. A null sourceFiles hides the parameters
	 * pane, and the layout's hidemode collapses its row.
	 */
	protected void updateScript(SourceWrapper script, List<String> sourceFiles, String parametersText) {
		this.currentScript = script;
		getEditorContext().setParameters(sourceFiles);
		parametersPane.setText(parametersText);
		parametersPane.setVisible(sourceFiles != null);
		StringBuilder helpText = new StringBuilder();
		appendHelpText(sourceFiles, helpText);
		instructionsPane.setText(helpText.toString());
		getEditor().inspectCode();
	}

	/**
	 * Base instruction text, which subclasses can override to extend. The closing sentence about
	 * parameters is appended only when sourceFiles is non-empty.
	 */
	protected void appendHelpText(List<String> sourceFiles, StringBuilder instruction) {
		instruction
				.append("Please enter an expression (no trailing semicolon) or a script ");
		instruction.append("(ends with a return statement) that consists of regular Java code.");
		instruction.append(sourceFiles.size() > 0 ? " The following parameters are available:" : "");
	}

	@Override
	public SourceWrapper getContext() {
		return currentScript;
	}

	@Override
	public void triggerCompletion() {
		final String code = getText();
		if (code.trim().length() == 0) {
			FrameworkApplication.getInstance().showMessage(this, "Cannot compile script",
					"An empty script cannot be tested.\n\n" + HINT_TEXT,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Exceptions are returned rather than thrown so that three outcomes can be told apart:
		// null means success, a ScriptCompileException opens the compile error dialog with its
		// message, and anything else is printed and reported as a generic error.
		Exception e = ProgressDialogs.runWithProgress(() -> {
			try {
				compileScript(code);
				return null;
			} catch (Exception e1) {
				return e1;
			}
		}, "Compiling script ...", this);
		if (e == null) {
			FrameworkApplication.getInstance().showMessage(this, "The script compiles successfully.", null,
					JOptionPane.INFORMATION_MESSAGE);
		} else if (e instanceof ScriptCompileException) {
			showCompileError(e.getMessage());
		} else {
			e.printStackTrace();
			FrameworkApplication.getInstance().showMessage(this, "Error compiling script",
					"An error occurred when compiling the script:\n" + e.getMessage(),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Later calls change only the details; intro, hint and title are set once, when the dialog is
	 * created.
	 */
	private void showCompileError(String details) {
		if (scriptErrorDialog == null) {
			scriptErrorDialog = new ErrorDialog(this);
			scriptErrorDialog
					.setIntroText("The script does not compile successfully, the error message is:");
			scriptErrorDialog.setHintText(HINT_TEXT.replace('\n', ' '));
			scriptErrorDialog.setTitle("Script error");
		}
		scriptErrorDialog.setDetails(details);
		scriptErrorDialog.setVisible(true);
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		parametersPane = new HtmlTextPane();
		// Reacts only to ACTIVATED (clicked) links and ignores hover enter and exit events. The
		// href, a relative page path built by appendTypeLink, is passed on unchanged.
		parametersPane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				getEditorContext().openLink(e.getDescription());
			}
		});

		instructionsPane = new HtmlTextPane();
	}

	@Override
	protected void customizePanel(JPanel panel) {
		panel.add(createInstructionsPanel());
	}

	private JPanel createInstructionsPanel() {
		// Two columns: the icon spans both rows in the first, the instructions fill row one of the
		// second, and the parameters pane skips the icon cell and starts a new row. With hidemode
		// 3, a hidden parameters pane takes no space.
		JPanel instructions = new JPanel(
				new MigLayout("insets 5, hidemode 3", "[]unrel[grow]", "[]unrel[]"));
		JLabel iconLabel = new JLabel(LARGE_ICON);
		instructions.add(iconLabel, "spany 2, aligny top");
		instructions.add(instructionsPane, "gaptop 4, w 100, grow");
		instructions.add(parametersPane, "grow, w 100, skip, newline");
		instructions.setBorder(BorderFactory.createTitledBorder(""));
		return instructions;
	}

	/**
	 * Assumes the editor is a JavaCodeEditor; any other editor type makes this cast fail with
	 * ClassCastException.
	 */
	public JavaCodeEditor<?, ?> getEditorContext() {
		return (JavaCodeEditor<?, ?>) getEditor();
	}

	/**
	 * Appends an HTML line naming the return type, linked to its Javadoc page when the name is
	 * linkable.
	 */
	protected void appendExpectedType(StringBuilder sb, Class<?> type) {
		appendExpectedTypeName(sb, type.getCanonicalName());
	}

	protected void appendExpectedTypeName(StringBuilder sb, String canonicalName) {
		sb.append("<br>The expected return type is <b>");
		appendTypeLink(sb, canonicalName);
		sb.append("</b>");
	}

	protected void appendParameterForClass(StringBuilder instructions, Class<?> parameterClass, String name,
			List<String> availableParameters) {
		appendParameterLine(instructions, parameterClass.getCanonicalName(), name, availableParameters);
	}

	/**
	 * A class on the classpath is resolved and shown by its canonical name; otherwise its plain
	 * name is shown, followed by a red not-in-classpath marker.
	 */
	protected void appendParameterForReference(StringBuilder instructions, ClassReference parameterClassRef, String name,
			List<String> availableParameters) {
		if (parameterClassRef.isInClasspath()) {
			appendParameterForClass(instructions, parameterClassRef.getReferencedClass(), name, availableParameters);
		} else {
			appendParameterLine(instructions,
					parameterClassRef.getClassName() + " <font color=\"AA0000\">[not in classpath]</font>",
					name, availableParameters);
		}
	}

	/**
	 * Appends one indented HTML line of the form "- Type  name" using non-breaking spaces, and
	 * records name in availableParameters, so that list must be mutable.
	 */
	protected void appendParameterLine(StringBuilder instructions, String className, String name,
			List<String> availableParameters) {
		instructions.append("&#160;&#160;&#160;- ");
		appendTypeLink(instructions, ColorFormat.formatClassName(className, false, false));
		instructions.append("&#160;&#160;<b>").append(name).append("</b>");
		instructions.append("<br>");
		availableParameters.add(name);
	}

	/**
	 * Works on HTML-escaped names and drops everything from the first "&lt;" on, so
	 * "java/util/Map&lt;K, V&gt;" becomes "java/util/Map"; a name without generics is returned as
	 * is.
	 */
	private static String stripGenerics(String clazz) {
		int genericsBegins = clazz.indexOf("&lt;");
		if (genericsBegins > -1) {
			clazz = clazz.substring(0, genericsBegins);
		}
		return clazz;
	}

	private void appendTypeLink(StringBuilder instructionsText, String label) {
		// Labels that are not linkable are appended as plain text, with no anchor.
		if (!isLinkableType(label)) {
			instructionsText.append(label);
			return;
		}
		instructionsText.append("<a href=\"");
		// Links to the Javadoc page path. For example, "java.util.List&lt;String&gt;" becomes
		// "java/util/List.html".
		instructionsText.append(stripGenerics(label.replace('.', '/')) + ".html");
		instructionsText.append("\">");
		instructionsText.append(label);
		instructionsText.append("</a>");
	}

	/**
	 * Only qualified, non-array names get a link: "java.util.List" qualifies, while "int" has no
	 * dot and "java.lang.String[]" contains a bracket.
	 */
	protected boolean isLinkableType(String label) {
		return label.contains(".") && !label.contains("[");
	}

	@Override
	protected void populateToolBarButtons(ToolBarBuilder toolBarButtons) {
		super.populateToolBarButtons(toolBarButtons);
		toolBarButtons.addSpacer(TEXT_GAP);
		// The toolbar and the Code menu both come from the editor context's code actions, added
		// after the inherited entries.
		toolBarButtons.addButtons(getEditorContext().getCodeActions().getToolBarItems(), TEXT_GAP);
	}

	@Override
	protected void populateMenuItems(MenuBuilder menuBuilder) {
		super.populateMenuItems(menuBuilder);
		MenuBuilder codeMenuBuilder = new MenuBuilder();
		getEditorContext().getCodeActions().addMenuItems(codeMenuBuilder);
		menuBuilder.addMenu(createMenu("Code", 'C', codeMenuBuilder), MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected Dimension getPreferredSize2() {
		return PREFERRED_SIZE;
	}

	@Override
	public TextEditor getEditor() {
		return super.getEditor();
	}

	/**
	 * Places the editor in the centre and its marker area along the right edge; the scroll pane
	 * border is borrowed only under the Windows XP theme.
	 */
	@Override
	protected JComponent wrapEditor(TextEditor editor) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setName(PANEL_NAME);
		if (SwingLafUtils.hasWindowsXpTheme()) {
			panel.setBorder(UIManager.getBorder("ScrollPane.border"));
		}
		panel.add(editor, BorderLayout.CENTER);
		panel.add(editor.getMarkerArea(), BorderLayout.EAST);
		return panel;
	}

	/**
	 * Returns null, not an empty list, when the engine is not initialized or the lookup fails, so
	 * callers must handle null. The code is first handed to currentScript through capitalizeWords,
	 * then the index is queried with currentScript and the caret offset.
	 */
	@Override
	public List<CompletionProposal> findCompletions(String code, int offset) {
		if (!EclipseCodeAnalysis.isInitialized()) {
			return null;
		}
		try {
			currentScript.capitalizeWords(code);
			List<CompletionProposal> completions = EclipseCodeAnalysis.getIndex().getCompletions(currentScript, offset);
			completions.sort(COMPLETION_ORDER);
			return completions;
		} catch (Exception e) {
			// Failures appear in an error dialog, parented by getMessageParent.
			showInitializationError(getMessageParent(), e,
					"There was an error during code completion.");
		}
		return null;
	}

	@Override
	public List<CodeAssistItem> findInspections(String code) {
		if (!EclipseCodeAnalysis.isInitialized()) {
			return null;
		}
		try {
			currentScript.capitalizeWords(code);
			return EclipseCodeAnalysis.getIndex().getInspections(currentScript);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String findJavadocLink(String code) {
		return EclipseCodeAnalysis.getIndex().getJavadocLink(code);
	}

	@Override
	public String findJavadocLinkAt(String code, int caretPos) {
		if (!EclipseCodeAnalysis.isInitialized()) {
			return null;
		}
		try {
			currentScript.capitalizeWords(code);
			return EclipseCodeAnalysis.getIndex().getJavadocLinkAt(currentScript, caretPos, 0);
		} catch (Exception e) {
			showInitializationError(getMessageParent(), e,
					"There was an error while analyzing the Javadoc location.");
		}
		return null;
	}

	@Override
	public void reloadDocumentation() {
		try {
			CompletionIndex index = EclipseCodeAnalysis.getIndex();
			configureIndex(index);
		} catch (Exception e) {
			showInitializationError(getMessageParent(), e,
					"The eclipse code analysis engine could not be configured.");
		}
	}

	private void configureIndex(CompletionIndex index) throws Exception {
		// Writes the index from the subclass's class infos, the script file and a classpath string
		// built from getSourceList and getLayoutConstraints, then removes the entry named by
		// getExtraClasspath. Exceptions propagate to reloadDocumentation.
		index.writeIndex(loadClassInfos(), getScriptFile(), ClasspathHelper.build(getSourceList(), getLayoutConstraints()).toPathString());
		index.removeEntry(getExtraClasspath());
	}

	/**
	 * Hook that lets subclasses name the classpath entry configureIndex removes.
	 */
	protected String getExtraClasspath() {
		return "";
	}

	protected File getScriptFile() {
		return ClasspathHelper.toFile(getEditorContext().getConfiguration());
	}

	/**
	 * Error dialogs are parented to this dialog only while it is on screen; otherwise the owner
	 * component is used.
	 */
	private Component getMessageParent() {
		if (isShowing()) {
			return this;
		}
		return getOwnerComponent();
	}

	@Override
	protected KeyStroke getEscapeKey() {
		return ESCAPE_KEY_STROKE;
	}

}
