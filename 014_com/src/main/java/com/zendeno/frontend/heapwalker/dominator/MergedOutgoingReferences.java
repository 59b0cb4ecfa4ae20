/*
 * Merged outgoing-references view. Reload installs the session's merged outgoing tree for the
 * current aggregation mode. New tree models order children by holder count. Rows are drawn by a
 * composite renderer: the outgoing renderer in class mode, and the second reference-type renderer
 * in field mode. measureNode gives the base that the renderers divide by for their percentages, so
 * the percentage of each group of siblings is taken relative to their shared parent.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.views2.HeapWalkerView;
import com.zendeno.frontend.views.heap.walker.ReferencesPanel;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class MergedOutgoingReferences extends ReferencesView
{
    private static final String NAME = "mergedOut";

    public MergedOutgoingReferences(ReferencesPanel referencedClasses, HeapWalkerView heapWalkerView)
    {
        super(referencedClasses, heapWalkerView);
        setName("Merged outgoing references");
    }

    @Override
    public void reload()
    {
        setTreeModel(getProfilingSession().getHeapAnalysis().getMergedOutgoing(getAggregation()));
    }

    /**
     * Tells shared code, such as the filter name on each node, that this tree follows outgoing
     * references.
     */
    @Override
    protected ReferenceDirection getDirection()
    {
        return ReferenceDirection.OUTGOING;
    }

    /**
     * Creates a fresh model on every call; nothing is cached.
     */
    protected OutgoingSortKeys collectSelectedNodes()
    {
        return new OutgoingSortKeys(this);
    }

    @Override
    protected long measureNode(ReferenceNode referenceNode)
    {
        TreeNode parent = referenceNode.getParent();
        // class-recursive nodes hang one level deeper, so measure against the grandparent
        if (referenceNode.isClassRecursive())
            parent = parent.getParent();
        // Returns 0 when there is no parent, or the parent is not a reference node;
        // appendPercentage then prints no percentage.
        if (!(parent instanceof ReferenceNode))
            return 0L;
        ReferenceNode referenceNode1 = (ReferenceNode) parent;
        // The root holds no group and reports 0 referenced objects, so the size of the whole
        // object set is used instead.
        if (referenceNode1 instanceof RootReferenceNode)
            return getObjectCount();
        return referenceNode1.getReferencedCount();
    }

    @Override
    public void addLegendEntries(LegendSection legendSection)
    {
        legendSection.addEntry(LegendEntry.ofIcon(DescriptionKeys.instanceCountIcon, "Reference holders",
                "The number of the the objects that hold references as shown by the current node. " +
                        "This is the same or less than the count of the referenced objects in the parent node." +
                        " If you invoke the \"Use Reference Holders\" action, this is the number of objects that will be in the new object set." +
                        "<p>Because the percentage is calculated against the parent node, each set of siblings in the tree has " +
                        "its own independent percentage base.</p>"));
    }

    @Override
    public long getNodeCount(ReferenceNode referenceNode)
    {
        // The node count is the number of objects the group references, not the number of holders
        // used for percentages.
        return referenceNode.getObject().getReferencedCount();
    }

    @Override
    public ReferenceNodeRenderer.TextAppender createRenderer()
    {
        // Counts that use this appender read as "N instance" or "N instances".
        return ReferenceNodeRenderer::appendInstances;
    }

    @Override
    protected String getRequestTitle()
    {
        return "outgoing";
    }

    @Override
    protected TreeCellRenderer createCellRenderer()
    {
        // Class mode shows holder counts with the outgoing arrow; field mode adds a reference-type
        // column.
        return new CompositeNodeRenderer(this, new OutgoingReferenceRenderer(this), new ReferenceTypeRenderer2(this));
    }

    @Override
    public String getIdentifier()
    {
        return NAME;
    }

    @Override
    protected ReferenceTreeModel createTreeModel()
    {
        return collectSelectedNodes();
    }

    @Override
    protected TreeModel createTreeModel3()
    {
        return collectSelectedNodes();
    }
}
