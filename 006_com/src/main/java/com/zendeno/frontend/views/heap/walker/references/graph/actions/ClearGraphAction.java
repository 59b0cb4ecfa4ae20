/*
 * Action labelled Clear Graph with a spacer icon; performing it only calls resetFilter on the
 * graph passed to the constructor.
 */
package com.zendeno.frontend.views.heap.walker.references.graph.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.heapwalker.graph.path.ReferenceView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ClearGraphAction extends AbstractAction
{

    private ReferenceView graph;

    public ClearGraphAction(ReferenceView graph)
    {
        this.graph = graph;
        putValue(Action.NAME, "Clear Graph");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        graph.resetFilter();
    }
}
