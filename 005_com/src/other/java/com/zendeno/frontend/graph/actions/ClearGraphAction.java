/*
 * Toolbar action that empties a graph panel. The constructor sets its name, tooltip and 16- and
 * 24-pixel icons, and each invocation calls clearGraph on the panel it was given.
 */
package com.zendeno.frontend.graph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.views.graph.canvas.GraphPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ClearGraphAction extends ToolbarAction
{
    private static final Icon largeIcon = DialogUtil.getIcon("garbage_24.png");
    private static final Icon smallIcon = DialogUtil.getIcon("garbage_16.png");

    private GraphPanel graph;

    public ClearGraphAction(GraphPanel graph) {
        this.graph = graph;
        setName4(HeapWalkerMessages.getString("clear.graph.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("clear.graph.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        // Stored under the plain key "largeIcon", because Action defines no constant for a large
        // icon.
        putValue("largeIcon", largeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.clearGraph();
    }
}
