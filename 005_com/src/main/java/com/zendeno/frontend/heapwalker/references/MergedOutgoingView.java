/*
 * Tree view of merged outgoing references for the selected aggregation level. reloadData sends an
 * outgoing request. The tree model is a HolderCountTreeModel, and cells are drawn by a
 * ReferenceCellRenderer, which picks the class-level or field-level renderer. sizeOf gives each
 * node its percentage base: the parent's referenced count, or the view limit for children of the
 * root.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.calltree.request.ReferenceDirection;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.heapwalker.views.ReferencesTab;
import com.zendeno.frontend.ui.tree.calltree.icons.TreeIcons;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * View of merged outgoing references.
 */
public class MergedOutgoingView extends ReferenceTreeView2 {

    private static final String MERGED_OUT_NAME = "mergedOut";

    public MergedOutgoingView(ReferencesTab parent, HeapWalkerSection section) {
        super(parent, section);
        setName("Merged outgoing references");
    }

    @Override
    public void reloadData() {
        // The request is built for the current aggregation level and is handed to addResult.
        addResult(getSettings().getReferenceRequests().createOutgoingRequest(getSelectedDisplay()));
    }

    @Override
    protected ReferenceDirection updateSelectionInfo() {
        // ReferenceNode.getElementName also uses this direction's key as each node's element name.
        return ReferenceDirection.OUTGOING;
    }

    protected HolderCountTreeModel repaintNodes() {
        return new HolderCountTreeModel(this);
    }

    @Override
    protected long sizeOf(ReferenceNode node) {
        // This is the base for percentages and the size bar. A class-recursive node sits one extra
        // level down, so its base comes from its grandparent. For example, a parent with 200
        // referenced objects and a child with 50 holders gives 25%.
        TreeNode parent = node.getParent();
        if (node.isAggregatedClassRecursive()) {
            parent = parent.getParent();
        }
        if (parent instanceof ReferenceNode) {
            ReferenceNode referenceNode = (ReferenceNode)parent;
            if (referenceNode instanceof ReferenceRootNode) {
                // for children of the root node, the base is the view's limit
                return getLimit();
            }
            return referenceNode.getReferencedCount();
        }
        // Any other parent, such as a non-reference node, gives 0, and appendPercentage then
        // leaves out the percentage.
        return 0L;
    }

    @Override
    public void addLegend(LegendSection builder) {
        builder.addEntry(LegendEntry.ofIcon(TreeIcons.SIZE_BAR_LEGEND_ICON, HeapWalkerMessages.getString("legend.reference.holders"), HeapWalkerMessages.getHtml("legend.reference.holders",
                "The number of the the objects that hold references as shown by the current node. This is the same or less than the count of the referenced objects in the parent node. If you invoke the \"Use Reference Holders\" action, this is the number of objects that will be in the new object set.<p>Because the percentage is calculated against the parent node, each set of siblings in the tree has its own independent percentage base.</p>")));
    }

    @Override
    public long countOf(ReferenceNode node) {
        // This is the referenced-object count, not the holder count that the renderers show and
        // that the model sorts by.
        return node.getEntry().getReferencedCount();
    }

    @Override
    public void appendDetails(long value, StringBuilder outputBuffer) {
        ReferenceNodeRenderer.appendInstancesLabel(value, outputBuffer);
    }

    @Override
    protected String getFirstHeader() {
        return "outgoing";
    }

    @Override
    protected String getSecondHeader() {
        return HeapWalkerMessages.getString("outgoing.references.label");
    }

    @Override
    protected TreeCellRenderer getTreeRenderer() {
        return new ReferenceCellRenderer(this, new DefaultOutgoingRenderer(this), new SingleOutgoingRenderer(this));
    }

    @Override
    public String getKey() {
        return MERGED_OUT_NAME;
    }

    /**
     * Both factories return a fresh HolderCountTreeModel, and each one has its own new root.
     */
    @Override
    protected ReferenceTreeModel createTreeModel2() {
        return repaintNodes();
    }

    @Override
    protected TreeModel createTreeModel() {
        return repaintNodes();
    }
}
