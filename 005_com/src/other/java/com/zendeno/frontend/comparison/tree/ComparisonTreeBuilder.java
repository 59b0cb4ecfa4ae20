/*
 * Builds a comparison tree by walking two call trees side by side from their roots. At each level
 * the pair of nodes is compared into diff entries, which are optionally stripped of zero time
 * deltas and sorted by the current display type. A subclass turns each entry into a row node, and
 * the walk then recurses into it. When grouping is on, rows of classes the frame does not allow
 * can be folded into their parent, so their children appear one level higher.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.ComparisonBase;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.settings.view.AbstractDifferenceSettings;
import com.zendeno.display.units.DifferenceDisplayType;

import java.util.Comparator;
import java.util.List;

public abstract class ComparisonTreeBuilder extends ComparisonBase {

    /**
     * Orders entries by left delta with the arguments swapped, so the largest comes first: deltas
     * 10 and 5 sort as 10 then 5. Ties fall back to key, display name and tooltip.
     */
    private static final Comparator<DiffNode> valueComparator = (difference, difference1) -> compareEntries(Long.compare(difference1.getLeftEntry().getDelta(),
                                                                                                                       difference.getLeftEntry().getDelta()), difference, difference1);

    /**
     * Tie-break chain: the first non-zero comparison decides, and a null on either side at any
     * step ends the chain as equal.
     */
    private static int compareEntries(int i, DiffNode difference, DiffNode difference1) {
        if (i != 0) return i;

        String key1 = difference.getKey();
        String key2 = difference1.getKey();
        if (key1 == null || key2 == null) return 0;
        int i1 = key1.compareTo(key2);
        if (i1 != 0) return i1;

        String displayName1 = difference.getDisplayName();
        String displayName2 = difference1.getDisplayName();
        if (displayName1 == null || displayName2 == null) return 0;
        i1 = displayName1.compareTo(displayName2);
        if (i1 != 0) return i1;

        String tooltip1 = difference.getTooltip();
        String tooltip = difference1.getTooltip();
        if (tooltip1 == null || tooltip == null) return 0;
        return tooltip1.compareTo(tooltip);
    }

    /**
     * Same as the value ordering but on the ratio, largest first, with Float.compare treating NaN
     * as the largest value.
     */
    private static final Comparator<DiffNode> percentComparator = (difference, difference1) -> compareEntries(Float.compare(difference1.getLeftEntry().getRatio(),
                                                                                                                           difference.getLeftEntry().getRatio()), difference, difference1);

    protected ComparisonTreeBuilder(ComparisonData data, ComparisonFrame f) {
        super(data, f);
    }


    public ContentTreeModel buildTree(ComparisonTreeView view) {
        ContentTreeModel model = new ContentTreeModel(view);
        // Without both contexts the model keeps only its empty root.
        if (getLeftContext() == null || getRightContext() == null) return model;

        RootNode root = (RootNode)model.getRoot();
        addChildren(model, root, nodeValue(getLeftContext().getRootNode()), nodeValue(getRightContext().getRootNode()));
        return model;
    }

    protected CallTreeNode2 nodeValue(CallTreeNode2 node2) {
        return node2;
    }

    protected void addChildren(ContentTreeModel model, ComparisonRowNode parentNode, CallTreeNode2 node1, CallTreeNode2 node2) {
        // Recursion stops as soon as either side has no node.
        if (node1 == null || node2 == null) return;

        AbstractDifferenceSettings settings = model.getView().updateSelectionInfo();
        List<DiffNode> entries = compare(node1, node2, settings.isShowCommonOnly());

        // Unless zero values are shown, entries whose time delta is exactly 0 are dropped before
        // sorting.
        if (!settings.isShowZeroValues()) entries.removeIf(entry -> entry.getLeftEntry().getDelta() == 0L);

        entries.sort(comparatorFor(settings.getDifferenceDisplayType()));

        for (DiffNode e: entries) {
            ComparisonRowNode child = createNode(e, model);
            ClassInfo classInfo2 = child.getNodeData();
            // A row is added when it has no class info, grouping is off, or the frame allows its
            // class. A disallowed class still gets its own row when its parent is the root.
            if (classInfo2 == null || !isGrouping() ||
                ((ComparisonFrame)getFrame()).isAllowed(classInfo2.getClassName()))
                parentNode.add(child);
            else if (parentNode instanceof RootNode) {
                parentNode.add(child);
            } else
                // nodes of classes that are not allowed are merged into their parent
                child = parentNode;

            // If the class was merged away, child now refers to the parent, so the grandchildren
            // attach there and the created node is left unused.
            addChildren(model, child, e.getFirstNode(), e.getSecondNode());
        }
    }

    protected boolean isGrouping() {
        return true;
    }

    protected abstract ComparisonRowNode createNode(DiffNode e, ContentTreeModel model);

    private Comparator<DiffNode> comparatorFor(DifferenceDisplayType differenceDisplayType) {
        switch (differenceDisplayType) {
            case VALUES:
                return valueComparator;
            case PERCENTAGES:
                return percentComparator;
            default:
                throw new AssertionError(differenceDisplayType);
        }
    }
}
