/*
 * Builds a script-editing dialog on top of FindDialog that compiles user Java scripts, shows hints
 * about available parameters and the expected return type, and forwards code completion,
 * diagnostics and documentation lookups to the EclipseBootstrap service. Subclasses supply the
 * classpath, the Java versions and the actual compile step. updateHints stores the ParseContext
 * that every completion and diagnostic call writes the current source into, so it has to run
 * before the editor asks for proposals. On macOS, showing the dialog also checks system hotkeys
 * against the completion shortcut and can add a one-time warning banner above the editor.
 */
package com.welneria.script.editor;

import com.welneria.script.codegen.Classpaths;
import com.welneria.codegen.CodegenException;
import com.welneria.codegen.ParseContext;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.eclipse.EclipseBootstrap;
import com.welneria.b.b.eclipse.ProposalComparator;
import com.welneria.b.b.settings.JavaVersion;
import com.welneria.editor.BaseTextEditor;
import com.welneria.editor.EditorView;
import com.welneria.editor.FindDialog;
import com.welneria.editor.completion.ClasspathEntry;
import com.welneria.editor.completion.CompletionContext;
import com.welneria.editor.completion.CompletionItem;
import com.welneria.editor.completion.CompletionProvider;
import com.welneria.editor.completion.Diagnostic;
import com.welneria.script.shortcuts.ShortcutManager;
import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.TipPanel;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.listener.ColorUtils;
import com.welneria.framework.listener.HotkeyConfig;
import com.welneria.framework.listener.ListUtil;
import com.welneria.manifest.IconLoader;
import com.welneria.codeeditor.EditorMessages;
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
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractScriptPanel extends FindDialog implements ScriptEditorListener {

	public static final Icon largeIcon = IconLoader.load("java_code_48.png");
	public static final Icon mediumIcon = IconLoader.load("java_code_24.png");
	public static final Icon smallIcon = IconLoader.load("java_code_16.png");

	public static final String PANEL_NAME = "scriptPanel";
	public static final KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0x40);

	/**
	 * Text used both in the empty-script message and, with its line breaks flattened, in the
	 * compile error dialog; the second argument is the fallback text used by getText.
	 */
	private static final String expressionHint = EditorMessages.getText(
			"script.edit.expression.or.return",
			"Please enter either an expression or a sequence of java commands\n"
                    + "with a return statement of the required type as the last line of the script.");
	/**
	 * Static, so once any panel has shown the shortcut warning, no later panel instance runs the
	 * hotkey check again.
	 */
	private static boolean shortcutWarningShown;
	/**
	 * One comparator shared by all panels, used to order completion proposals before they reach
	 * the editor.
	 */
	private static final ProposalComparator completionComparator = new ProposalComparator();

	/**
	 * Starts the compiler service for the given source and output directories. If the service is
	 * already running, the start call runs directly on the calling thread; otherwise it runs
	 * behind a wait dialog. Failures come back as the callable's return value rather than being
	 * thrown, and a non-Exception Throwable is wrapped in a RuntimeException so it fits that
	 * return type.
	 */
	protected static void compileSources(Window owner, File sourcesDir, File outputDir) {
		Callable<Exception> runnable = () -> {
            try {
                EclipseBootstrap.start(sourcesDir, outputDir);
            } catch (Exception ex) {
                return ex;
            } catch (Throwable t) {
                return new RuntimeException(t);
            }
            return null;
        };
		Exception ex = null;
		if (EclipseBootstrap.isRunning()) {
			try {
				ex = runnable.call();
			} catch (Exception e) {
			}
		} else {
			ex = WaitDialogs.runWaitingQuietly(
					runnable,
                    EditorMessages.getString("loading.code.editor.label"),
                    owner);
		}
		if (ex != null) {
			ex.printStackTrace();
			showErrorDialog(owner, ex, EditorMessages.getString("script.edit.eclipse.error"));
		}
	}

	/**
	 * Finds the window to own the dialog: the component itself if it is a Window, otherwise its
	 * nearest Window ancestor. The dialog message is the given prefix followed by a generic error
	 * label.
	 */
	private static void showErrorDialog(Component owner, Exception e, String prefix) {
		Window ownerWindow;
		if (owner instanceof Window)
			ownerWindow = (Window)owner;
		else
			ownerWindow = (Window)SwingUtilities.getAncestorOfClass(Window.class, owner);

		ErrorDialog dialog = new ErrorDialog(ownerWindow);
		dialog.setMessage(prefix + " " + EditorMessages.getString("error.message.label"));
		dialog.setStackTrace(EditorMessages.getString("report.error.to.0", new Object[]{"support@vendor.example"}));
		dialog.setTitle(EditorMessages.getString("initialization.error.title"));
		dialog.setNote(ListUtil.stackTraceOf(e));
		dialog.setVisible(true);
	}

	private static final Dimension PREFERRED_SIZE = new Dimension(1000, 650);

	private ErrorDialog compileErrorDialog;

	/**
	 * Set only by updateHints; getCompletions, getDiagnostics and getContextAt call setSource on
	 * it with the editor's current text.
	 */
	private ParseContext scriptContext;

	private JPanel scriptPanelComponent;

	private HtmlLabel outputPane;

	private HtmlLabel suggestionPane;

	protected AbstractScriptPanel(Window parent) {
		super(parent);
	}

	protected abstract List<ClasspathEntry> getClasspathEntries() throws IOException;
	protected abstract void compileScript(String source) throws CodegenException, IOException;
	protected abstract JavaVersion getSourceVersion();
	protected abstract JavaVersion getTargetVersion();

	@Override
	public void setVisible(boolean b) {
		// The check is queued with invokeLater, so it runs after this call returns and the dialog
		// has been made visible.
		if (b && !shortcutWarningShown)
			EventQueue.invokeLater(this::registerEditor);
		super.setVisible(b);
	}

	/**
	 * Update currently shown information and hints.
	 * @param context the compilation context
	 * @param classpath the available parameters, or null
	 * @param expectedType expected expression type
	 */
	protected void updateHints(ParseContext context, List<String> classpath, String expectedType) {
		// The context is stored before inspectCode runs at the end, so the inspection already sees
		// the new context.
		this.scriptContext = context;
		getScriptEditor().navigateTo(classpath);

		suggestionPane.setText(expectedType);
		// The suggestion pane is hidden only when the list is null; an empty list still shows it.
		// Under the panel's hidemode 3 layout, a hidden pane takes no space.
		suggestionPane.setVisible(classpath != null);

		StringBuilder sb = new StringBuilder();
		appendScriptHint(classpath, sb);
		outputPane.setText(sb.toString());

		getEditorComponent2().inspectCode();
	}

	protected void appendScriptHint(List<String> classpath, StringBuilder sb) {
		sb.append(EditorMessages.getText(
				"expression.or.script",
				"Please enter an expression (no trailing semicolon) or a script (ends with a return statement) that consists of regular Java code."));
		// The "parameters available" label is appended only when at least one entry exists.
		if (classpath != null && classpath.size() > 0) {
			sb.append(" ");
			sb.append(EditorMessages.getString("parameters.available.label"));
		}
	}

	@Override
	public ParseContext getScriptContext() {
		return scriptContext;
	}

	/**
	 * Checks the script code for compilation errors.
	 */
	@Override
	public void checkAndCompile() {
		String code = getScriptText();
		// A script that is blank after trimming is rejected with a message before any compile is
		// attempted.
		if (code.trim().length() == 0) {
			Dialogs.getInstance().showMessage(
					this,
                    EditorMessages.getString("empty.script.alert"),
                    EditorMessages.getString("empty.script.message") + "\n\n" + expressionHint,
					1);
			return;
		}

		// The compile runs behind a wait dialog. Any Exception is returned instead of thrown,
		// which lets the result be sorted into three cases below: null means success,
		// CodegenException means a compile error shown with its message, and anything else gets a
		// generic failure message.
		Callable<Exception> runnable = () -> {
            try {
                compileScript(code);
                return null;
            } catch (Exception e) {
                return e;
            }
		};
		Exception exception = WaitDialogs.runWaitingQuietly(
				runnable,
				EditorMessages.getString("compiling.script.label"),
				this);

		if (exception == null)
			Dialogs.getInstance().showMessage(
					this,
                    EditorMessages.getString("script.compiles.alert"),
					null,
					1);
		else if (exception instanceof CodegenException)
			showCompileError(exception.getMessage());
		else {
			exception.printStackTrace();
			Dialogs.getInstance().showMessage(
					this,
					EditorMessages.getString("script.compilation.error.alert"),
					EditorMessages.getString("script.compilation.error.message") + "\n" + exception.getMessage(),
					0);
		}
	}

	private void showCompileError(String message) {
		// The dialog is built once and reused; later calls only replace the note with the new
		// compiler message.
		if (compileErrorDialog == null) {
			compileErrorDialog = new ErrorDialog(this);
			compileErrorDialog.setMessage(EditorMessages.getString("script.edit.compile.error"));
			compileErrorDialog.setStackTrace(expressionHint.replace('\n', ' '));
			compileErrorDialog.setTitle(EditorMessages.getString("script.error.title"));
		}

		compileErrorDialog.setNote(message);
		compileErrorDialog.setVisible(true);
	}

	// UI
	@Override
	protected void createButtons() {
		super.createButtons();

		// Both panes are created here because updateUndoRedo places them into the bottom panel, so
		// createButtons has to run before configurePanel. Clicking a link in the suggestion pane
		// passes its href to openLink.
		suggestionPane = new HtmlLabel();
		suggestionPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                openLink(e.getDescription());
            }
        });
		outputPane = new HtmlLabel();
	}

	protected void openLink(String url) {
		getScriptEditor().navigateTo(url);
	}

	@Override
	protected void configurePanel(JPanel scriptPanelBottom) {
		scriptPanelBottom.add(updateUndoRedo());
	}

	private JPanel updateUndoRedo() {
		// Two columns: the large icon spans both rows of the first column, the output text sits in
		// the second column of row one, and the suggestion pane moves to a new row and skips the
		// first cell so it lines up under the output text.
		JPanel panel = new JPanel(new MigLayout("insets 5, hidemode 3",
				"[]unrel[grow]",
				"[]unrel[]"));
		panel.add(new JLabel(largeIcon), "spany 2, aligny top");
		panel.add(outputPane, "gaptop 4, w 100, grow");
		panel.add(suggestionPane, "grow, w 100, skip, newline");
		panel.setBorder(BorderFactory.createTitledBorder(""));
		return panel;
	}

	/**
	 * Returns the script editor panel.
	 * @return the script editor panel
	 */
	public Editor<?, ?> getScriptEditor() {
		return (Editor)getEditorComponent2();
	}

	/**
	 * Appends an HTML line such as "<br>expected type label <b>link</b>". The type is linked only
	 * when isClassName accepts it.
	 */
	protected void appendReturnType(StringBuilder sb, Class type) {
		appendReturnType(sb, type.getCanonicalName());
	}

	protected void appendReturnType(StringBuilder sb, String type) {
		sb.append("<br>");
		sb.append(EditorMessages.getString("expected.return.type.is"));
		sb.append(" <b>");
		appendLink(sb, type);
		sb.append("</b>");
	}

	protected void appendClassEntry(StringBuilder sb,
			Class type, String entry,
			List<String> classpath) {
		appendEntry(sb, type.getCanonicalName(), entry, classpath);
	}

	/**
	 * A resolved type is listed by its source name. An unresolved one is listed by its raw name,
	 * followed by a red "[not found]" marker built by notFoundMarker.
	 */
	protected void appendTypeEntry(StringBuilder sb,
			TypeRef type, String entry,
			List<String> classpath) {
		if (type.isResolved()) {
			appendEntry(sb, type.getSourceName(), entry, classpath);
		} else {
			appendEntry(sb, type.getName(), notFoundMarker(), entry, classpath);
		}
	}

	private String notFoundMarker() {
		StringBuilder msg = new StringBuilder();
		msg.append(" <font color=\"AA0000\">[");
		appendNotFound(msg);
		msg.append("]");
		msg.append("</font>");
		return msg.toString();
	}

	protected void appendNotFound(StringBuilder sb) {
		sb.append(EditorMessages.getString("not.found.in.classpath"));
	}

	protected void appendEntry(StringBuilder sb,
			String type, String entry, List<String> classpath) {
		appendEntry(sb, type, "", entry, classpath);
	}

	/**
	 * Writes one indented HTML list line and records the entry name in the given list. For type
	 * "java.lang.String" and entry "name", it produces three non-breaking spaces and a dash, the
	 * formatted type link, the optional marker, then "<b>name</b><br>", and adds "name" to the
	 * list. The list must therefore be non-null and modifiable.
	 */
	protected void appendEntry(StringBuilder sb,
			String type, String marker, String entry,
			List<String> classpath) {
		sb.append("&#160;&#160;&#160;- ");
		appendLink(sb, ColorUtils.formatName(type, false, false));
		sb.append(marker);
		sb.append("&#160;&#160;<b>");
		sb.append(entry);
		sb.append("</b><br>");
		classpath.add(entry);
	}

	private static String stripTypeArguments(String type) {
		// Type names here are HTML-escaped, so type arguments start at "&lt;"; for
		// "java.util.List&lt;String&gt;" the link target becomes "java.util.List".
		int end = type.indexOf("&lt;");
		if (end > -1)
			return type.substring(0, end);
		return type;
	}

	/**
	 * Non-class names are written as plain text. For a class name, the href drops any escaped type
	 * arguments while the visible text keeps them.
	 */
	private void appendLink(StringBuilder sb, String type) {
		if (!isClassName(type)) {
			sb.append(type);
			return;
		}

		sb.append("<a href=\"");
        sb.append(stripTypeArguments(type));
		sb.append("\">");
		sb.append(type);
		sb.append("</a>");
	}

	protected boolean isClassName(String name) {
		// A name counts as a class only if it has a dot and no bracket. For example,
		// "java.lang.String" is linked, while "int" and "java.lang.String[]" are written as plain
		// text.
		return name.contains(".") && !name.contains("[");
	}

	// Toolbars
	@Override
	protected void addToolBarItems(ToolBarBuilder toolbar) {
		super.addToolBarItems(toolbar);
		toolbar.appendSpacer(contentGap);
		// After a spacer, the editor's default action is added as a plain button, using a gap one
		// larger than the spacer.
		toolbar.addPlainButton(getScriptEditor().getActionRegistry().getDefaultAction(), contentGap + 1);
	}

	@Override
	protected void addMenuItems(MenuBuilder menuBuilder) {
		super.addMenuItems(menuBuilder);
		MenuBuilder codeMenu = new MenuBuilder();
		// The editor's action registry fills a separate builder, which is then added to the dialog
		// menu as a single "code" submenu.
		getScriptEditor().getActionRegistry().registerMenu(codeMenu);
		menuBuilder.addItem(createMenu(EditorMessages.getString("code.menu"), codeMenu), MenuBuilder.PRIORITY_MEDIUM);
	}

	@Override
	protected Dimension getPreferredSize2() {
		return PREFERRED_SIZE;
	}

	public BaseTextEditor getEditorComponent2() {
		// This calls super.getEditor() rather than this.getEditor(). The getEditor override below
		// delegates here, so calling the overridden method would make the two call each other
		// forever.
		return (BaseTextEditor)super.getEditor();
	}

	@Override
	protected JComponent wrapEditor(BaseTextEditor editor) {
		// The wrapper panel is kept in a field so showShortcutWarning can later add a banner to
		// its NORTH slot, above the editor and its marker area.
		scriptPanelComponent = new JPanel(new BorderLayout());
		scriptPanelComponent.setName(PANEL_NAME);
		scriptPanelComponent.add(editor, BorderLayout.CENTER);
		scriptPanelComponent.add(editor.getMarkerArea(), BorderLayout.EAST);
		return scriptPanelComponent;
	}

	@Override
	public List<CompletionItem> getCompletions(String code, int offset) {
		// Returns null when the service is not running. Otherwise the proposals are sorted in
		// place with the shared comparator; any failure shows an error dialog and returns null.
		if (!EclipseBootstrap.isRunning())
			return null;

		try {
			scriptContext.setSource(code);
			List<CompletionItem> completions = EclipseBootstrap.getInstance().getCompletions(scriptContext, offset);
			completions.sort(completionComparator);
			return completions;
		} catch (Exception e) {
			showErrorDialog(getErrorParent(), e, EditorMessages.getString("script.edit.code.completion.error"));
			return null;
		}
	}

	@Override
	public List<Diagnostic> getDiagnostics(String code) {
		if (!EclipseBootstrap.isRunning())
			return null;

		try {
			scriptContext.setSource(code);
			return EclipseBootstrap.getInstance().getDiagnostics(scriptContext);
		} catch (Exception e) {
			// Unlike the completion and context lookups, a diagnostics failure is only printed,
			// with no dialog, and the method returns null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getDescription(String id) {
		return EclipseBootstrap.getInstance().getDescription(id);
	}

	@Override
	public CompletionContext getContextAt(String code, int offset) {
		if (!EclipseBootstrap.isRunning())
			return null;

		try {
			scriptContext.setSource(code);
			return EclipseBootstrap.getInstance().getCompletionContext(scriptContext, offset, 0);
		} catch (Exception e) {
			showErrorDialog(getErrorParent(), e, EditorMessages.getString("script.edit.javadoc.error"));
			return null;
		}
	}

	@Override
	public CompletionContext getContextFor(String id) {
		if (!EclipseBootstrap.isRunning())
			return null;

		try {
			return EclipseBootstrap.getInstance().resolveContextFor(id);
		} catch (Exception e) {
			showErrorDialog(getErrorParent(), e, EditorMessages.getString("script.edit.javadoc.error"));
			return null;
		}
	}

	@Override
	public void updateClasspath() {
		try {
			configureProvider(EclipseBootstrap.getInstance());
		} catch (Exception e) {
			showErrorDialog(getErrorParent(), e, EditorMessages.getString("script.edit.eclipse.config.error"));
		}
	}

	/**
	 * Writes the subclass's classpath entries, the source directory and a classpath built from the
	 * source and target Java versions to the provider, then calls unregister with the editor
	 * prefix, which is empty unless a subclass overrides getEditorPrefix.
	 */
	private void configureProvider(CompletionProvider provider) throws Exception {
		provider.writeClasspath(
				getClasspathEntries(),
				getSourceDirectory(),
                Classpaths.of(getSourceVersion(), getTargetVersion()).build());
		provider.unregister(getEditorPrefix());
	}

	protected String getEditorPrefix() {
		return "";
	}

	protected File getSourceDirectory() {
		return Classpaths.sourceDirectory(getScriptEditor().getContext());
	}

	/**
	 * Error dialogs attach to this panel while it is on screen, and otherwise to the parent
	 * component.
	 */
	private Component getErrorParent() {
		if (isShowing())
			return this;
		return getParentComponent();
	}

	@Override
	protected KeyStroke getEscapeKeyStroke() {
		return escapeKeyStroke;
	}

	@SuppressWarnings("unchecked")
	private void registerEditor() {
		// Runs only on macOS and only when HotkeyConfig.enabled is set. The system hotkey list is
		// read by reflection, and any Throwable from that lookup is printed and ends the check
		// without a warning.
		if (!Util.isMacOS() || !HotkeyConfig.enabled)
			return;
		try {
			Class<?> systemHotkey = Class.forName("java.awt.desktop.SystemHotkey");
			Method readSystemHotkeys = systemHotkey.getMethod("readSystemHotkeys");
			readSystemHotkeys.setAccessible(true);
			List<AWTKeyStroke> hotkeys = (List<AWTKeyStroke>)readSystemHotkeys.invoke(systemHotkey);
			if (hotkeys == null || hotkeys.isEmpty())
				return;
			for (AWTKeyStroke keyStroke : hotkeys) {
				// Hotkeys with no modifiers, or with an undefined key character, are skipped. Each
				// remaining hotkey's character is turned into an extended key code before it is
				// compared.
				if (keyStroke.getModifiers() == 0)
					continue;
				if (keyStroke.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyStroke.getKeyCode() == 0
						|| keyStroke.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
					continue;
				int keyCode;
				keyCode = KeyEvent.getExtendedKeyCodeForChar(keyStroke.getKeyChar());
				warnIfShortcutConflict(keyCode, keyStroke.getModifiers());
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
	}

	private void warnIfShortcutConflict(int keyCode, int modifiers) {
		Shortcut[] scutByAction = ShortcutManager.getInstance()
				.getKeymap()
				.getActiveShortcutSchema()
				.getShortcuts("Complete Code");
		// The comparison runs only when the "Complete Code" action has exactly one shortcut, that
		// shortcut is a keyboard shortcut, and it has exactly one keystroke.
		if (scutByAction.length != 1)
			return;
		Shortcut shortcut = scutByAction[0];
		if (!(shortcut instanceof KeyboardShortcut))
			return;
		KeyboardShortcut keyboardShortcut = (KeyboardShortcut)shortcut;
		KeyStroke[] keyStrokes = keyboardShortcut.getKeyStrokes();
		if (keyStrokes.length != 1)
			return;
		KeyStroke keyStroke = keyStrokes[0];
		// There is a conflict when the key codes match and every modifier bit of the system hotkey
		// is also set on the shortcut. For example, hotkey bits 0b0010 against shortcut bits
		// 0b0011 give 0b0010, equal to the hotkey bits, so a warning is shown; hotkey bits 0b0110
		// give 0b0010, which is not equal, so no warning is shown.
		if (keyCode == keyStroke.getKeyCode() && (modifiers & keyStroke.getModifiers()) == modifiers)
			showShortcutWarning(keyStroke);
	}

	private void showShortcutWarning(KeyStroke keyStroke) {
		// The tip banner is given 5 pixels of bottom padding so it sits apart from the editor
		// below it. Setting the static flag afterwards stops later calls to setVisible from
		// queuing the check again.
		scriptPanelComponent.add(new TipPanel(EditorMessages.getString("code.completion.shortcut.warning", new Object[]{KeyBindings.format(keyStroke)})) {
			@Override protected Insets getPadding() {
				return new Insets(0, 0, 5, 0);
			}
		}, BorderLayout.NORTH);
		shortcutWarningShown = true;
	}

	@Override
	public EditorView getEditor() {
		return getEditorComponent2();
	}
}
