package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Toggles the case of the selected text in the editor. 
 */
public class ToggleCaseAction extends BaseEditorAction {

    public ToggleCaseAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Toggle Case");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Toggle Case";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).toggleCase();
    }

    /**
     * Only a caller that invokes refresh refreshes this state; the action does not track
     * selection changes on its own.
     */
    @Override
    public void refresh() {
        // With no selection there is nothing to toggle, so the action stays disabled.
        setEnabled(((KeyMapEditor)getEditor()).getSelectionModel().hasSelection());
    }

}
