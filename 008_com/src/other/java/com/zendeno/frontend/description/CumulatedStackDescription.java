/*
 * An allocation call tree description in which each selected node either is flagged or is not, and
 * an unflagged node counts as cumulated. For a flagged node the shown path starts at its parent.
 * Whether all nodes are cumulated is worked out once and passed to the superclass. When the state
 * is mixed, individual paths are marked through a suffix and an XML attribute.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.heap.allocations.tree.CallTreeNode;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

import org.jdom.Element;

public class CumulatedStackDescription extends AllocationCallTree
{
    /**
     * Returns true only if every node is unflagged; an empty array, an all-flagged array or a mix
     * gives false. Example: unflagged then flagged sets state to true, then hits a mismatch and
     * returns false.
     */
    private static boolean uniformState(CallTreeNode[] nodes)
    {
        Boolean state = null;
        for (CallTreeNode node : nodes)
        {
            boolean cumulated = !node.isFlagged();
            if (state != null && state != cumulated)
                return false;
            state = cumulated;
        }
        return state == null ? false : state;
    }

    public CumulatedStackDescription(AggregationLevel level, CallTreeNode[] nodes, HeapWalkerView view)
    {
        super(level, nodes, uniformState(nodes), view);
    }

    protected StackPath createPath(CallTreeNode[] nodes, int i)
    {
        CallTreeNode node = nodes[i];
        // A flagged node's path is built from its parent, so the node itself is not among the
        // names, but it is kept in the path so its flag can be read later.
        CallTreeNode tail = node.isFlagged() ? (CallTreeNode) node.getParent() : node;
        return new CumulatedPath(tail, node);
    }

    protected void addAttributes(Element element, StackPath path)
    {
        super.addAttributes(element, path);

        // if we're cumulated for real, but we can mix cumulated and non-cumulated nodes, then we're marked as cumulated
        if (((CumulatedPath) path).isCumulated() && !isCumulated())
            element.setAttribute("cumulate", "true");
    }

    private class CumulatedPath extends StackPath
    {
        private final CallTreeNode node;

        public CumulatedPath(CallTreeNode tail, CallTreeNode node)
        {
            super(tail);
            this.node = node;
        }

        public boolean isCumulated()
        {
            return !node.isFlagged();
        }

        public String getSuffix()
        {
            // The suffix appears only when this path is cumulated but the description as a whole
            // is not, which can only happen in a mixed selection.
            return isCumulated() && !CumulatedStackDescription.this.isCumulated() ? ", cumulated " : "";
        }
    }
}
