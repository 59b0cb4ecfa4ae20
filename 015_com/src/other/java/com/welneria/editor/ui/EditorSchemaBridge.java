/*
 * Connects the schema editor panel to a ShortcutSchemaProvider, reading and writing the schema
 * through it and reporting the fixed schema name "editor".
 */
package com.welneria.editor.ui;

import com.welneria.editor.shortcut.ShortcutSchemaProvider;
import com.welneria.framework.gui.SchemaEditorPanel;
import com.welneria.framework.util.ShortcutSchemaData;

import java.awt.event.ActionListener;

public class EditorSchemaBridge extends SchemaEditorPanel implements ActionListener {

	private ShortcutSchemaProvider settingsProvider;
	
	public EditorSchemaBridge(ShortcutSchemaProvider settingsProvider) {
		this.settingsProvider = settingsProvider;
	}

	@Override
	protected void setSchema(ShortcutSchemaData schema) {
		settingsProvider.setSchema(schema);
	}

	@Override
	protected ShortcutSchemaData getSchema() {
		return settingsProvider.getSchema();
	}

	@Override
	protected String getSchemaName() {
		return "editor";
	}

}
