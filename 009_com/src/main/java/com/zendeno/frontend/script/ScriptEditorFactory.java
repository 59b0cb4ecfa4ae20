/*
 * Supplies ScriptEditorModel with ScriptEditorDialog as its concrete dialog. This factory is what
 * ScriptFieldPanel uses to hold the script text and open the editor.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.zendeno.model.ProfileConnection;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.model.settings.ScriptEnvironment;

import java.awt.Window;

import javax.swing.JComponent;

public class ScriptEditorFactory extends ScriptEditorModel<ScriptEditorDialog> {
	public ScriptEditorFactory(EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel,
			ProfileConnection classPathSource, JComponent parent) {
		super(document, editorModel, classPathSource, parent);
	}

	@Override
	protected ScriptEditorDialog createDialog(Window parentWindow, EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel,
			ProfileConnection classPathSource) {
		// Called lazily by showDialog on the first display only. The same dialog is reused
		// afterwards.
		return new ScriptEditorDialog(parentWindow, document, editorModel, classPathSource);
	}
}
