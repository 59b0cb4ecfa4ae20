/*
 * Turns rectangular selection on the ScriptPane on or off. It overrides updateMenuItem so a
 * check-box menu item can show the current mode.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

public class ToggleRectangularSelectionAction extends EditorAction<ScriptPane> {
    public ToggleRectangularSelectionAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.rectangularSelection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ScriptPane pane = getEditor();
        // Reads the current flag and sets the inverse, so each call flips between rectangular and
        // normal selection.
        pane.setSelectionRectangular(!pane.isSelectionRectangular());
    }

    @Override
    public void updateMenuItem(JCheckBoxMenuItem menuItem) {
        // Keeps the check box in step with the pane's flag, but only when the menu code calls this
        // method.
        menuItem.setSelected(getEditor().isSelectionRectangular());
    }
}
