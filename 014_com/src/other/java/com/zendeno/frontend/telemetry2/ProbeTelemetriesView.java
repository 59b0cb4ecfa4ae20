/*
 * Hosts one probe's telemetry charts as nested views switched by a drop-down. createViews builds
 * the collections, the overview and then the drop-down, whose constructor calls addTelemetry for
 * each group and selectGroup for Overview, so the order there matters. Views are keyed by group
 * name and index, and showView records the shown one as currentView for export, menus and notices.
 * Live data arrives through applyData and stored sessions through setSessionData and
 * updateSessionData, whose feed lists match telemetryViews by position. syncGroupIndex copies one
 * chart's group index to every other chart.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.settings.FilterEvent;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.metrics.MeasurementRequest;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.chart.selection.ChartHost;
import com.zendeno.frontend.base.view.nested.NestedViewBase;
import com.zendeno.frontend.base.view.nested.PanelSettings;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views.common.nested.ViewDelegate;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeTelemetriesView extends NestedViewBase<SessionFrame> implements ExportableView.ExportViewProvider, ProbeView, FeatureSupport
{
    /**
     * Pseudo-group for the overview view; it is the first drop-down entry and its key maps to
     * overviewView.
     */
    public static final TelemetryGroup OVERVIEW_PROBE = new TelemetryGroup("Overview", false, "", false);

    private ProbeContainer probeContext;
    private TelemetryGroupDropDown dropDown;
    private OverviewTelemetryView overviewView;
    private List<TelemetryView> telemetryViews;
    /**
     * Key from telemetryKey to its view, the overview included.
     */
    private Map<String, ChartHost<SessionFrame, ?>> viewsByName;
    /**
     * Maps each telemetry view back to its drop-down group; the overview is not in it.
     */
    private Map<ChartHost<SessionFrame, ?>, TelemetryGroup> viewTelemetry;

    private ChartHost<SessionFrame, ?> currentView;
    /**
     * True while syncGroupIndex is pushing an index, so nested calls made during the push return
     * at once.
     */
    private boolean propagatingGroup;

    public ProbeTelemetriesView(ProbeContainer probeContext)
    {
        super(probeContext.getSettings());
        this.probeContext = probeContext;
        setTitle("Probe Telemetries");
        ((SessionFrame)getMainFrame()).getController().addListener(this);
    }

    public List<TelemetryView> getTelemetryViews()
    {
        return telemetryViews;
    }

    @Override
    protected AutoUpdatable getAutoUpdatable()
    {
        return probeContext.getHost();
    }

    @Override
    public boolean isSupported(String feature)
    {
        // Any other feature name, an inactive probe or a hidden view yields false.
        return feature.equals("probeTelemetries") && getProbeContext().isStateActive() && isShowing();
    }

    @Override
    public void refresh2()
    {
        // Only a pending controller update is processed and followed by an overview redraw;
        // otherwise nothing happens.
        if (((SessionFrame)getMainFrame()).getController().isUpdatePending()) {
            ((SessionFrame)getMainFrame()).getController().processUpdate();

            // refresh overview view
            overviewView.refresh(false);
        }
    }

    @Override
    public void setActive(boolean active)
    {
        // Feeds are initialized each time the view becomes active; deactivation does nothing.
        if (active) { // initialize feeds
            for (TelemetryView telemetryView : telemetryViews) {
                telemetryView.getFeed().initialize();
            }
        }
    }

    @Override
    public void setSessionData(DataSet sessionData)
    {
        // The session's feed list is emptied and refilled in telemetryViews order, the order
        // updateSessionData relies on.
        List<MeasurementRequest> feeds = fetchFeeds(sessionData);
        feeds.clear();
        for (TelemetryView telemetryView : telemetryViews) {
            feeds.add(telemetryView.getFeed());
        }
    }

    @Override
    public void updateSessionData(DataSet sessionData)
    {
        List<MeasurementRequest> feeds = fetchFeeds(sessionData);
        int feedCount = feeds.size();
        // An empty list is skipped. A non-empty one must hold one feed per view, so 3 feeds
        // against 4 views throws.
        if (feedCount > 0 && feedCount != telemetryViews.size()) {
            throw new IllegalStateException("Telemetry feed count (" + feedCount + ") and view count (" + telemetryViews.size() + ") do not match");
        }
        for (int i = 0; i < feedCount; i++) {
            TelemetryView view = telemetryViews.get(i);
            // Feeds are matched to views by position, then each chart reloads its data.
            view.getFeed().restoreFrom(feeds.get(i));
            ((TelemetryChartDelegate)view.getChartPanel()).refreshData();
        }
    }

    @Override
    public ExportableView getExportView()
    {
        return currentView;
    }

    @Override
    public boolean loadSettings(Properties settings)
    {
        // The stored value is one-based: 1 selects combo index 0, the Overview entry, and 2 the
        // first probe-defined entry.
        String groupIndexStr = settings.getProperty(TelemetryView.TELEMETRY_GROUP_KEY);
        if (groupIndexStr != null) {
            try {
                int groupIndex = Integer.parseInt(groupIndexStr) - 1;
                // A missing key keeps the selection and returns true. Out-of-range or non-numeric
                // values print a message and return false.
                if (!dropDown.selectIndex(groupIndex)) {
                    System.err.println("The telemetry group index \"" + groupIndexStr + "\" is not available for the selected probe.");
                    return false;
                }
            }
            catch (NumberFormatException e) {
                System.err.println("The telemetry group index \"" + groupIndexStr + "\" is not a valid numeric index");
                return false;
            }
        }

        return true;
    }

    @Override
    public void applyState(ProbeSettings.ProbeRecording recording, boolean forExport)
    {
    }

    private List<MeasurementRequest> fetchFeeds(DataSet sessionData)
    {
        Probe probe = getProbeContext().getProbeContext();
        return sessionData.getProbeData(probe.getName(), probe.getDefinition()).getFeeds();
    }

    public ProbeContainer getProbeContext()
    {
        return probeContext;
    }

    @Override
    protected PanelSettings createPanelSettings()
    {
        return null;
    }

    @Override
    protected void createViews()
    {
        super.createViews();
        // These must exist before the drop-down is built, because its constructor calls
        // addTelemetry and selectGroup here.
        telemetryViews = new ArrayList<TelemetryView>();
        viewsByName = new HashMap<String, ChartHost<SessionFrame, ?>>();
        viewTelemetry = new HashMap<ChartHost<SessionFrame, ?>, TelemetryGroup>();

        overviewView = new OverviewTelemetryView(this);
        registerView(overviewView, telemetryKey(OVERVIEW_PROBE));

        // Must follow the overview's registration, since the drop-down immediately shows the
        // Overview key.
        dropDown = new TelemetryGroupDropDown(this);
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        getContentPanel().add(createHeader(), "North");
        setBackground(Color.WHITE);
    }

    private JPanel createHeader()
    {
        // Two columns: the label, then the drop-down stretched by growx.
        JPanel pnlHelper = new JPanel(new MigLayout(SwingLafUtils.getTightInsets(SwingLafUtils.Edge.CENTER) + ", wrap", "[][grow]"));
        pnlHelper.setBackground(Color.WHITE);
        pnlHelper.add(new JLabel("Available probe telemetries:"));
        pnlHelper.add(dropDown, "growx");
        return pnlHelper;
    }

    public void addTelemetry(TelemetryGroup group, List<TelemetryGroup> telemetries, int telemetryIndex, boolean hideByDefault)
    {
        // Each view gets its own feed over the given telemetries; telemetryIndex is the offset of
        // the first of them among the probe's sample series, used by applyUpdate.
        TelemetryView telemetryView = new TelemetryView(this, group.getName(), new MeasurementRequest(telemetries, hideByDefault, ((SessionFrame)getMainFrame()).getController()), telemetryIndex);
        telemetryViews.add(telemetryView);
        viewTelemetry.put(telemetryView, group);
        registerView(telemetryView, telemetryKey(group));
    }

    private void registerView(ChartHost<SessionFrame, ?> view, String key)
    {
        viewsByName.put(key, view);
        addNestedView(new ViewDelegate<SessionFrame>(this, view) {
            @Override
            public void viewActivated()
            {
                super.viewActivated();
            }
        }, key);
    }

    public void selectFirstGroup()
    {
        dropDown.selectDefault();
    }

    public void onViewSelected(ChartHost<SessionFrame, ?> view)
    {
        TelemetryGroup telemetry = viewTelemetry.get(view);
        // Only views from addTelemetry are mapped, so the overview throws here.
        if (telemetry == null)
            throw new IllegalArgumentException("View " + view + " is not registered");
        dropDown.setSelectedTelemetry(telemetry);
    }

    public void selectGroup(TelemetryGroup telemetry)
    {
        showView(telemetryKey(telemetry));
    }

    private void showView(String key)
    {
        // The key must have been registered through registerView, since the looked-up view is used
        // right away.
        currentView = viewsByName.get(key);
        showNestedView(key);
        currentView.getChartPanel().activate();
        // Toolbar actions are refreshed only while this view is on screen.
        if (isShowing())
            probeContext.getHost().refreshActions();
    }

    private String telemetryKey(TelemetryGroup telemetry)
    {
        // Name and index joined by an underscore, e.g. "Heap" and 2 give "Heap_2". A later group
        // with the same name and index replaces the earlier one in viewsByName.
        return String.valueOf(telemetry.getName() + "_" + telemetry.getIndex());
    }

    @Override
    public void dispose()
    {
        // Also unregisters from the controller, the counterpart of the constructor's registration,
        // and disposes every telemetry view.
        super.dispose();
        ((SessionFrame)getMainFrame()).getController().removeListener(this);
        for (TelemetryView telemetryView : telemetryViews) {
            telemetryView.dispose();
        }
        cleanUp();
    }

    @Override
    public MenuBuilder getMenuBuilder()
    {
        // Null while no view has been shown.
        return currentView == null ? null : currentView.getMenuBuilder();
    }

    public void addGroupInfo(List<ActionDescriptor> actionDescriptors)
    {
        actionDescriptors.add(new ActionDescriptor("Telemetry group", dropDown.getSelectedTelemetry().getName()));
    }

    @Override
    public int getThreadCount()
    {
        return ((SessionFrame)getMainFrame()).getSessionThreadCount();
    }

    @Override
    public NoticeComponent getNoticeComponent()
    {
        return currentView.getNoticeComponent();
    }

    @Override
    public void filterChanged(FilterEvent event)
    {
        super.filterChanged(event);
        for (TelemetryView telemetryView : telemetryViews) {
            telemetryView.filterChanged(event);
        }
    }

    @Override
    protected String getViewId()
    {
        return "nestedView";
    }

    public void syncGroupIndex(int groupIndex, TelemetryView sourceView)
    {
        // The flag stays set until the finally block, so a call arriving during the loop returns
        // without looping again.
        if (!propagatingGroup) {
            propagatingGroup = true;
            try {
                for (TelemetryView telemetryView : telemetryViews) {
                    // The source chart already holds the index and is skipped.
                    if (telemetryView != sourceView) {
                        ((TelemetryChartDelegate)telemetryView.getChartPanel()).setGroupIndex(groupIndex);
                    }
                }
            }
            finally {
                propagatingGroup = false;
            }
        }
    }

    public void applyData(ProbeTelemetryData telemetryData)
    {
        // Every view receives the same data and picks its own probe's series; the overview is
        // redrawn once afterwards.
        for (TelemetryView telemetryView : telemetryViews) {
            telemetryView.applyUpdate(telemetryData);
        }
        overviewView.refresh(false);
    }
}
