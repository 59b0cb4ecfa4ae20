/*
 * Toggles the rectangular selection mode of a CodeEditor2 and mirrors that mode in a menu check
 * box.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

public class RectangularSelectionAction extends EditorAction<CodeEditor2> {
    
    public RectangularSelectionAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // Only a blank small icon is set, with no tooltip or toolbar text.
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.RECTANGULAR_SELECTION;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        CodeEditor2 codeEditor = currentSize();
        // The current mode is negated, so invoking the action twice restores the original mode.
        codeEditor.setSelectionRectangular(!codeEditor.isSelectionRectangular());
    }
    
    @Override
    public void updateCheckState(JCheckBoxMenuItem menu) {
        // The check mark is read from the editor each time, since the action keeps no state of its
        // own.
        menu.setSelected(currentSize().isSelectionRectangular());
    }
}
