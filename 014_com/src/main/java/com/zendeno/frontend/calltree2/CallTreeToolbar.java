/*
 * Fills the call tree toolbar with the view's actions in a fixed order: first the base actions,
 * then the view mode, thread, state and aggregation items, then optional items. Each optional item
 * appears only when the matching supports or shows check on the view returns true. Separators
 * divide the main group, and the snapshot selector goes into the leading group.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ActionBar;
import com.zendeno.frontend.widgets.view.TreeToolbar;
import com.zendeno.frontend.widgets.view.TreeView;

public class CallTreeToolbar extends TreeToolbar {
    public CallTreeToolbar(AbstractCallTreeView view) {
        super(view);
    }

    protected CallTreeToolbar(TreeView treeView, boolean embedded) {
        super(treeView, embedded);
    }

    @Override
    protected void addActions(ActionBar.Builder builder) {
        super.addActions(builder);
        // The toolbar must belong to an AbstractCallTreeView; the cast fails for any other tree
        // view.
        AbstractCallTreeView view = (AbstractCallTreeView) getTreeView();
        builder.add(view.getViewModeItem(), ActionBar.Builder.MAIN_GROUP);
        builder.add(view.getThreadItem(), ActionBar.Builder.MAIN_GROUP);
        builder.add(view.getStateItem(), ActionBar.Builder.MAIN_GROUP);
        builder.add(view.getAggregationItem(), ActionBar.Builder.MAIN_GROUP);
        if (view.showsProbeSelection()) {
            builder.add(view.getCallTreeWorker(), ActionBar.Builder.MAIN_GROUP);
        }
        builder.addSeparator(ActionBar.Builder.MAIN_GROUP);
        if (view.supportsFilters()) {
            builder.add(view.getFilterItem(), ActionBar.Builder.MAIN_GROUP);
            builder.add(view.getFilterOptionsItem(), ActionBar.Builder.MAIN_GROUP);
        }
        if (view.supportsNavigation()) {
            builder.add(view.getBackItem(), ActionBar.Builder.MAIN_GROUP);
            builder.add(view.getForwardItem(), ActionBar.Builder.MAIN_GROUP);
        }
        builder.add(view.getSearchSupport().getSearchItem(), ActionBar.Builder.MAIN_GROUP);
        // This separator is registered for the group numbered one above the main group.
        builder.addSeparator(Integer.valueOf(ActionBar.Builder.MAIN_GROUP.intValue() + 1));
        if (view.showsSnapshotSelector()) {
            builder.add(view.getSnapshotSelector(), ActionBar.Builder.LEADING_GROUP);
            // A second separator for that same group is added only when the snapshot selector is
            // shown.
            builder.addSeparator(Integer.valueOf(ActionBar.Builder.MAIN_GROUP.intValue() + 1));
        }
    }
}
