/*
 * A modal code editor for the script of a method selection. The selection fills the header with
 * parameters and return type, sets the compilation unit, and goes to the text pane. Libraries for
 * completion are the bundled script jar plus the selection's resolved classpath. Compilation uses
 * ScriptCompiler with the document source's language level. A classpath link and action open
 * ClassPathDialog, then reload the selection and refresh in the background. OK either rejects
 * empty text or records a history entry before closing.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EditorProvider;
import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.welneria.codeeditor.api.LanguageLevel;
import com.welneria.codeeditor.compiler.CompilationUnit;
import com.welneria.codeeditor.compiler.CompileException;
import com.welneria.codeeditor.editor.CodeEditorComponent;
import com.welneria.codeeditor.editor.EditorComponent;
import com.welneria.codeeditor.ui.CodeEditorDialog;
import com.welneria.codeeditor.ui.LibraryEntry;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.attach.AgentSupport;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.dialogs.ClassPathDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.script.history.HistoryEntry;
import com.zendeno.frontend.script.history.HistoryHolder;
import com.zendeno.model.Configuration;
import com.zendeno.model.ProfileConnection;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.MethodTarget;
import com.zendeno.script.ScriptCompiler;
import com.zendeno.script.ScriptSource;
import com.zendeno.model.settings.ScriptEnvironment;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Dialog for editing the script of a method selection.
 * Scripts confirmed with OK are added to the script history.
 */
public class ScriptEditorDialog extends CodeEditorDialog {
	private static final String SCRIPT_SOURCES_JAR = "script-sources.jar";
	private static final String SCRIPT_JAR = "script.jar";
	/**
	 * Used both as the settings name and as the text pane's entity name.
	 */
	public static final String SCRIPTS_NAME = "zendeno.scripts";

	/**
	 * Written into the not-found message by appendNotFoundLink and recognized again by handleLink.
	 */
	private static final String CLASSPATH_LINK = "#classpath";

	/**
	 * When false, OK is refused for empty text. Set on every display by
	 * ScriptEditorModel.initDialog.
	 */
	private boolean requireScripts = true;
	private String emptyMessage = null;

	private EnvironmentProvider<ScriptEnvironment> documentSource;
	private JdkSettings<SessionJdkMode> editorModel;
	private ProfileConnection classPathProvider;
	private MethodTarget selection;

	public ScriptEditorDialog(Window owner, EnvironmentProvider<ScriptEnvironment> documentSource,
			JdkSettings<SessionJdkMode> editorModel, ProfileConnection classPathProvider) {
		super(owner);
		// The settings fields are assigned before init and buildContent run, because the overrides
		// here read them.
		initialize(owner, documentSource, editorModel, classPathProvider);
	}

	public void setRequireScripts(boolean requireScripts) {
		this.requireScripts = requireScripts;
	}

	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	public void setSelection(MethodTarget selection) {
		displaySelection(selection, null);
	}

	/**
	 * The selection must not be null. Its parameters and return type are read directly.
	 */
	public void displaySelection(MethodTarget selection, String extraMessage) {
		this.selection = selection;

		// Raw list that appendParameter fills. It is then passed to setSource with the HTML header
		// text.
		List sources = new ArrayList<>();
		StringBuilder selectionText = new StringBuilder();
		List<MethodParameter> parameters = selection.getParameters();
		if (!parameters.isEmpty()) {
			for (MethodParameter parameter : parameters) {
				appendParameter(selectionText, parameter.getTypeName(), parameter.getName(), sources);
				// A parameter flagged with hasLineBreak ends its header row with "<br>".
				if (parameter.hasLineBreak()) {
					selectionText.append("<br>");
				}
			}
		}
		appendReturnType(selectionText, selection.getReturnType().getTypeName());

		if (extraMessage != null) {
			selectionText.append(extraMessage);
		}

		setSource(new ScriptSource("code.Completion", selection, false), sources, selectionText.toString());
		((ScriptTextPane) getEditorComponent()).setSelection(selection);
	}

	/**
	 * Reloads the selection after a classpath change and shows it again, so the header and
	 * compilation unit reflect the new classpath.
	 */
	private void commitSelection() {
		selection.reload();
		setSelection(selection);
	}

	private void initialize(Window owner, EnvironmentProvider<ScriptEnvironment> documentSource,
			JdkSettings<SessionJdkMode> editorModel, ProfileConnection classPathProvider) {
		this.documentSource = documentSource;
		this.editorModel = editorModel;
		this.classPathProvider = classPathProvider;

		init(owner, Configuration.getInstance().getConfigDirectory(), AgentSupport.getAgentInfo());
		// Subclasses can return false to delay buildContent and build the content later
		// themselves.
		if (shouldInitializeOnCreate()) {
			buildContent();
		}
	}

	protected boolean shouldInitializeOnCreate() {
		return true;
	}

	@Override
	protected void createControls() {
		super.createControls();

		setLabelText(getLabelText());
	}

	protected String getLabelText() {
		return FrontendMessages.getString("script.label");
	}

