/*
 * Comparison tree that, on load, builds the list of differences between the roots of the first and
 * second contexts and keeps it as the hot spot list. The list is built before super.load() and
 * stays null until load runs.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.exceptions.ModelException;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonView;
import com.zendeno.frontend.comparison.model.ComparisonTree;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;

import java.util.ArrayList;

public abstract class HotSpotListView extends ComparisonTree {
    private ArrayList<ComparisonTreeNode> spots;

    protected HotSpotListView(ComparisonView view, ComparisonWindow window) {
        super(view, window);
    }

    public void load() throws ModelException {
        spots = buildDifferences(getFirstContext().getRoot(), getSecondContext().getRoot(), true);
        super.load();
    }

    protected ArrayList<ComparisonTreeNode> getSpots() {
        return spots;
    }
}
