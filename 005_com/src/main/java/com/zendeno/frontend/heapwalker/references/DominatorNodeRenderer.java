/*
 * Renders the ordinary nodes of the merged dominating references tree and builds its legend. Each
 * node shows its object count, an arrow icon taken from the view's current DominatorDirection
 * (plus the GC root icon on root-type nodes), and the holder count followed by the node
 * description. The legend depends on the same direction: objects-to-roots explains the incoming
 * dominating path and GC root nodes, while roots-to-objects explains top-level GC root references,
 * outgoing dominance and the leaf nodes for instances in the set.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.Icons;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.util.List;

import javax.swing.Icon;

public class DominatorNodeRenderer extends DetailedTreeView
{
    /**
     * Protected and static so other renderers of this tree can share it; GcRootNodeRenderer puts
     * it in its second icon column.
     */
    protected static final Icon dominatingIcon =
        Icons.load("dominating_cumulated_16.png");

    protected static final Icon incomingPathIcon =
            Icons.load("incoming_single_path_16.png");

    protected static final Icon outgoingDominantIcon =
            Icons.load("outgoing_cumulated_dominant_16.png");

    protected static final Icon objectsInSetIcon =
            Icons.load("objects_in_set_16.png");

    /**
     * Appended to both dominating-references legend entries, so both directions carry the same
     * note on transitive references.
     */
    private static final String transitiveReferencesLegend =
            HeapWalkerMessages.getHtml(
                "legend.transitive.references",
                "To the left of this icon, you can see the fraction of the top-level objects that would be removed "
                + "if you eliminate the references described by the current node."
                + "<p>References may be transitive, meaning that there may be multiple other classes in between "
                + "that do not hold dominating references themselves.</p>"
            );

    public DominatorNodeRenderer(MergedDominatingView view)
    {
        super(view);
    }

    /**
     * The constructor requires a MergedDominatingView, which is what this cast relies on.
     */
    protected MergedDominatingView getDominatingView()
    {
        return (MergedDominatingView)super.getView();
    }

    @Override
    protected long getValue(ReferenceNode node)
    {
        // Uses the node's object count as the value, the same number appendDetail prints.
        return node.getCount();
    }

    @Override
    protected void appendDetail(ReferenceNode node, StringBuilder builder)
    {
        appendObjectCount(node.getCount(), node, builder);
    }

    @Override
    protected void addDetailIcons(ReferenceNode node, List<Icon> result)
    {
        // The arrow follows the selected direction, so switching the drop-down changes this icon
        // on every node without needing a different renderer.
        result.add(getDominatingView().getDirection().getIcon());
        if (node.getType().isRoot()) {
            result.add(gcRootIcon);
        }
    }

    @Override
    protected void appendCount(ReferenceNode node, StringBuilder builder)
    {
        // The holder count comes from the reference info rather than getCount, so the two text
        // cells can show different numbers.
        appendHolderCount(node.getReferenceInfo().getHolderCount(), node, builder);
        appendNodeDescription(node, builder);
    }

    @Override
    public void addLegend(LegendSection legendBuilder)
    {
        super.addLegend(legendBuilder);
        // Read each time the legend is built; MergedDominatingView calls resetLegend after each
        // handled direction switch.
        DominatorDirection direction = getDominatingView().getDirection();
        switch (direction) {
        case OBJECTS_TO_ROOTS:
            // Objects-to-roots: the arrow leads toward parents, so the entry describes the parent
            // nodes as the dominated ones.
            legendBuilder.addEntry(LegendEntry.ofIcon(incomingPathIcon,
                                                       HeapWalkerMessages.getString("legend.dominating.references"),
                                                       HeapWalkerMessages.getHtml("legend.dominating.references.objects.to.roots",
                                                               "The objects described on the right side of the arrow dominate the objects in the parent nodes.")+
                                                       transitiveReferencesLegend));
            legendBuilder.addEntry(LegendEntry.ofIcon(gcRootIcon,
                                                       HeapWalkerMessages.getString("legend.gc.root"),
                                                       HeapWalkerMessages.getHtml("legend.gc.root",
                                                               "Objects at the root of the dominator tree. These objects are either "
                                                               + "referenced by a GC root directly or are transitively referenced by "
                                                               + "multiple GC roots without dominating objects in between."
                                                               + "<p>You can use the \"Use reference holders\" selection action to "
                                                               + "select the objects that are associated with this root.</p>")));
            break;
        case ROOTS_TO_OBJECTS:
            // Roots-to-objects adds three entries: the top-level GC root references, the outgoing
            // dominating arrows toward child nodes, and the leaf nodes that stand for instances in
            // the object set.
            legendBuilder.addEntry(LegendEntry.ofIcon(dominatingIcon,
                                                       HeapWalkerMessages.getString("legend.gc.root.references"),
                                                       HeapWalkerMessages.getHtml("legend.gc.root.references",
                                                               "The nodes at the top level of the tree are strongly referenced by GC roots and dominate "
                                                               + "objects in the current object set. These objects are either referenced by a GC root directly "
                                                               + "or are transitively referenced by multiple GC roots without dominating objects in between."
                                                               + "<p>By opening the tree up to the leafs, you can see the entire reference chain up to the "
                                                               + "objects in the current object set.</p>")));
            legendBuilder.addEntry(LegendEntry.ofIcon(outgoingDominantIcon,
                                                       HeapWalkerMessages.getString("legend.dominating.references"),
                                                       HeapWalkerMessages.getHtml("legend.dominating.references.roots.to.objects",
                                                               "The objects described on the right side of the arrow dominate the objects in the child nodes.")+
                                                       transitiveReferencesLegend));
            // The {0} placeholder is filled with the ROOTS_TO_OBJECTS constant itself, so the text
            // names that display mode as the constant renders through format.
            legendBuilder.addEntry(LegendEntry.ofIcon(objectsInSetIcon,
                                                       HeapWalkerMessages.getString("legend.instances.in.object.set"),
                                                       HeapWalkerMessages.buildHtml("legend.instances.in.object.set",
                                                                 "If the \"{0}\" display mode is selected, nodes with this icon are "
                                                                 + "leaf nodes that represent a fraction of the "
                                                                 + "instances in the current object set that are referenced "
                                                                 + "as described by the parent nodes.")
                                                                .format(DominatorDirection.ROOTS_TO_OBJECTS)));
            break;
        default:
            // Any direction constant other than the two handled ends here, so adding a direction
            // needs a new legend case.
            throw new IllegalStateException(direction.name());
        }
    }

    @Override
    protected ReferenceTreeView2 getView()
    {
        // Returns the narrowed view so the superclass hook yields the same MergedDominatingView.
        return getDominatingView();
    }
}
