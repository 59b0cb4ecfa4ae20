/*
 * Switches the editor between rectangular and normal selection, and reflects the current mode in a
 * check box menu item.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

/**
 * Toggles rectangular selection  
 */
public class ToggleRectangularSelectionAction extends BaseEditorAction {
    
    /**
     * The shown action state holds no selected flag; updateMenuItem supplies the menu item's check
     * mark.
     */
    public ToggleRectangularSelectionAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Rectangular Selection");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Toggle Rectangular Selection";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        KeyMapEditor editor = (KeyMapEditor)getEditor();
        // The current mode is read from the editor and inverted, so each call flips it: true
        // becomes false, and false becomes true.
        editor.setSelectionRectangular(!editor.isSelectionRectangular());
    }
    
    @Override
    public void updateMenuItem(JCheckBoxMenuItem cb) {
        // The check mark is copied from the editor's live mode each time the item is updated. The
        // menu therefore stays correct even when the mode was changed elsewhere.
        cb.setSelected(((KeyMapEditor)getEditor()).isSelectionRectangular());
    }

}
