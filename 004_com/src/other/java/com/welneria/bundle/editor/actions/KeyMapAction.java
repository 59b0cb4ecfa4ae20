/*
 * Action that shows the editor's key map and then fires a shortcut-schema-changed event on the
 * editor's schema manager. The listeners it reaches include the ShortcutSchemaRef that every
 * EditorAction registers on that same manager.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

public class KeyMapAction extends EditorAction<CodeEditorPane> {

	public KeyMapAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("key.map.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);

	}
	
	/**
	 * Event id sent with the schema-changed event fired below.
	 */
	public static final int SHORTCUT_SCHEMA_EVENT_ID = 9199;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// showKeyMap runs first, and the event is fired only after it returns. The event carries
		// the manager's active schema name.
		getGroupSize().showKeyMap();
		
		{ /* Notify shortcut schema listeners */
			
			ShortcutSchemaManager manager = getShortcutSchemaManager2();
			
			manager.fireShortcutSchemaChanged(new ShortcutSchemaEvent(
					this,
					SHORTCUT_SCHEMA_EVENT_ID,
					manager.getActiveShortcutSchemaName()));
			
		}
	}
	
	@Override
	protected String getTrackingName() {
		return "Key Map";
	}

}
