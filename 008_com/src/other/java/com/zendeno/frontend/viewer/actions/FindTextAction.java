/*
 * A toolbar action labelled Find text that, on each click, starts a search in the text viewer of
 * the source panel it was built with; the viewer is looked up from the panel per click.
 */
package com.zendeno.frontend.viewer.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.viewer.SourcePanel;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FindTextAction extends ToolbarAction {
    private static final Icon FIND_ICON = GuiHelper.loadIcon("find_16.png");

    private SourcePanel viewer;

    public FindTextAction(SourcePanel viewer) {
        this.viewer = viewer;
        putValue(NAME, "Find text");
        putValue(SHORT_DESCRIPTION, "Find text");
        putValue(SMALL_ICON, FIND_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        viewer.getTextViewer().find();
    }
}