	@Override
	protected List<LibraryEntry> getLibraries() throws IOException {
		List<LibraryEntry> sources = new ArrayList<LibraryEntry>();

		File scriptDir = AgentSupport.getScriptLibraryDirectory();
		// The script jar comes first and is paired with its sources jar, so API classes have
		// source available.
		sources.add(new LibraryEntry(new File(scriptDir, SCRIPT_JAR), new File(scriptDir, SCRIPT_SOURCES_JAR)));

		Set<File> distinctFiles = new HashSet<File>();
		for (File file : ProfileConnection.getResolvedClassPath(selection.getClassPath())) {
			// Files that repeat in the classpath are skipped. For example, [a.jar, a.jar, b.jar]
			// yields script.jar, a.jar, b.jar.
			if (distinctFiles.add(file)) {
				LibraryEntry documentSource = new LibraryEntry(file, null);
				if (!sources.contains(documentSource)) {
					sources.add(documentSource);
				}
			}
		}
		return sources;
	}

	@Override
	protected boolean isCompletionClass(String className) {
		// Narrows the superclass test to JDK packages and the agent API package. For example,
		// "java.util.List" can pass, while "org.example.Foo" never does.
		return super.isCompletionClass(className) && (className.startsWith("java.") || className.startsWith("javax.")
				|| className.startsWith("com.zendeno.api.agent"));
	}

	public ScriptSource getScriptSource() {
		return (ScriptSource) super.getCompilationUnit();
	}

	@Override
	protected void handleLink(String link) {
		if (link.equals(CLASSPATH_LINK)) {
			editClassPath();
		} else {
			super.handleLink(link);
		}
	}

	public void editClassPath() {
		ClassPathDialog editor = new ClassPathDialog(this, classPathProvider);
		editor.setVisible(true);
		// A cancelled classpath edit changes nothing. Otherwise the selection is reloaded first,
		// so the background refresh sees the new classpath.
		if (!editor.isCanceled()) {
			commitSelection();
			BackgroundTask.run(FrontendMessages.getMessage("updating.classpath"), 
					this, 
					() -> {
						refresh();
						return null;
					});
		}
	}

	@Override
	protected void appendNotFoundLink(StringBuilder sb) {
		sb.append("<a href=\"");
		sb.append(CLASSPATH_LINK);
		sb.append("\">");
		sb.append(FrontendMessages.getMessage("not.found.in.classpath.with.modify.link"));
		sb.append("</a>");
	}

	@Override
	protected void compile(String scriptText) throws CompileException, IOException {
		ScriptSource script = getScriptSource();
		// A new compiler is created for each compile, and its errors go to this dialog's error
		// collector.
		ScriptCompiler compiler = new ScriptCompiler(classPathProvider, null);
		compiler.setErrorCollector(getErrorCollector());
		compiler.compile(scriptText, script, documentSource.getCompilerSettings().getLanguageLevel());
	}

	@Override
	protected LanguageLevel getLanguageLevel() {
		return documentSource.getCompilerSettings().getLanguageLevel();
	}

	@Override
	protected LanguageLevel getMinimumLanguageLevel() {
		return ScriptCompiler.JAVA_LEVEL;
	}

	@Override
	public void createExtraButtons() {
		// No additional buttons.
	}

	protected CodeEditorComponent createDocumentPane() {
		return new ScriptTextPane(this, documentSource, editorModel, this, SCRIPTS_NAME);
	}

	@Override
	protected EditorProvider getEditorProvider() {
		return ScriptEditorProvider.getInstance();
	}

	@Override
	protected String getSettingsName() {
		return SCRIPTS_NAME;
	}

	@Override
	protected String getDialogKey() {
		return "ScriptEditDialog";
	}

	@Override
	protected void fillToolBar(ToolBarBuilder menu) {
		super.fillToolBar(menu);
		// The casts rely on createDocumentPane returning a ScriptTextPane, whose createKit returns
		// a ScriptEditorKit.
		ScriptEditorKit kit = (ScriptEditorKit) ((ScriptTextPane) getEditorComponent()).getCodeKit();
		menu.addAction(kit.getClassPathAction(), toolBarGroup);
		menu.addAction(kit.getHistoryAction(), ToolBarBuilder.PRIORITY_LOW);
	}

	@Override
	protected void onOk() {
		// With requireScripts false, empty text shows a warning and returns before super.onOk, so
		// no history entry is recorded. The warning uses emptyMessage when set, otherwise the
		// default text.
		if (!requireScripts && getEditorText().isEmpty()) {
			Resources.showMessage(this,
					emptyMessage != null ? emptyMessage : FrontendMessages.getMessage("script.empty.alert"),
					null,
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The history entry is added before super.onOk, so only OK presses that pass the check are
		// recorded.
		HistoryHolder.addEntry(new HistoryEntry(selection, getEditorText()));
		super.onOk();
	}

	@Override
	protected Dimension getDefaultSize() {
		// Screencast mode uses a fixed 900x400 size instead of the inherited default.
		if (FrontendApplication.isScreencast()) {
			return new Dimension(900, 400);
		} else {
			return super.getDefaultSize();
		}
	}

	@Override
	public CompilationUnit getCompilationUnit() {
		// getScriptSource reads super.getCompilationUnit, so this override does not call itself.
		return getScriptSource();
	}

	@Override
	protected EditorComponent createEditorComponent() {
		return createDocumentPane();
	}
}
