/*
 * A toolbar action that, when fired, asks the object tree panel it was built with to open the
 * selected objects. The constructor sets the label, tooltip and icon.
 */
package com.zendeno.frontend.heapwalker.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInGraphAction extends ToolbarAction
{
    private ObjectTreePanel heapWalker;

    /**
     * The icon is static, so it is loaded once when the class initializes and is shared by every
     * instance.
     */
    private static final Icon graphIcon = FrontendUtil.loadImage("create_graph_selected_16.png");

    public ShowInGraphAction(ObjectTreePanel heapWalker)
    {
        this.heapWalker = heapWalker;      
        putValue(Action.NAME, "Show In Graph");
        putValue(Action.SHORT_DESCRIPTION, "Show selected nodes in the heap walker graph");
        putValue(Action.SMALL_ICON, graphIcon);
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        // The event argument is not read, and all the work is left to the panel.
        heapWalker.openSelectedObjects();
    }
}
