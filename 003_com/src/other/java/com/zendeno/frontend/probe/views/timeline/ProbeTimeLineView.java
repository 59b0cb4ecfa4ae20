/*
 * Lists probe records on a timeline inside a ProbeViewContainer, with each row a ProbeDataPoint
 * built from a ProbeRecord by createEntry. loadItems returns an empty list, so rows arrive only
 * through updateItems and removeItems calls, such as those in applyNodeState and clearSelection.
 * Selection flows back to the container: updateView and syncSelectedProbe send the selected
 * record's probe id, and skip the value 0 that getSelectedId returns when nothing is selected.
 * createChild builds a nested copy on the same container; its overrides route through the
 * superclass methods, and its parent panel is the outer view. setUp registers the view as a
 * session listener, and cleanUp removes it.
 */
package com.zendeno.frontend.probe.views.timeline;

import com.welneria.framework.gui.GuiHelper;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.agent.util.longs.LongHashSet;
import com.zendeno.agent.util.longs.LongSet;
import com.zendeno.config.chart.ChartConfig;
import com.zendeno.config.chart.TimeLineConfig;
import com.zendeno.core.model.DataPoint;
import com.zendeno.core.model.ProbeDataPoint;
import com.zendeno.core.model.TimeRange;
import com.zendeno.core.records.ProbeRecord;
import com.zendeno.core.records.RecordBase;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.probe.ProbeViewListener;
import com.zendeno.frontend.probe.common.timeline.AbstractTimeLineView;
import com.zendeno.frontend.probe.common.timeline.TimeLineItem;
import com.zendeno.frontend.probe.common.timeline.TimeLineList;
import com.zendeno.frontend.probeview.EventTreeView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeView;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.probe.views.controlobjects.ControlObjectNode;
import com.zendeno.frontend.probe.views.controlobjects.chart.ControlObjectChart;
import com.zendeno.frontend.probe.views.timeline.menu.TimeLineMenuHelper;
import com.zendeno.frontend.ui.options.TimeLineViewOptions;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.view.base.LoadingState;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.view.base.ViewPanel;
import com.zendeno.frontend.view.base.panel.ViewController;
import com.zendeno.frontend.selectablelist.ItemRenderer;
import com.zendeno.frontend.selectablelist.ItemSource;
import com.zendeno.frontend.selectablelist.NestedListPanel;
import com.zendeno.frontend.selectablelist.RefreshableListModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * View for probe at a particular time line
 */
public class ProbeTimeLineView extends AbstractTimeLineView implements ProbeView, EventTreeView, ProbeViewListener {
    /**
     * Returned by getViewName; isActiveView checks a different name, "probeTimeLine".
     */
    public static final String TIMELINE_NAME = "ProbeTimeLine";
    /**
     * Supplies the display options, export context, cached records and probe selection.
     */
    private ProbeViewContainer parent;

    /**
     * Created in createComponents along with menuHelper; both are null before that.
     */
    private ControlObjectChart chartView;
    private TimeLineMenuHelper menuHelper;

    public ProbeTimeLineView(ProbeViewContainer parent) {
        super(parent.getDisplayOptions());
        this.parent = parent;

        setViewTitle(ProbeMessages.getString("probe.time.line.view.title"));
    }

    @Override
    public ProbeViewContainer getContainer() {
        return parent;
    }

    @Override
    protected ViewComponent getViewComponent() {
        return parent.getContext();
    }

    public ControlObjectChart getChartView() {
        return chartView;
    }

    public TimeLineMenuHelper getMenuHelper() {
        return menuHelper;
    }

    public ProbeTimeLineList getTimeLineModel() {
        // Calls the superclass refreshAfterRemove directly, because this class's override returns
        // this method and would otherwise recurse.
        return (ProbeTimeLineList) super.refreshAfterRemove();
    }

    @Override
    protected TimeLineList<? extends TimeLineItem, ProbeRecord> createTimeLineModel() {
        return new ProbeTimeLineList(this);
    }

    @Override
    protected List<ProbeDataPoint> loadItems(TimeRange dataModifier) {
        // Always empty, whatever the range.
        return new ArrayList<>();
    }

    protected ProbeDataPoint createDataPoint(ProbeRecord record) {
        return new ProbeDataPoint(record, getProbeConfig());
    }

    private ProbeHandle getProbeConfig() {
        // Records come from the container's own container.
        return getContainer().getContainer().getCallRecords();
    }

    @Override
    public TimeLineConfig getListPane() {
        return getProfilerSettings().getTimeLineChartConfig();
    }

    protected ProbeTimeLineController createController() {
        return new ProbeTimeLineController(this);
    }

    @Override
    public ViewComponent.Factory<TimeLineViewOptions> getOptionsFactory() {
        return () -> new TimeLineViewOptions((FrontendSession) getSession());
    }

    @Override
    public boolean isActiveView(String viewName) {
        // True only when the name matches, the container's state is set and the view is showing.
        return viewName.equals("probeTimeLine")
                && getContainer().isStateSet()
                && isShowing();
    }

    @Override
    public void refresh2() {
        // The container is told true only when loading is idle and the list is empty.
        getContainer().refreshSnapshot(isIdle() && getListModel().isEmpty());
    }

    private boolean isIdle() {
        LoadingState state = getTimeLineModel().getLoadingState();
        // Idle means no pending items and a loading state that is absent or finished.
        return getTimeLineModel().getItemModel().getPendingItems().isEmpty() && (state == null || state.isFinished());
    }

    @Override
    public void setActive(boolean active) {
        // Activation cancels updates, empties the list and drops the container's cached records;
        // deactivation does nothing.
        if (active) {
            cancelUpdates();
            clearSelection();
            getContainer().clearCachedRecords();
        }
    }

