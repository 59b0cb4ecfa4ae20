/*
 * Shows CPU hot spots for the events behind the rows selected in the owning probe view. It is
 * embedded there with the filter bar, bottom bar, sorting, thread selection and aggregation turned
 * off, and it is disabled by default. The thread selection manager and the reset-root action come
 * from the owning view's probe context. The recorder and the tree options are null.
 * updateFromSelection clears the view, marks it as calculating, gathers the selected records with
 * the probe's untimed flag and hands them to GraphBuilder.populateView. Timing is reported only
 * when the probe definition is not untimed.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadSelectionManager;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.view.common.events.ContextProvider;
import com.zendeno.frontend.events.GraphBuilder;
import com.zendeno.frontend.view.cpu.callsites.CallSiteHotSpotView;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.List;
import java.util.Properties;

public class CpuHotSpotsView extends CallSiteHotSpotView implements ContextProvider {
    /**
     * Owning probe view; every data source here is reached through its probe context, table or
     * probes section.
     */
    private ProbeViewBase<?, ?> probeView;

    public CpuHotSpotsView(ProbeViewBase<?, ? > view) {
        // The base class is built on the hot spot context of the owning view's probe context, not
        // on the probe context itself.
        super(view.getProbeContext().getHotSpotContext());
        this.probeView = view;
        setViewType(ViewType.HOT_SPOTS);
    }

    @Override
    protected ThreadSelectionManager getDataManager() {
        // Threads are selected through the recording model's manager, shared with the owning
        // view's probe context.
        return probeView.getProbeContext().getRecordingModel().getThreadSelectionManager();
    }

    @Override
    protected CommonNamedRecordingAction getRecorder() {
        return null;
    }

    @Override
    public ResetRootAction getSiteFilter() {
        return probeView.getProbeContext().getResetRootAction();
    }

    @Override
    protected boolean isPropertyAllowed(Properties properties) {
        // Rejects every property set, whatever it contains.
        return false;
    }

    @Override
    public CallTreeView getTreeOptions() {
        return null;
    }

    @Override
    protected ThreadSelection getProbeStatistics() {
        return threadSelection;
    }

    @Override
    public boolean isNavigable() {
        return false;
    }

    @Override
    protected void applyFilter(boolean filtered, boolean filterChanged) {
    }

    @Override
    public void updateFilterState(boolean filterChanged) {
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
    protected boolean isSortEnabled() {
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
        return ProbeMessages.getString("cpu.hot.spots.events.title");
    }

    @Override
    public void addParameters(List<ItemDescriptor> list) {
        super.addParameters(list);
        probeView.addSelectionParameters(list);
    }

    @Override
    public boolean isEnabledByDefault() {
        return false;
    }

    @Override
    public void updateFromSelection(boolean force) {
        clearContent();
        setContentState(CallTreeContext.CALCULATING);
        // The untimed flag is read once and passed to getProbeRecords, where the call tree view
        // passes a fixed false.
        boolean untimed = isUntimedProbe();
        ProbesSection probesSection = probeView.getProbesSection();
        TreeDataTable treeTable = probeView.getTreeTable();
        int[] selectedRows = treeTable.getSelectedRows();
        // The view, force flag, true, null and the gathered records are passed on; the application
        // context must be a FrontendContext or the cast throws ClassCastException.
        GraphBuilder.populateView(this, force, true, null,
                probesSection.getProbeRecords(
                    new GraphBuilder.RowIterator(selectedRows, treeTable), untimed,
                    false),
                (FrontendContext)getApplicationContext());
    }

    @Override
    public CallTreeContext getContext() {
        return this;
    }

    @Override
    public boolean isInvocationMode() {
        return false;
    }

    @Override
    public boolean hasTiming() {
        // Inverse of isUntimedProbe, so a probe without a definition counts as having timing.
        return !isUntimedProbe();
    }

    private boolean isUntimedProbe() {
        ProbeConfig probeConfig = probeView.getProbeContext().getProbeModel().getProbeDef();
        // A null probe definition yields false, meaning the probe is treated as timed.
        return probeConfig != null ? probeConfig.isUntimed() : false;
    }
}
