/*
 * Profile tree view that reads its view filter and its summary, display and sort options from its
 * owning AbstractTreeView, and uses a ShapeBase as its details panel.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.window.common.view.ProfileTreeView;
import com.zendeno.frontend.window.common.view.options.ViewFilter;
import com.zendeno.frontend.window.common.view.options.SummaryOptions;
import com.zendeno.frontend.window.common.view.options.DisplayOptions;
import com.zendeno.frontend.window.common.view.options.SortOptions;
import com.zendeno.frontend.window.common.view.TreeViewDetails;

import javax.swing.JTree;

public class ThreadTreeView extends ProfileTreeView {
    public ThreadTreeView(AbstractTreeView parent, JTree tree) {
        super(parent, tree);
    }

    @Override
    protected TreeViewDetails createDetails() {
        return new ShapeBase(this);
    }

    @Override
    public ViewFilter getViewFilter() {
        return getThreadTree().getViewFilter();
    }

    @Override
    public SummaryOptions getSummaryOptions() {
        return getThreadTree().getSummaryOptions();
    }

    @Override
    public DisplayOptions getNodeIcons() {
        return getThreadTree().getDisplayOptions();
    }

    @Override
    public SortOptions getNodeActions() {
        return getThreadTree().getSortOptions();
    }

    /**
     * Casts the owner, so each option getter throws ClassCastException unless the view is owned by
     * an AbstractTreeView.
     */
    private AbstractTreeView getThreadTree() {
        return (AbstractTreeView) getOwner();
    }
}
