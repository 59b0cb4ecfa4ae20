/*
 * Menu action that opens the editor's key map dialog and then announces a schema change, so each
 * registered EditorAction refreshes its accelerator.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

public class KeyMapAction extends EditorAction<BaseTextEditor> {
	/**
	 * Event type that ShortcutSchemaListener2 answers by firing an accelerator change; it ignores
	 * other types.
	 */
	public static final int shortcutSchemaChangedType = 9199;

	public KeyMapAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("key.map.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().showKeyMapDialog();
		// Fired after showKeyMapDialog returns, so listeners re-read accelerators afterwards;
		// skipped when the editor has no shortcut manager.
		ShortcutSchemaManager mgr = getShortcutSchemaManager();
		if (mgr != null) {
			mgr.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, shortcutSchemaChangedType, mgr
					.getActiveShortcutSchemaName()));
		}
	}

	@Override
	protected String getActionName() {
		return "Key Map";
	}
}
