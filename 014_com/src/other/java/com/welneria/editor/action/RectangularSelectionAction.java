/*
 * Turns rectangular selection mode on and off in the editor, and can bring a check box menu item
 * in line with the editor's current mode.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBoxMenuItem;

public class RectangularSelectionAction extends BaseEditorAction<TextEditor>
{
    public RectangularSelectionAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Rectangular Selection");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Toggle Rectangular Selection";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        TextEditor editor = getEditor();
        // Reads the current mode and flips it, so two quick invocations leave the mode where it
        // started.
        editor.setSelectionRectangular(!editor.isSelectionRectangular());
    }

    @Override
    public void updateMenuItem(JCheckBoxMenuItem rectSelectButton)
    {
        // Overrides the empty base method. The check box reflects the editor's current mode, not a
        // value stored on this action.
        rectSelectButton.setSelected(getEditor().isSelectionRectangular());
    }
}
