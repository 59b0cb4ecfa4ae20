/*
 * Shows a call tree built from the probe records behind the rows currently selected in the owning
 * probe view's table. The view is embedded in that probe view. Its filter bar, bottom bar, thread
 * selection and aggregation controls are turned off, and its reset, refresh, filter, node-loading
 * and toolbar hooks are empty. As a result, content changes only through updateFromSelection. That
 * method clears the tree, marks it as calculating, gathers the records through the probes section
 * and hands them to populateTree. Its parameter descriptors are the base set followed by the
 * owning view's selection parameters.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.core.calltree.request.PayloadList;
import com.zendeno.core.snapshot.NodeTreeResponse;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;
import com.zendeno.frontend.view.common.events.ContextProvider;
import com.zendeno.frontend.events.GraphBuilder;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.view.probes.calltree.CallTreeBaseView;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public class CallTreeEventsView extends CallTreeBaseView implements ContextProvider {
    /**
     * Owning probe view; it supplies the probe context, the selected table rows, the probes
     * section and the selection parameters.
     */
    private final ProbeViewBase<?, ?> probeView;

    public CallTreeEventsView(ProbeViewBase<?, ?> view) {
        // The base view is built on the owning view's probe context, so both work on the same
        // probe data.
        super(view.getProbeContext());
        probeView = view;
        setViewTitle(ProbeMessages.getString("probe.call.tree.view.title"));
    }

    @Override
    public void resetView() {
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }

    @Override
    public void refreshData() {
    }

    @Override
    public boolean navigateTo(String entityId) {
        return false;
    }

    @Override
    protected void addChildNodes(boolean async, CallTreeNode2 parent, List<CallTreeNode2> nodes, List<ObjectLocation> objectLocations, boolean first) {
    }

    @Override
    protected void requestNodes(PayloadList payloadList, Consumer<NodeTreeResponse> callback) {
    }

    @Override
    protected void applyFilter(boolean filtered, boolean filterChanged) {
    }

    @Override
    protected ThreadSelection getProbeStatistics() {
        // Returns the inherited threadSelection field unchanged.
        return threadSelection;
    }

    @Override
    public void updateToolbar() {
    }

    @Override
    public void updateFromSelection(boolean force) {
        // Old content is cleared and the calculating state is shown before the records are
        // gathered and the tree is populated.
        clearContent();
        setContentState(CallTreeContext.CALCULATING);
        ProbesSection probesSection = probeView.getProbesSection();
        TreeDataTable treeTable = probeView.getTreeTable();
        int[] selectedRows = treeTable.getSelectedRows();
        // The RowIterator walks the selected row indices of the owning table. The two flags are
        // passed as false and true, where the CPU hot spots view passes its untimed flag and
        // false. The force argument is forwarded, with null as the last argument.
        populateTree(probesSection.getProbeRecords(
            new GraphBuilder.RowIterator(selectedRows, treeTable), false, true), force, null);
    }

    @Override
    public CallTreeContext getContext() {
        // The view itself serves as the call tree context.
        return this;
    }

    @Override
    public void refreshFilter(boolean filterChanged) {
    }

    @Override
    public boolean applyProperties(Properties properties) {
        return false;
    }

    @Override
    protected boolean showFilterBar() {
        return false;
    }

    @Override
    protected boolean showBottomBar() {
        return false;
    }

    @Override
    protected boolean showThreadSelection() {
        return false;
    }

    @Override
    protected boolean showAggregation() {
        return false;
    }

    @Override
    protected String getTitle() {
        return ProbeMessages.getString("probe.call.tree.events.title");
    }

    @Override
    public void addParameters(List<ItemDescriptor> list) {
        // Base parameters come first; the owning view then appends the parameters that describe
        // its current selection.
        super.addParameters(list);
        probeView.addSelectionParameters(list);
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        // The context menu is a ThreadTreeColumns bound to this view.
        return new ThreadTreeColumns(this);
    }
    @Override
    protected boolean isTreeExpandable() {
        // Nodes in this tree cannot be expanded.
        return false;
    }
}
