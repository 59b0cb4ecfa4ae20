/*
 * A toolbar action labelled Copy that copies the selected text of the given source panel's text
 * viewer to the clipboard.
 */
package com.zendeno.frontend.viewer.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.viewer.SourcePanel;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CopyTextAction extends ToolbarAction {
    /**
     * COPY_ICON is static, so it is set when the class loads, before this constructor reads it,
     * although it is declared below.
     */
    public CopyTextAction(SourcePanel viewer) {
        this.viewer = viewer;
        putValue(NAME, "Copy");
        putValue(SHORT_DESCRIPTION, "Copy selected text");
        putValue(SMALL_ICON, COPY_ICON);
    }

    //~ Static fields/initializers
    // *********************************************************************************

    private static final Icon COPY_ICON = GuiHelper.loadIcon("copy_16.png");

    //~ Member variables
    // **************************************************************************************
    private SourcePanel viewer;

    //~ Methods
    // **********************************************************************************************

    @Override
    public void actionPerformed(ActionEvent e) {
        // The text viewer is fetched from the panel on each click rather than stored.
        viewer.getTextViewer().clipboardCopy();
    }
}
