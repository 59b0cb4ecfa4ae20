/*
 * Opens the key map dialog, then fires a schema-changed event through the shortcut schema manager,
 * so the listening editor actions redraw their accelerators.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

/**
 * Shows the key map dialog and notifies the listeners that the shortcuts changed.
 */
public class KeyMapAction extends BaseEditorAction {

    /**
     * EditorReferenceListener compares event types against this value. Only events of this type
     * make it call refreshAcceleratorKey on its action.
     */
    public static final int SHORTCUT_CHANGED_EVENT = 9199;
    
    public KeyMapAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Key Map");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).showKeyMapDialog();
        ShortcutSchemaManager sizeMode = getShortcutSchemaManager2();
        // The event is fired after showKeyMapDialog returns and carries the name of the active
        // schema.
        sizeMode.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this,
                SHORTCUT_CHANGED_EVENT, sizeMode.getActiveShortcutSchemaName()));
    }

    @Override
    protected String getShortcutName() {
        return "Key Map";
    }
}
