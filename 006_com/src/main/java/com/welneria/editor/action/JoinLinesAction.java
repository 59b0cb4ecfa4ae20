/*
 * Joins lines in the editor by calling joinLines on the KeyMapEditor passed at construction. The
 * action appears with a blank icon and the "Join Lines" shortcut name.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class JoinLinesAction extends BaseEditorAction {

    public JoinLinesAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Join Lines");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Join Lines";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).joinLines();
    }
}
