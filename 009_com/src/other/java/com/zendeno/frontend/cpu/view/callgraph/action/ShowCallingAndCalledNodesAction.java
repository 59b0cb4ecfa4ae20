/*
 * Configures a GraphStateAction on the call tree view with both flags set to true. The action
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

public class ShowCallingAndCalledNodesAction extends GraphStateAction
{
    private static final Icon largeIcon = Resources.loadIcon("element_both_24.png"); //$NON-NLS-1$
    private static final Icon smallIcon = Resources.loadIcon("element_both_16.png"); //$NON-NLS-1$

    public ShowCallingAndCalledNodesAction(final CallTreeView treeView)
    {
        // The two sibling actions pass false, true and true, false. These flags are the only
        // behavioral difference among the three actions.
        super(treeView, true, true);

        putValue(Action.NAME, CpuMessages.getString("show.calling.and.called.nodes.action")); //$NON-NLS-1$
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon); //$NON-NLS-1$
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.calling.and.called.nodes.description")); 
        setToolbarText(CpuMessages.getString("show.calling.and.called.nodes.toolbar")); 
    }
}
