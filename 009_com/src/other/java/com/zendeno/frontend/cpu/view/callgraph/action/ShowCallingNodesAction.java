/*
 * Configures a GraphStateAction on the call tree view with the flag pair true, false. The action
 * supplies the name, icons, tooltip and toolbar text from message lookups. All behavior beyond
 * these values lives in GraphStateAction.
 */
package com.zendeno.frontend.cpu.view.callgraph.action;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.CallTreeView;
import com.zendeno.frontend.ui.graph.text.GraphStateAction;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowCallingNodesAction extends GraphStateAction
{
    private static final Icon largeIcon = Resources.loadIcon("element_previous_24.png"); //$NON-NLS-1$
    private static final Icon smallIcon = Resources.loadIcon("element_previous_16.png"); //$NON-NLS-1$

    public ShowCallingNodesAction(final CallTreeView treeView)
    {
        // The two sibling actions pass false, true and true, true. These flags are the only
        // behavioral difference among the three actions.
        super(treeView, true, false);

        putValue(Action.NAME, CpuMessages.getString("show.calling.nodes.action")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.calling.nodes.description")); //$NON-NLS-1$
        setToolbarText(CpuMessages.getString("show.calling.nodes.toolbar")); //$NON-NLS-1$
    }
}
