/*
 * Defines a menu and toolbar action that tells the owning call graph view to build its graph. The
 * constructor sets the name, both icons, the tooltip and the toolbar text from message lookups. A
 * click only forwards to the view.
 */
package com.zendeno.frontend.cpu.view.callgraph.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class GenerateGraphAction extends ButtonSpec
{
    private static final Icon largeIcon = Resources.loadIcon("create_graph_24.png"); //$NON-NLS-1$
    private static final Icon smallIcon = Resources.loadIcon("create_graph_16.png"); //$NON-NLS-1$

    /**
     * The constructor sets this once and actionPerformed dereferences it directly, so the view
     * must exist before the action fires.
     */
    private CallGraphView owner;

    public GenerateGraphAction(final CallGraphView owner)
    {
        this.owner = owner;

        setActionName(CpuMessages.getString("generate.graph.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        // This uses a plain string key rather than an Action constant, so only code that looks up
        // "largeIcon" finds this icon.
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("generate.graph.description"));
        setToolbarText(CpuMessages.getString("generate.graph.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        owner.generateGraph();
    }
}
