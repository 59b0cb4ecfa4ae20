/*
 * A script field panel whose editor settings are passed in through the constructor and returned
 * unchanged by the three abstract getters.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.zendeno.model.ProfileConnection;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.model.script.ScriptConfig;
import com.zendeno.model.settings.ScriptEnvironment;

public class ScriptPanelBase<C extends ScriptConfig> extends ScriptFieldPanel<C> {
	private EnvironmentProvider<ScriptEnvironment> document;
	private JdkSettings<SessionJdkMode> editorModel;
	private ProfileConnection classPathSource;

	public ScriptPanelBase(EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel, ProfileConnection classPathSource) {
		this(document, editorModel, classPathSource, true);
	}

	protected ScriptPanelBase(EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel,
			ProfileConnection classPathSource, boolean startBuilding) {
		// The settings are stored before build because createComponents reads them through the
		// getters.
		this.document = document;
		this.editorModel = editorModel;
		this.classPathSource = classPathSource;

		// The public constructor passes true. Subclasses pass false when their own fields must be
		// set first, as EnableScriptPanel does, and then call build themselves.
		if (startBuilding) {
			build();
		}
	}

	@Override
	public EnvironmentProvider<ScriptEnvironment> getSourceDocument() {
		return document;
	}

	@Override
	public JdkSettings<SessionJdkMode> getEditorModel() {
		return editorModel;
	}

	@Override
	public ProfileConnection getClassPathSource() {
		return classPathSource;
	}
}
