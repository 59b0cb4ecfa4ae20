/*
 * Shows CPU hot spots for its owning CpuView and fetches them from the profiling controller.
 * requestHotSpots builds a HotSpotRequest from the owner's snapshot mode, its thread selection,
 * the sort option and the filters, sends it, and keeps the returned id. profilingDataAvailable
 * receives CpuHotspotData and queues updateFromData, which applies an answer only if its id
 * matches that pending id. The sort option box drives the request type, the aggregation, the
 * column header and the toolbar, and it is disabled while profiling is paused or stopped. Most
 * other settings and models are taken from the owning CpuView.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.IconProvider;
import com.welneria.framework.gui.toolbar.ButtonList;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.core.agent.event.ProfilingEvent;
import com.zendeno.core.recording.HotSpotRequest;
import com.zendeno.core.snapshot.CpuHotspotData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.agent.snapshot.RecordingInfo;
import com.zendeno.core.calltree.FilterItem;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewsettings.AbstractTreeViewSettings;
import com.zendeno.frontend.viewsettings.HotSpotSettings;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.ui.widgets.calltree.CallTreeFilterPanel;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.selector.threads.ThreadSelection;
import com.zendeno.frontend.views2.CpuView;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.views2.shared.calltree2.Aggregation;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views2.shared.calltree2.HotSpotOption;
import com.zendeno.frontend.views2.shared.calltree2.HotSpotOptionBox;
import com.zendeno.frontend.views2.shared.calltree2.HotSpotOptionSet;
import com.zendeno.frontend.views2.shared.calltree2.NodeSorting;
import com.zendeno.frontend.calltree2.ProbeRunControl;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.calltree2.ResetRootPanel;
import com.zendeno.frontend.views2.shared.calltree2.actions.RootButtonFactory;
import com.zendeno.frontend.views2.shared.hotspots.AbstractHotSpotsView;
import com.zendeno.frontend.views2.shared.hotspots.HotSpotNode;
import com.zendeno.frontend.threadtree.RecordingWarningPanel;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.PercentageBarSettings;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class HotSpotsView extends AbstractHotSpotsView implements IconProvider, UpdateListener {
    /**
     * The selected HotSpotOption supplies the hot spot type and aggregation for each request, as
     * well as the header text, CLI options and column actions.
     */
    private HotSpotOptionBox sortOption;

    /**
     * Id returned by sendHotspotTreeUpdate for the latest request; -1 until a request is sent and
     * again after resetSelection.
     */
    private int pendingRequestId = -1;
    /**
     * Whether the pending request was a full update; it is passed to setTreeData when the matching
     * answer arrives.
     */
    private boolean pendingRefresh = false;
    /**
     * Panel that receives every accepted answer and is hidden when profiling stops.
     */
    private RecordingWarningPanel hotSpotsCache;

    public HotSpotsView(CpuView frontend) {
        super(frontend);
        setViewType(ViewType.HOT_SPOTS);
        // Hot spot answers and trigger events from the controller arrive through this view's
        // listener methods, such as profilingDataAvailable.
        ProfilingController controller = ((SessionFrame) getSessionWindow()).getController();
        controller.addCommandListener(CpuHotspotData.class, this);
        controller.addTriggerListener(this);
    }

    @Override
    protected ViewFilterPanel createFilterPanel() {
        return new CallTreeFilterPanel((SessionFrame) getSessionWindow());
    }

    @Override
    public boolean isActiveFor(String reason) {
        // The view is active only if the inherited check passes and CPU recording is not disabled
        // in the session configuration.
        return super.isActiveFor(reason) && !((SessionFrame) getSessionWindow()).getSessionConf().isCpuDisabled();
    }

    @Override
    protected boolean matchesCategory(String reason) {
        return super.matchesCategory(reason) || reason.equals("cpu");
    }

    @Override
    protected ProbeRunControl getCallTreeSettings() {
        return getFrontend().getSnapshotData();
    }

    @Override
    protected boolean loadSettings(Properties properties) {
        return sortOption.load(properties);
    }

    @Override
    public CallTreeSettings getSessionSettings() {
        return ((SessionFrame) getSessionWindow()).getSessionConf().getCallTreeSettings();
    }

    @Override
    protected ThreadSelection getCallTreeOptions() {
        return getFrontend().getDataFilter();
    }

    @Override
    protected void refreshData(boolean fullUpdate, boolean repeat) {
        // Both flags are ignored; this always asks the owner for a refresh with both arguments
        // false.
        getFrontend().refreshViews(false, false);
    }

    @Override
    protected RecordAction getDataModel() {
        return getFrontend().getRecordAction();
    }

    @Override
    public boolean supportsSorting() {
        return true;
    }

    @Override
    public RootButtonFactory getTreeModel() {
        return getFrontend().getCallTreeView().getRootButtonFactory();
    }

    @Override
    public CallTreeContext getDataProvider() {
        return getFrontend().getCallTreeView();
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        // Resetting the pending id means answers to earlier requests no longer match in
        // updateFromData.
        pendingRequestId = -1;
    }

    @Override
    public void onProfilingStopped() {
        super.onProfilingStopped();
        // Once profiling stops, the sort choice is locked and the recording warning is hidden.
        sortOption.setEnabled(false);
        hotSpotsCache.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        sortOption.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        sortOption.setEnabled(false);
    }

    @Override
    public synchronized void profilingDataAvailable(ProfilingEvent event) {
        ProfilingData profilingData = event.getData();
        // With CPU disabled, every event is dropped here, including those that would otherwise go
        // to the superclass.
        if (((SessionFrame) getSessionWindow()).getSessionConf().isCpuDisabled())
            return;
        // Hot spot answers are deferred through IconLoader.runLater; all other profiling data goes
        // to the inherited handler.
        if (profilingData instanceof CpuHotspotData)
            IconLoader.runLater(() -> updateFromData((CpuHotspotData) profilingData));
        else
            super.profilingDataAvailable(event);
    }

    @Override
    public synchronized void requestHotSpots(boolean fullUpdate) {
        // A disposed or frozen view sends nothing and leaves the pending id unchanged.
        if (isDisposed() || isFrozen())
            return;
        CpuView view = getFrontend();
        ProbeRunControl snapshot = view.getSnapshotData();
        ThreadSelection options = view.getDataFilter();
        HotSpotOption adapter = (HotSpotOption) sortOption.getSelectedOption();
        // A full update passes null instead of the previous state. The total flag is set only for
        // TOTAL aggregation, and the cap is 100 plus the extra count, so an extra count of 20
        // gives 120.
        HotSpotRequest msg = new HotSpotRequest(snapshot.getMode(), options.getThreads(), fullUpdate ? null : getPreviousState(),
                getFilterSettings(), adapter.getType(), false, getMethodRecords())
                .withTotal(adapter.getAggregation() == Aggregation.TOTAL)
                .withMaxCount(100 + getExtraCount())
                .withOptions(getViewSettings().getOptions());
        // The id returned by the controller is what updateFromData later matches against the
        // answer's event id.
        pendingRequestId = ((SessionFrame) getSessionWindow()).getController().sendHotspotTreeUpdate(prepareRequest(msg));
        // Both fields are written while this synchronized method holds the view's lock, which
        // profilingDataAvailable also takes.
        pendingRefresh = fullUpdate;
    }

    private void updateFromData(CpuHotspotData data) {
        // Ignore answers to requests that have been superseded
        if (data.getEventId() != pendingRequestId)
            return;
        // The thread selection is set before the tree data, the tree is refreshed, and then the
        // warning panel is updated from the same answer.
        setThreadSelection(getFrontend().getDataFilter());
        // pendingRefresh is the flag from the request that produced this answer, because any older
        // answer was already rejected above.
        setTreeData(data.getRootNode(), data.getTotalTime(), pendingRefresh);
        refreshTree();
        hotSpotsCache.update(data);
    }

    protected List<FilterItem> getMethodRecords() {
        return getFrontend().getCallTreeItems();
    }

    @Override
    public void addOptions(JComponent toolBar) {
        toolBar.add(new JLabel("Hot spot options: "));
        toolBar.add(sortOption, "sgy dropdown");
    }

    @Override
    protected AbstractTreeViewSettings createViewSettings() {
        return new HotSpotSettings((SessionFrame) getSessionWindow());
    }

    @Override
    protected IconProvider getDelegate() {
        return this;
    }

    @Override
    protected void initComponents() {
        // Both components are created before super.initComponents(), so they already exist when
        // the inherited initialisation runs.
        sortOption = new HotSpotOptionBox(HotSpotOptionSet.TIMES);
        hotSpotsCache = new RecordingWarningPanel();
        super.initComponents();
    }

    @Override
    protected void setup() {
        super.setup();
        // The warning panel is attached only after the inherited setup, and the tree is
        // initialised last.
        hotSpotsCache.attachTo(this);
        initTree();
    }

    @Override
    protected String getCaption() {
        // The null check covers calls made before initComponents has created the option box.
        return sortOption == null ? super.getCaption() : sortOption.getHeaderText();
    }

    @Override
    protected void applyFilterList(List<CliOption> filterList) {
        super.applyFilterList(filterList);
        sortOption.addCliOptions(filterList);
    }

    @Override
    protected void createListeners() {
        super.createListeners();
        // Changing the sort updates the header, shows a wait cursor and asks the owner for a
        // refresh with true as the first flag, unlike refreshData, which always passes false.
        ActionListener sortListener = e -> {
            getTreeColumn().setHeaderValue(sortOption.getHeaderText());
            CpuView view = getFrontend();
            view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            view.refreshViews(true, false);
        };
        sortOption.addActionListener(sortListener);
    }

    @Override
    protected NodeSorting.NodeComparator newRowState() {
        return new NodeSorting.NodeComparator();
    }

    @Override
    public String getViewName() {
        return "Hot Spots";
    }

    @Override
    protected boolean allowsCallTree() {
        // TOTAL aggregation turns the call tree off regardless of the inherited rule.
        if (((HotSpotOption) sortOption.getSelectedOption()).getAggregation() == Aggregation.TOTAL)
            return false;
        return super.allowsCallTree();
    }

    @Override
    public Icon getIconFor(Object node) {
        if (node instanceof HotSpotNode) {
            Icon icon = ((HotSpotNode) node).getIcon();
            // Node-specific icons are kept; the generic method, class and package icons fall
            // through to the inherited lookup.
            if (icon != NodeIcons.methodIcon && icon != NodeIcons.classIcon && icon != NodeIcons.packageIcon)
                return icon;
        }
        return super.getIconFor(node);
    }

    @Override
    protected void addColumns(List<ActionDescriptor> descriptors) {
        super.addColumns(descriptors);
        sortOption.addActions(descriptors);
        // The root section is built from the current method records and the current root, and
        // removed methods come from the data provider's toolbar.
        ResetRootPanel.addRootSection(descriptors, getMethodRecords(), getCurrentRoot());
        RemovedNodesPanel.addRemovedMethods(descriptors, getDataProvider().getToolbar().getRemovedMethods());
    }

    private CpuView getFrontend() {
        return (CpuView) getOwnerView();
    }

    @Override
    protected void saveState(MenuBuilder saveList) {
        super.saveState(saveList);
        // The record action and a separator are added after the inherited entries, in actionGroup.
        saveList.addAction(getFrontend().getRecordAction(), actionGroup);
        saveList.addSeparator(actionGroup);
    }

    @Override
    protected void restoreState(ButtonList state) {
        super.restoreState(state);
        // The same record action and separator are added here, but in ButtonList.DEFAULT_GROUP.
        state.addAction(getFrontend().getRecordAction(), ButtonList.DEFAULT_GROUP);
        state.addSeparator(ButtonList.DEFAULT_GROUP);
    }

    @Override
    protected boolean usesDefaultLayout() {
        return true;
    }

    @Override
    public boolean isEnabledFor(RecordingInfo.RecordedState state) {
        // Returns true only when the recorded state reports no CPU data.
        return !state.isCpuData();
    }

    @Override
    public PercentageBarSettings getSessionDefaults() {
        // The session defaults are the same CallTreeSettings object returned by
        // getSessionSettings.
        return getSessionSettings();
    }

}
