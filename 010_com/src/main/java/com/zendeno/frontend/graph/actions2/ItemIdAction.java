/*
 * Requests paths to one heap item by its item id and shows them in an item-id result view. Only
 * the first selected item is examined. The request goes out only if that item is a super node that
 * reports having an id; otherwise the inherited action has run but nothing is sent.
 */
package com.zendeno.frontend.graph.actions2;

import com.zendeno.agent.util.collections.LongIds;
import com.zendeno.core.graph.Selectable;
import com.zendeno.core.graph.SuperNode;
import com.zendeno.core.protocol.requests.heap.PathsRequest;
import com.zendeno.frontend.heap.walker.results.ItemIdResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Show paths to {@link SuperNode} nodes.
 */
@SuppressWarnings("serial")
public class ItemIdAction extends AbstractSelectionAction
{
    public ItemIdAction(GraphView host)
    {
        super(host);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        super.actionPerformed(e);
        Selectable item = getSelection().iterator().next();
        if (item instanceof SuperNode) {
            SuperNode concreteItem = (SuperNode)item;
            if (concreteItem.hasId()) {
                // The single id is wrapped in a one-element id list, so id 42 becomes a list
                // holding just 42.
                PathsRequest msg = new PathsRequest(getSnapshot().getHeapDump().getId(),
                                         LongIds.of(item.getId()),
                                         PathsRequest.IdKind.ITEM_ID);
                getSession().execute(msg, createResultView());
            }
        }
    }

    @Override
    protected PathResultView createPanel(List<PathSelection> history)
    {
        return new ItemIdResultView(history, getSnapshot(), getHost().getOptions());
    }
}
