/*
 * Gives an EditorPanel a settings source and title fixed at construction, and builds its editor as
 * a TextEditorPanel over that same source and title. Subclasses can override createPanel to supply
 * another panel.
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.config.EditorSettingsSource;

import java.awt.Window;

public abstract class ConfigPanelBase extends EditorPanel {
	private EditorSettingsSource config;
	private String title;
	
	public ConfigPanelBase(Window editor, EditorSettingsSource config, String title) {
		super(editor);
		
		this.config = config;
		this.title = title;
	}
	
	@Override
	protected EditorSettingsSource createEditorContext() {
		return config;
	}
	
	@Override
	protected String getTitleText() {
		return title;
	}
	
	protected TextEditorPanel createPanel() {
		return new TextEditorPanel(config, title);
	}
	
	@Override
	protected ScriptModel createEditor() {
		return createPanel();
	}
}
