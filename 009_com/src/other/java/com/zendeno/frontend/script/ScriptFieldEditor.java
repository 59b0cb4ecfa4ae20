/*
 * A script field panel whose settings come from a ScriptManager built from the selection, profile
 * data and main frame. The manager's FilterDefinition serves as document source, JDK settings and
 * classpath source alike. The script text can be passed to the manager for compilation through
 * applyScript.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ProfileConnection;
import com.zendeno.model.ProfileData;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.script.MethodTarget;
import com.zendeno.model.script.ScriptConfig;
import com.zendeno.model.settings.ScriptEnvironment;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Script field whose editor settings are taken from a {@link ScriptManager}.
 */
public class ScriptFieldEditor extends ScriptFieldPanel<ScriptConfig> {
	private ScriptManager model;

	public ScriptFieldEditor(ProfileData profileData, FrontendFrame mainFrame) {
		this(null, profileData, mainFrame);
	}

	public ScriptFieldEditor(MethodTarget selection, ProfileData profileData, FrontendFrame mainFrame) {
		// The manager must exist before build, because createComponents calls the getters that
		// read its settings.
		model = new ScriptManager(selection, profileData, mainFrame);
		build();
		// A null configuration leaves the text empty and only stores the selection.
		loadValue(null, selection);
	}

	public void setSelection(MethodTarget selection) {
		// The panel's selection is updated first, then the manager's context.
		loadValue(null, selection);
		model.setContext(selection);
	}

	@Override
	public EnvironmentProvider<ScriptEnvironment> getSourceDocument() {
		return getDocumentSource();
	}

	@Override
	public JdkSettings<SessionJdkMode> getEditorModel() {
		return getDocumentSource();
	}

	@Override
	public ProfileConnection getClassPathSource() {
		return getDocumentSource();
	}

	private FilterDefinition getDocumentSource() {
		// One FilterDefinition is returned for all three getters, so it implements each of those
		// types.
		return model.getSettings();
	}

	/**
	 * Passes the current script text and the window of this panel to the script manager.
	 */
	public boolean applyScript() {
		// The ancestor window is null when the panel is not inside a window.
		return model.compileScript(getScriptText(), (Window) SwingUtilities.getAncestorOfClass(Window.class, this));
	}

	public ScriptManager getModel() {
		return model;
	}
}
