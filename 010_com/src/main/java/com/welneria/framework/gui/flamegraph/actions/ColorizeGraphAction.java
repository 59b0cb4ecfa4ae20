/*
 * Toolbar action that recolors the whole flame graph. The constructor sets its localized name,
 * tooltip and toolbar text and binds the colorize icon; every action event calls colorizeGraph on
 * the graph it was built with.
 */
package com.welneria.framework.gui.flamegraph.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.FlameGraph;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ColorizeGraphAction extends ToolbarAction
{
    private FlameGraph<?> graph;

    public ColorizeGraphAction(FlameGraph<?> graph)
    {
        this.graph = graph;
        setActionName(Messages.getString("colorize.graph.action"));
        Icons.COLORIZE_GRAPH.bind(this);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("colorize.flame.graph.action"));
        setToolbarText(Messages.getString("colorize.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        graph.colorizeGraph();
    }
}
