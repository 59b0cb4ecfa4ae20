/*
 * Opens the editor's shortcut editor, then announces a schema change so every live EditorAction
 * refreshes its accelerator.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

public class KeyMapAction extends EditorAction<ScriptEditorPane> {
	
	/**
	 * Event type that ShortcutListener checks before it calls fireAcceleratorChanged.
	 */
	public static final int KEY_MAP_EVENT_TYPE = 9199;

	public KeyMapAction(ScriptEditorPane editor) {
		super(editor);
        putValue(NAME, "Key Map");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().showShortcutEditor();
		ShortcutSchemaManager m = getShortcutManager();
		// Fired after showShortcutEditor returns, carrying the name of the active schema.
		m.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, KEY_MAP_EVENT_TYPE, m.getActiveShortcutSchemaName()));
	}

	@Override
	protected String getActionName() {
		return "Key Map";
	}

}
