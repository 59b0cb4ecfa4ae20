/*
 * Shows the editor's key map editor and then announces a schema change, so that listeners can
 * refresh accelerators that may have been rebound.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

public class KeyMapAction extends BaseEditorAction<TextEditor>
{
    /**
     * Type code placed on the event fired once showKeyMapEditor returns.
     */
    public static final int SCHEMA_CHANGED_EVENT_TYPE = 9199;
    
	public KeyMapAction(TextEditor editor)
	{
		super(editor);
        putValue(NAME, "Key Map");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().showKeyMapEditor();
		ShortcutSchemaManager manager = getShortcutSchemaManager2();
		// The event carries the active schema name. ShortcutSchemaListener2 reacts only when the
		// event type equals ShortcutSchemaAction.EVENT_ID, and in that case it calls
		// shortcutChanged on its action.
		manager.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, SCHEMA_CHANGED_EVENT_TYPE, manager.getActiveShortcutSchemaName()));
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Key Map";
    }
}
