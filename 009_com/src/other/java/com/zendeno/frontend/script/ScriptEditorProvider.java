/*
 * Shared editor provider for script panes. It keeps the editor context in the configuration's
 * script settings and supplies the script keymap.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EditorProvider;
import com.welneria.codeeditor.api.Keymap;
import com.welneria.framework.model.EditorContext;
import com.zendeno.model.Configuration;
import com.zendeno.model.settings.ScriptSettings;

public class ScriptEditorProvider implements EditorProvider {
	private static ScriptEditorProvider instance;

	public static ScriptEditorProvider getInstance() {
		// Created lazily on first use, and the single instance is returned from then on.
		if(instance == null) {
			instance = new ScriptEditorProvider();
		}
		return instance;
	}
	
	private ScriptEditorProvider() {
	}

	@Override
	public void setContext(EditorContext context) {
		getScriptDocument().setContext(context);
		// Every context change is saved to the configuration right away.
		Configuration.getInstance().save();
	}

	/**
	 * Forwards the context stored in the script settings of the configuration.
	 */
	@Override
	public EditorContext getContext() {
		return getScriptDocument().getContext();
	}

	@Override
	public Keymap createKeymap() {
		// Returns a new keymap on each call.
		return new ScriptKeymap();
	}

	private ScriptSettings getScriptDocument() {
		return Configuration.getInstance().getSettings().getScriptSettings();
	}
}