    @Override
    public ExportContext getViewDescriptor() {
        return this;
    }

    @Override
    public boolean loadProperties(Properties properties) {
        // Reports success without reading any property.
        return true;
    }

    private void clearSelection() {
        // Replaces the list contents with nothing, using the same flag that expansion uses.
        updateItems(Collections.emptyList(), true);
    }

    @Override
    public void cleanUp() {
        // Updates stop before inherited cleanup, and the listener is removed after it.
        cancelUpdates();

        super.cleanUp();

        ((FrontendSession) getSession()).getListenerRegistry().removeListener(this);
    }

    @Override
    public synchronized void clearView() {
        super.clearView();
        // After the inherited clear, the container refreshes with true, matching the empty state.
        getContainer().refreshSnapshot(true);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        menuHelper = new TimeLineMenuHelper(this);
        chartView = new ControlObjectChart(this, false, false);
    }

    @Override
    protected void configureComponents() {
        super.configureComponents();

        // The background is applied after inherited configuration has set up the model.
        getTimeLineModel().setBackground(GuiHelper.getListBackground());
    }

    protected ProbeTimeLineSelectionHandler createSelectionHandler() {
        return new ProbeTimeLineSelectionHandler(this);
    }

    @Override
    protected NestedListPanel<FrontendSession, ProbeTimeLineController, ProbeDataPoint, TimeLineItem> createChild() {
        // The child shares this view's container, and getParentPanel in the child returns the
        // outer view.
        return new ProbeTimeLineView(parent) {
            @Override
            public boolean isNested() {
                return true;
            }

            @Override
            protected NestedListPanel<FrontendSession, ProbeTimeLineController, ProbeDataPoint, TimeLineItem> getParentPanel() {
                return ProbeTimeLineView.this;
            }

            @Override
            public TimeLineList refreshAfterRemove() {
                // In the child this resolves to ProbeTimeLineView.getTimeLineModel, which reaches
                // the base refreshAfterRemove, so it does not loop.
                return super.getTimeLineModel();
            }

            @Override
            protected ItemSource createItemSource() {
                return super.createSelectionHandler();
            }

            @Override
            protected ItemRenderer createPopupMenu() {
                return super.createSelectionHandler();
            }

            @Override
            public ChartConfig getChartConfig() {
                return super.getListPane();
            }

            @Override
            public ViewPanel getViewPanel() {
                return super.getTimeLineModel();
            }

            @Override
            protected ViewPanel createViewPanel() {
                return super.createTimeLineModel();
            }

            @Override
            protected ViewController newController() {
                return super.createController();
            }
        };
    }

    public void syncSelectedProbe() {
        int probeId = getSelectedId();
        // A result of 0 means no selection, and the container is left unchanged.
        if (probeId != 0)
            getContainer().selectProbe(probeId);
    }

    @Override
    public void updateView() {
        int probeId = getSelectedId();
        // The single selected probe id is sent as a one-element array.
        if (probeId != 0)
            getContainer().setProbeIds(new int[] {probeId});
    }

    private int getSelectedId() {
        // Every selectable item is treated as a ProbeDataPoint.
        ProbeDataPoint elem = (ProbeDataPoint) getSelectionModel().getSelectedItem();
        if (elem != null)
            return elem.getRecord().getProbeId();
        else
            return 0;
    }

    @Override
    public void collectExportParameters(List specs) {
        // The container context's parameters come before the inherited ones.
        parent.getContext().addExportParameters(specs);

        super.collectExportParameters(specs);
    }

    @Override
    public String getViewName() {
        return TIMELINE_NAME;
    }

    @Override
    protected String getViewKey() {
        return "nestedView";
    }

    @Override
    protected void setUp() {
        super.setUp();

        ((FrontendSession) getSession()).getListenerRegistry().addListener(this);
    }

    public void applyNodeState(boolean expanded, ControlObjectNode node) {
        if (expanded) {
            // Expansion adds the node's records with flag true; collapse first removes everything
            // from getAllRecords, then re-adds getRecords with flag false.
            updateItems(node.getRecords(), true);
        } else {
            removeItems(node.getAllRecords());
            updateItems(node.getRecords(), false);
        }
    }

    public LongSet collectVisibleProbes() {
        RefreshableListModel model = getListModel();

        LongSet probes = new LongHashSet();
        // Collects ids of records not marked excluded; the set merges duplicate ids.
        for (int i = 0; i < model.size(); ++i) {
            ProbeRecord probe = ((ProbeDataPoint) model.getElementAt(i)).getRecord();
            if (!probe.isExcluded())
                probes.add(probe.getId());
        }
        return probes;
    }

    @Override
    public TimeLineList refreshAfterRemove() {
        return getTimeLineModel();
    }

    @Override
    protected DataPoint createEntry(RecordBase record) {
        // Records of other types fail this cast.
        return createDataPoint((ProbeRecord) record);
    }

    @Override
    protected ItemSource createItemSource() {
        // createItemSource and createPopupMenu each get a new selection handler on every call.
        return createSelectionHandler();
    }

    @Override
    protected ItemRenderer createPopupMenu() {
        return createSelectionHandler();
    }

    @Override
    public ChartConfig getChartConfig() {
        // The chart configuration is the timeline configuration from getListPane.
        return getListPane();
    }

    @Override
    public ViewPanel getViewPanel() {
        return getTimeLineModel();
    }

    @Override
    protected ViewPanel createViewPanel() {
        return createTimeLineModel();
    }

    @Override
    protected ViewController newController() {
        return createController();
    }
}
