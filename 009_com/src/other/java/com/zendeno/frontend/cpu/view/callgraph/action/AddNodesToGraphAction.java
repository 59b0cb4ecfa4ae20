/*
 * Defines an action that forwards a click to the call graph view's addNodesToGraph. It starts
 * disabled and does nothing until other code enables it. The name, icons, tooltip and toolbar text
 * come from message lookups.
 */
package com.zendeno.frontend.cpu.view.callgraph.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AddNodesToGraphAction extends ButtonSpec
{
    private static final Icon largeIcon = Resources.loadIcon("element_add_24.png"); //$NON-NLS-1$
    private static final Icon smallIcon = Resources.loadIcon("element_add_16.png"); //$NON-NLS-1$

    private CallGraphView owner;

    public AddNodesToGraphAction(final CallGraphView owner)
    {
        this.owner = owner;

        setActionName(CpuMessages.getString("add.nodes.to.graph.action")); 
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        // SHORT_DESCRIPTION is inherited from the Action interface. It is the same key the other
        // actions reach as Action.SHORT_DESCRIPTION.
        putValue(SHORT_DESCRIPTION, CpuMessages.getString("add.nodes.to.graph.description")); 
        setToolbarText(CpuMessages.getString("add.nodes.to.graph.toolbar")); 

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.addNodesToGraph();
    }
}
