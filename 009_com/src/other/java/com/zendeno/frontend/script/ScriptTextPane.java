/*
 * A code pane for script editing that belongs to a ScriptEditorDialog. It creates the
 * ScriptEditorKit that the dialog's toolbar and the static input actions cast to. Compilation
 * environments are built from the dialog's JDK settings and document provider. The text is cleared
 * whenever a different method selection replaces an earlier one.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.CompilationEnvironment;
import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkMode;
import com.welneria.codeeditor.api.JdkSettings;
import com.welneria.codeeditor.editor.EditorKitBase;
import com.welneria.codeeditor.ui.CodeTextPane;
import com.welneria.codeeditor.ui.settings.SettingsDialog;
import com.zendeno.frontend.dialogs.wizard.CompilerSettingsDialog;
import com.zendeno.model.Configuration;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.script.MethodTarget;
import com.zendeno.script.ScriptCompiler;
import com.zendeno.model.settings.ScriptEnvironment;

import java.awt.Window;

public class ScriptTextPane extends CodeTextPane {
	private ScriptEditorDialog owner;
	private EnvironmentProvider<ScriptEnvironment> documentProvider;
	private JdkSettings<SessionJdkMode> editorModel;
	private MethodTarget selection;

	public ScriptTextPane(ScriptEditorDialog owner, EnvironmentProvider<ScriptEnvironment> documentProvider, JdkSettings<SessionJdkMode> editorModel, Window frame, String entityName) {
		super(owner, frame, ScriptEditorProvider.getInstance(), entityName);
		// The fields are set before initialize, because the overrides here read them.
		this.owner = owner;
		this.documentProvider = documentProvider;
		this.editorModel = editorModel;
		
		initialize();
	}

	public ScriptEditorDialog getOwner() {
		return owner;
	}

	@Override
	protected EnvironmentProvider<ScriptEnvironment> getEnvironmentProvider() {
		return documentProvider;
	}

	@Override
	public SettingsDialog createSettingsDialog(Window window) {
		return new CompilerSettingsDialog(window, documentProvider, editorModel, null);
	}

	protected ScriptEditorKit createKit() {
		return new ScriptEditorKit(this);
	}

	public ScriptEnvironment getScriptEnvironment() {
		// Each call builds a new environment from the current JDK settings and document provider.
		return ScriptCompiler.createEnvironment(editorModel, documentProvider);
	}

	@Override
	public boolean usesJdk() {
		// True when either the session's JDK mode or the global script settings' JDK mode is JDK.
		return editorModel.getJdkMode() == SessionJdkMode.JDK || Configuration.getInstance().getSettings().getScriptSettings().getJdkMode() == JdkMode.JDK;
	}

	public void setSelection(MethodTarget selection) {
		// Text is cleared only when a previous selection exists and differs. The first selection
		// and re-setting an equal one keep the text. This is why ScriptEditorModel sets the text
		// after the selection.
		if (this.selection != null && !this.selection.equals(selection)) {
			setCaretPosition(0);
			setText("");
		}
		this.selection = selection;
	}

	public MethodTarget getSelection() {
		return selection;
	}

	/**
	 * Matches the classes of the ZendeNo API.
	 */
	@Override
	protected boolean isHiddenSource(String className) {
		// The name is compared in slash-separated form. For example, "com/zendeno/api/X" is
		// hidden, but "com.zendeno.api.X" is not.
		return className.startsWith("com/zendeno/");
	}

	@Override
	public CompilationEnvironment getCompilationEnvironment() {
		return getScriptEnvironment();
	}

	@Override
	protected EditorKitBase createEditorKit() {
		// Goes through createKit, so every pane's kit is a ScriptEditorKit, as the casts elsewhere
		// require.
		return createKit();
	}
}
