/*
 * Base for async call tree views that pair a view with an AsyncOptionsPanel. It switches off
 * selection, header check, filtering, export and allocation requests, and marks the view as async.
 * The add-to-tree flag is taken from the options panel.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.tree.EntryList;
import com.zendeno.core.execution.ExecutionSiteResult;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;

import java.util.List;

public abstract class AsyncViewBase<R extends ExecutionSiteResult, V extends AsyncOptionsPanel<R>> extends AbstractCallTreeView<R, V> {
    public AsyncViewBase(AbstractSection section, TreeNodeItem item, NodeAction action) {
        super(section, item, action);
    }

    public static EntryList createSessionFilter(FrontendContext context) {
        // The returned entry filter reads the session's entry filter and data id on each call, not
        // when the lambda is created.
        return entry -> context.getSessionConf().getEntryFilter().filter(entry, context.getSessionData().getId());
    }

    @Override
    public TreeViewRequest createAllocationRequest(AllocationsView analysisView, List<ObjectLocation> objects) {
        return null;
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isHeaderChecked() {
        return false;
    }

    @Override
    public boolean isFilterEnabled() {
        return false;
    }

    @Override
    public boolean isExportEnabled() {
        return false;
    }

    @Override
    protected boolean isAddToTree() {
        // Goes through the panel's isAddToTreeSelected, so a hidden box counts as true.
        return ((AsyncOptionsPanel) getOptionsPanel()).isAddToTreeSelected();
    }

    @Override
    public boolean isAsyncView() {
        return true;
    }
}
