/*
 * Builds the profile tree model by pairing two call trees level by level. For each pair of parents
 * it takes the comparison entries, drops unchanged ones if so configured, sorts them by the
 * panel's chosen measure, creates a node for each through the subclass and recurses into the
 * matching child pair. The recursion ends wherever either side has no child node. Without both
 * contexts, the model keeps only its empty root.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.model.ComparisonTree;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.view.ComparisonPage;
import com.zendeno.frontend.settings.DisplaySettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Base for tree models in profile call trees.
 * Generates a model based on two call trees.
 */
public abstract class TreeModelBuilder extends ComparisonTree {

    private static final Comparator<ComparisonTreeNode> compareByCount = new Comparator() {
        public int compareNodes(ComparisonTreeNode c1, ComparisonTreeNode c2) {
            // Orders by descending signed delta. For deltas 5 and 9 the difference is 4, so 9
            // comes first. A large negative delta sorts last rather than by its size.
            long r2 = c2.getFirstRange().getDelta() - c1.getFirstRange().getDelta();
            if (r2 > 0) return 1;
            if (r2 < 0) return -1;
            return 0;
        }


        public int compare(Object o1, Object o2) {
            return compareNodes((ComparisonTreeNode) o1, (ComparisonTreeNode) o2);
        }
    };


    private static final Comparator<ComparisonTreeNode> comparePercent = new Comparator() {
        public int compareNodes(ComparisonTreeNode c1, ComparisonTreeNode c2) {
            // Uses the same descending order by percent. A NaN difference fails both tests and
            // counts as equal.
            float r2 = c2.getFirstRange().getPercent() - c1.getFirstRange().getPercent();
            if (r2 > 0) return 1;
            if (r2 < 0) return -1;
            return 0;
        }


        public int compare(Object o1, Object o2) {
            return compareNodes((ComparisonTreeNode) o1, (ComparisonTreeNode) o2);
        }
    };


    protected TreeModelBuilder(ComparisonPage page, ComparisonWindow context) {
        super(page, context);
    }


    public ProfileTreeModel createModel(ProfileTreePanel panel) {
        ProfileTreeModel model = new ProfileTreeModel(panel);
        if (getFirstContext() != null && getSecondContext() != null)
            addChildren(model, (RootNode) model.getRoot(), getFirstContext().getRootNode(), getSecondContext().getRootNode());
        return model;
    }


    protected void addChildren(ProfileTreeModel model, ProfileNode parent, CallTreeNode c1, CallTreeNode c2) {
        if (c1 == null || c2 == null) return;

        DisplaySettings settings = model.getPanel().getDisplaySettings();
        ArrayList<ComparisonTreeNode> entries = buildDifferences(c1, c2, settings.getComparisonMode());

        // filter entries with no difference if configured
        if (!settings.isShowUnchanged()) {
            Iterator<ComparisonTreeNode> iter = entries.iterator();
            while (iter.hasNext()) {
                ComparisonTreeNode cur = (ComparisonTreeNode) iter.next();
                // Only the first range's delta decides, and the second range is not checked.
                if (cur.getFirstRange().getDelta() == 0)
                    iter.remove();
            }
        }

        Collections.sort(entries, getComparator(settings.getSortBy()));

        for (ComparisonTreeNode data : entries) {
            ProfileNode child = createNode(data, model);
            parent.add(child);
            // Each side's reference is resolved to its owning call tree node. A null on either
            // side stops the recursion below this child.
            CallTreeNode call1 = resolveRef(data.getFirstValue());
            CallTreeNode call2 = resolveRef(data.getSecondValue());
            addChildren(model, child, call1, call2);
        }
    }


    protected abstract ProfileNode createNode(ComparisonTreeNode data, ProfileTreeModel model);


    private Comparator<ComparisonTreeNode> getComparator(SortBy mode) {
        switch (mode) {
            case VALUES:
                return compareByCount;

            case PERCENTAGES:
                return comparePercent;
            default:
                // Any sort mode other than the two handled here is treated as a programming error.
                throw new AssertionError(mode);
        }
    }


    private CallTreeNode resolveRef(CallTreeNode.NodeData ref) {
        if (ref == null) return null;
        return ref.getOwner();
    }
}
