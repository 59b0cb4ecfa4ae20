/*
 * A script text panel whose completion data comes from a ScriptCompiler. The registry, choice
 * source and settings all delegate to the compiler's class source. confirmEdit compiles the
 * current text, with the enclosing window as the dialog parent.
 */
package com.zendeno.frontend.scripteditor;

import com.common.editor.script.model.ChoiceSource;
import com.common.editor.script.model.JdkRegistry;
import com.zendeno.settings.ProbeInfo;
import com.zendeno.launch.JdkChoice;
import com.zendeno.model.EvalContext;
import com.zendeno.model.NameListSource;
import com.zendeno.model.SettingsHolder;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.script.signature.ScriptConfig;
import com.zendeno.frontend.MainWindow;

import java.awt.Window;

import javax.swing.SwingUtilities;

public class ScriptPanel extends ScriptTextPanel<ScriptConfig> {
	private ScriptCompiler editor;
	
	public ScriptPanel(SettingsHolder sh, MainWindow owner) {
		this(null, sh, owner);
	}
	
	public ScriptPanel(InstructionKind context, SettingsHolder sh, MainWindow owner) {
		// The compiler must exist before initialize, because the getters it may call read
		// editor.getClassSource().
		editor = new ScriptCompiler(context, sh, owner);
		initialize();
		setContext(null, context);
	}
	
	/**
	 * Updates both the panel context and the compiler, so what is shown and what is compiled refer
	 * to the same script.
	 */
	public void setScript(InstructionKind script) {
		setContext(null, script);
		editor.setContext(script);
	}

	@Override
	public JdkRegistry<ProbeInfo> getScriptSource() {
		return getSession();
	}
	
	@Override
	public ChoiceSource<JdkChoice> getScriptFactory() {
		return getSession();
	}

	@Override
	public NameListSource getSettings() {
		return getSession();
	}

	private EvalContext getSession() {
		return editor.getClassSource();
	}

	public boolean confirmEdit() {
		// If the panel has no Window ancestor, getAncestorOfClass returns null and null is passed
		// as the parent.
		return editor.compile(getScriptText(), (Window)SwingUtilities.getAncestorOfClass(Window.class, this));
	}

	public ScriptCompiler getEditor() {
		return editor;
	}
}
