/*
 * Toolbar action with a fixed name, tooltip and icon that calls the reference tree panel's
 * loadAllForSelected when triggered.
 */
package com.zendeno.frontend.tree.references.nodes.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.references3.ReferenceTreePanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowIncomingReferencesAction extends ToolbarAction
{
    /**
     * Loaded once when the class initializes and shared by all instances.
     */
    private static final Icon icon = FrontendUtil.loadImage("incoming_single_path_16.png");
    private ReferenceTreePanel view;

    public ShowIncomingReferencesAction(ReferenceTreePanel view)
    {
        this.view = view;
        putValue(NAME, "Show All Incoming References");
        putValue(SHORT_DESCRIPTION, "Show all incoming references on the selected levels");
        putValue(SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.loadAllForSelected();
    }
}
