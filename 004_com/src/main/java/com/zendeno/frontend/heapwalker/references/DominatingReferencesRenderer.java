/*
 * Renders dominating-reference nodes for the merged dominating references view. The count cell
 * shows the node's count as a percentage, and its icon follows the view's selected dominator
 * direction. The reference cell shows the object count plus a description. Legend entries depend
 * on the same direction. Objects-to-roots adds a single-path entry and a GC root entry.
 * Roots-to-objects adds GC root references, outgoing dominance and objects-in-set entries. The
 * transitive note is appended to the dominating-references entry in both directions. The icons are
 * static and loaded once, and RootReferencesRenderer reuses the dominating icon.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.List;

import javax.swing.Icon;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.tree.legend.ModelList;
import com.zendeno.frontend.display.base.tree.legend.TreeHelper;

public class DominatingReferencesRenderer extends ReferenceRendererBase {

    /**
     * Protected static, so RootReferencesRenderer in the same package uses it for its reference
     * icon.
     */
    protected static final Icon dominatingIcon = FrontendUtil.loadImage("dominating_cumulated_16.png");

    protected static final Icon incomingPathIcon = FrontendUtil.loadImage("incoming_single_path_16.png");
    protected static final Icon outgoingDominantIcon = FrontendUtil.loadImage("outgoing_cumulated_dominant_16.png");
    protected static final Icon objectsInSetIcon = FrontendUtil.loadImage("objects_in_set_16.png");

    /**
     * Built once and appended to the dominating-references legend entry of both directions.
     */
    private static final String transitiveLegendText = FrontendMessages.getHtml("legend.transitive.references",
        "To the left of this icon, you can see the fraction of the top-level objects that would be removed "
        + "if you eliminate the references described by the current node."
        + "<p>References may be transitive, meaning that there may be multiple other classes in between that do not hold dominating references "
        + "themselves.</p>");

    public DominatingReferencesRenderer(MergedDominatingReferences referenceView) {
        super(referenceView);
    }

    /**
     * Narrows the view to MergedDominatingReferences, the type the constructor takes, so that the
     * dominator direction can be read.
     */
    protected MergedDominatingReferences getDominatorView() {
        return (MergedDominatingReferences) super.getView();
    }

    @Override
    protected long getValue(ReferenceNode node) {
        // Returns the raw count that appendCountText renders as a percentage.
        return node.getCount();
    }

    @Override
    protected void appendCountText(ReferenceNode node, StringBuilder sb) {
        appendPercentage(node.getCount(), node, sb);
    }

    @Override
    protected void addCountIcons(ReferenceNode node, List<Icon> icons) {
        // The first icon comes from the direction selected now. GC-root sources get a second icon
        // after it.
        icons.add(getDominatorView().getDirection().getIcon());
        if (node.getSource().isGcRoot()) {
            icons.add(gcRootIcon);
        }
    }

    @Override
    protected void appendReferenceText(ReferenceNode node, StringBuilder sb) {
        appendObjectCount(node.getReferenceInfo().getObjectCount(), node, sb);
        appendDescription(node, sb);
    }

    @Override
    public void addLegendEntries(ModelList modelList) {
        super.addLegendEntries(modelList);

        DominatorDirection direction = getDominatorView().getDirection();
        // Each direction adds its own set of entries. Any direction other than these two throws
        // IllegalStateException carrying its name.
        switch (direction) {
        case OBJECTS_TO_ROOTS:
            modelList.add(TreeHelper.createEntry(incomingPathIcon,
                FrontendMessages.getMessage("legend.dominating.references"),
                FrontendMessages.getHtml("legend.dominating.references.objects.to.roots",
                    "The objects described on the right side of the arrow dominate the objects in the parent nodes.")
                + transitiveLegendText));

            modelList.add(TreeHelper.createEntry(gcRootIcon,
                FrontendMessages.getMessage("legend.gc.root"),
                FrontendMessages.getHtml("legend.gc.root",
                    "Objects at the root of the dominator tree. These objects are either referenced by a GC root directly or are transitively referenced by multiple GC roots without dominating objects in between.<p>"
                    + "You can use the \"Use reference holders\" selection action to select the objects that are associated with this root.</p>")));
            break;
        case ROOTS_TO_OBJECTS:
            modelList.add(TreeHelper.createEntry(dominatingIcon,
                FrontendMessages.getMessage("legend.gc.root.references"),
                FrontendMessages.getHtml("legend.gc.root.references",
                    "The nodes at the top level of the tree are strongly referenced by GC roots and dominate objects in the current object set. "
                        + "These objects are either referenced by a GC root directly or are transitively referenced by multiple GC roots without dominating objects in between."
                        + "<p>By opening the tree up to the leafs, you can see the entire reference chain up to the objects in the current object set.</p>")));


            modelList.add(TreeHelper.createEntry(outgoingDominantIcon,
                FrontendMessages.getMessage("legend.dominating.references"),
                FrontendMessages.getHtml("legend.dominating.references.roots.to.objects",
                    "The objects described on the right side of the arrow dominate the objects in the child nodes.")
                + transitiveLegendText));

            modelList.add(TreeHelper.createEntry(objectsInSetIcon,
                FrontendMessages.getMessage("legend.instances.in.object.set"),
                FrontendMessages.buildHtml("legend.instances.in.object.set",
                    "If the \"{0}\" display mode is selected, nodes with this icon are leaf nodes that represent "
                        + "a fraction of the instances in the current object set that are referenced as described by the parent nodes.")
                    .format(DominatorDirection.ROOTS_TO_OBJECTS)));
            break;
        default :
            throw new IllegalStateException(direction.name());
        }
    }

    @Override
    protected ReferenceView getView() {
        return getDominatorView();
    }
}
