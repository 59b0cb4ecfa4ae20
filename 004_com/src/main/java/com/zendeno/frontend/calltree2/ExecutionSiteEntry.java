/*
 * Wraps one execution site for display, precomputing the chain of call tree nodes below it and a
 * short list model of that chain. collectNodes walks from the site's call tree down to a leaf, and
 * buildModel keeps only the deepest MAX_VISIBLE_NODES of that chain, with a row counting the
 * hidden ones placed before them.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.ExecutionSite;
import com.zendeno.frontend.FrontendMessages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class ExecutionSiteEntry
{
    /**
     * Deeper chains are cut to this many nodes, preceded by a "... N more nodes ..." row.
     */
    public static final int MAX_VISIBLE_NODES = 4;

    private ExecutionSite site;
    private CallTreeView callTreeView;
    private DefaultListModel<Object> model;
    private List<CallTreeNode2> nodes;

    public ExecutionSiteEntry(ExecutionSite site, CallTreeView callTreeView)
    {
        this.site = site;
        this.callTreeView = callTreeView;
        // The nodes must be collected before buildModel runs, because it reads them.
        nodes = collectNodes();
        model = buildModel();
    }

    private List<CallTreeNode2> collectNodes()
    {
        List<CallTreeNode2> nodes = new ArrayList<>();
        CallTreeNode2 node = site.getCallTree();
        // Only the first child is followed at each level, so the chain is one path and the
        // starting node itself is never added.
        while (node.getChildCount() > 0)
        {
            node = node.getChild(0);
            // A leaf that is found in the node registry is left out
            if (node.getChildCount() <= 0
                    && callTreeView.getFrontendServices().getNodeRegistry().lookup(node.getMethodId()) != null)
                continue;
            // The only node that can be skipped is the final leaf, so the continue above just ends
            // the loop without adding it.
            nodes.add(node);
        }
        return nodes;
    }

    public ExecutionSite getSite()
    {
        return site;
    }

    public DefaultListModel<Object> getModel()
    {
        return model;
    }

    private DefaultListModel<Object> buildModel()
    {
        DefaultListModel<Object> listModel = new DefaultListModel<>();
        int nodeCount = nodes.size();

        // An empty chain, for example a call tree with no children, shows the top-level message
        // instead of nodes.
        if (nodeCount == 0)
            listModel.addElement(FrontendMessages.getMessage("top.level.of.call.tree"));
        else
        {
            if (nodeCount > MAX_VISIBLE_NODES)
                listModel.addElement(createMoreNodesLabel());

            // Example: with 7 nodes the loop starts at 7 - 4 = 3 and adds indices 3 to 6 after a
            // "... 3 more nodes ..." row. With 2 nodes it starts at 0 and adds both, with no
            // counting row.
            for (int i = nodeCount - Math.min(MAX_VISIBLE_NODES, nodeCount); i < nodeCount; i++)
                listModel.addElement(nodes.get(i));
        }
        return listModel;
    }

    private String createMoreNodesLabel()
    {
        StringBuilder text = new StringBuilder();
        text.append("... ");
        text.append(nodes.size() - MAX_VISIBLE_NODES);
        text.append(" more nodes");
        text.append(" ...");

        return text.toString();
    }
}
