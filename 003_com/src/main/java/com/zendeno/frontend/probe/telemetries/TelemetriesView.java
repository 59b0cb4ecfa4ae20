/*
 * Hosts a probe's telemetry charts as tabs: one overview chart plus one group view per
 * addTelemetryGroup call, each keyed by title and group key. performLateInit creates and registers
 * the overview, late-initializes every group added so far, then lets feedList set its initial
 * selection. feedList selections reach showGroup, which switches currentView and the visible tab.
 * Data arrives through update and dataChanged, and view state exchanges feeds through applyView
 * and updateSettings. A zoom change in one group is copied to the other groups.
 */
package com.zendeno.frontend.probe.telemetries;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.UiMetrics;
import com.welneria.framework.gui.actions.ActionMenu;
import com.welneria.framework.gui.settings.PageProvider;
import com.welneria.framework.lifecycle.LateInitializable;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.cli.ConsoleTool;
import com.zendeno.config.Setting;
import com.zendeno.core.comm.responses.TelemetryDataResponse;
import com.zendeno.core.state.ViewState;
import com.zendeno.core.state.telemetry.TelemetryFeed;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionDataStore;
import com.zendeno.frontend.heapwalker.SettingsPage;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.ui.view.component.ComponentBase;
import com.zendeno.frontend.ui.view.component.ComponentView;
import com.zendeno.frontend.ui.view.component.Controller;
import com.zendeno.frontend.ui.view.component.SelectionRegion;
import com.zendeno.frontend.ui.view.component.actions.ViewAction;
import com.zendeno.frontend.ui.view.container.ContainerHeader;
import com.zendeno.frontend.ui.view.container.NestedContainerView;
import com.zendeno.frontend.views.SelectionSupport;
import com.zendeno.frontend.views.common.charts.telemetry.TelemetryChart;
import com.zendeno.frontend.views.common.tabs.NestedTab;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeView;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.probeview.SessionProbeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetriesView extends NestedContainerView<FrontendSession> implements
        LateInitializable, ExportContext.ExportSupport, TelemetryViewHost, ProbeView, SelectionSupport
{
    /**
     * Descriptor of the overview chart; its key marks the overview tab and hides the
     * back-to-overview button.
     */
    public static final TelemetryDescriptor DEFAULT_SETTINGS = new TelemetryDescriptor(FrontendMessages.getMessage("overview.view.title"),
            false, "", false, false);

    private ProbeViewContainer gridContext;
    private BackToOverviewAction groupSelector;
    private List<TelemetryGroupView> views;
    private Controller<FrontendSession, ?> currentView;
    /**
     * Maps each tab key, built as title_groupKey, to its view, for the overview and for every
     * group.
     */
    private Map<String, Controller<FrontendSession, ?>> viewsByName;
    private TelemetryGroupList feedList;
    /**
     * Only group views are entered here, so selectView does not know the overview.
     */
    private Map<Controller<FrontendSession, ?>, TelemetryDescriptor> viewSettings;
    /**
     * Lets getFeed find a group's feed by its descriptor.
     */
    private Map<TelemetryDescriptor, TelemetryFeed> feedsBySettings;
    /**
     * Set at the end of performLateInit. Until then showView and refreshViews do nothing, and
     * dataChanged and update skip the overview.
     */
    private boolean lateInitDone;
    private OverviewTelemetryView telemetryView;
    /**
     * Guards setZoomLevel against re-entry while other panels are being zoomed.
     */
    private boolean zooming;

    public TelemetriesView(ProbeViewContainer g)
    {
        super(g.getDisplayOptions());
        this.gridContext = g;

        setTitle(FrontendMessages.getMessage("probe.telemetries.view.title"));
    }

    @Override
    public boolean isExporting()
    {
        return ExportContext.ExportSupport.super.isExporting();
    }

    public boolean isLateInitialized()
    {
        return lateInitDone;
    }

    public void prepareDisplay()
    {
        ensureLateInit();
        super.prepareDisplay();
    }

    protected void ensureLateInit()
    {
        lateInit();
    }

    /**
     * Runs once; a second call throws. lateInitDone is set before the first overview update and
     * the initial feed selection, so showView accepts that selection.
     */
    public void performLateInit()
    {
        if (lateInitDone)
        {
            throw new IllegalStateException();
        }

        telemetryView = new OverviewTelemetryView(this);

        registerView(telemetryView, getViewKey(DEFAULT_SETTINGS));

        for (TelemetryGroupView v : views)
        {
            v.performLateInit();
        }

        lateInitDone = true;

        telemetryView.updateData(false);
        telemetryView.prepareDisplay();

        feedList.initSelection();
    }

    public List<TelemetryGroupView> getViews()
    {
        return views;
    }

    protected ViewComponent getViewComponent()
    {
        return gridContext.getContext();
    }

    /**
     * Handles probeTelemetries only when the container state is set and this view is on screen.
     */
    public boolean canHandleCommand(String method)
    {
        return method.equals("probeTelemetries") && this.getContainer().isStateSet() && isShowing();
    }

    /**
     * Acts only after late init and only when the store has a pending update. Clearing the flag
     * first means repeated notifications queue no further overview updates until a new update is
     * pending.
     */
    public void dataChanged()
    {
        SessionDataStore store = getSession().getDataStore();
        if (lateInitDone && store.hasPendingUpdate())
        {
            getSession().getDataStore().clearPendingUpdate();

            SwingLafUtils.runLater(new Runnable()
            {
                public void run()
                {
                    telemetryView.updateData(false);
                }
            });
        }
    }

    /**
     * On activation every group reloads, and the overview time axis is reset when the overview is
     * displayed.
     */
    public void setActive(boolean active)
    {
        if (active)
        {
            for (TelemetryGroupView v : views)
            {
                v.reloadData();
            }

            if (isDisplayed() && telemetryView != null)
            {
                ((TelemetryChart) telemetryView.getComponent()).getTimeAxis().reset();
            }
        }
    }

    /**
     * Replaces the state's feed list with one feed per group, in group order; updateSettings
     * relies on that order.
     */
    public void applyView(ViewState state)
    {
        List<TelemetryFeed> feeds = getTelemetryFeeds(state);
        feeds.clear();
        for (TelemetryGroupView tv : views)
        {
            feeds.add(tv.getFeed());
        }
    }

    public void updateSettings(ViewState state)
    {
        List<TelemetryFeed> feeds = getTelemetryFeeds(state);

        int n = feeds.size();
        // An empty list is accepted and leaves the feeds unchanged; otherwise the counts must
        // match, so 3 feeds for 2 groups throws.
        if (n > 0 && n != views.size())
        {
            throw new IllegalStateException("Telemetry feed count (" + n + ") and view count (" + views.size() + ") do not match");
        }

        // Feeds are matched to groups by position.
        for (int i = 0; i < n; i++)
        {
            views.get(i).setFeed(feeds.get(i));
        }
    }

    /**
     * Forces late init; currentView stays null until the overview or a group has been shown.
     */
    public ExportContext getViewDescriptor()
    {
        ensureLateInit();

        return currentView;
    }

    public Controller<FrontendSession, ?> getCurrentView()
    {
        return currentView;
    }

    public boolean loadProperties(Properties properties)
    {
        // Takes a 1-based group number, so "2" selects index 1. A missing property counts as
        // success. A value that is out of range or not numeric prints a console failure and
        // returns false.
        String tgStr = properties.getProperty("telemetrygroup");

        if (tgStr != null)
        {
            try
            {
                int index = Integer.parseInt(tgStr) - 1;
                if (feedList.selectIndex(index))
                {
                    return true;
                }
                else
                {
                    ConsoleTool.showFailure(
                            ProbeMessages.getString("telemetry.group.index.0.not.available.console", new Object[]{tgStr}));
                    return false;
                }
            }
            catch (NumberFormatException e)
            {
                ConsoleTool.showFailure(
                        ProbeMessages.getString("telemetry.group.index.0.not.numeric.console", new Object[]{tgStr}));
                return false;
            }
        }

        return true;
    }

    public ProbeViewContainer getContainer()
    {
        return gridContext;
    }

    protected ContainerHeader createHeader()
    {
        return null;
    }

    protected void createActions()
    {
        super.createActions();

        // The back-to-overview button stays hidden until a non-overview group is shown.
        groupSelector = new BackToOverviewAction(this);
        groupSelector.setShown(false);
    }

    protected void initComponents()
    {
        super.initComponents();

        // Creates the empty registries that addTelemetryGroup and performLateInit fill.
        views = new ArrayList<TelemetryGroupView>();
        viewsByName = new HashMap<String, Controller<FrontendSession, ?>>();
        viewSettings = new HashMap<Controller<FrontendSession, ?>, TelemetryDescriptor>();
        feedsBySettings = new HashMap<TelemetryDescriptor, TelemetryFeed>();

        feedList = new TelemetryGroupList(this);
    }

    protected void layoutComponents()
    {
        super.layoutComponents();

        getContentPanel().add(createGroupPanel(), "North");

        setBackground(SwingLafUtils.getPanelBackground());
    }

    protected void registerListeners()
    {
        super.registerListeners();

        getSession().getDataStore().addListener(this);
    }

    private JPanel createGroupPanel()
    {
        // hidemode 3 makes the hidden back button take no space in the row.
        JPanel panel = new JPanel(new MigLayout(SwingLafUtils.alignmentConstraints(SwingLafUtils.Alignment.CENTER) + ",hidemode 3"));
        panel.setBackground(SwingLafUtils.getPanelBackground());
        panel.add(groupSelector.createButton(false));
        panel.add(new JLabel(ProbeMessages.getString("available.probe.telemetries.label")),
                "split, h " + UiMetrics.getRowSize().height);
        panel.add(feedList, "growx, pushx");

        return panel;
    }

    /**
     * Builds a feed on the session data store, wraps it in a group view, and records the view by
     * descriptor and tab key. Two groups with the same title and group key get the same key, so
     * the later one replaces the earlier one in viewsByName.
     */
    public void addTelemetryGroup(TelemetryGroupInfo info)
    {
        TelemetryFeed feed = new TelemetryFeed(info.getFeedKey(), info.getColumns(), info.getUnits(),
                getSession().getDataStore());

        TelemetryDescriptor settings = info.getDescriptor();

        TelemetryGroupView tv = new TelemetryGroupView(this, getViewOptions(), settings.getTitle(), feed,
                info.getChartOptions());

        views.add(tv);
        viewSettings.put(tv, settings);
        feedsBySettings.put(settings, feed);

        registerView(tv, getViewKey(settings));
    }

    public TelemetryFeed getFeed(TelemetryDescriptor settings)
    {
        ensureLateInit();

        return feedsBySettings.get(settings);
    }

    /**
     * Records the view under key and adds a tab that installs no extra actions.
     */
    private void registerView(Controller<FrontendSession, ?> view, String key)
    {
        viewsByName.put(key, view);
        addTab(new NestedTab<FrontendSession>(this, view)
        {
            public void installActions()
            {
            }
        }, key);
    }

    public void updateGroupList()
    {
        feedList.updateGroups();
    }

    public void selectView(Controller<FrontendSession, ?> view)
    {
        // Selection goes through feedList, which keeps the list and the tab in step. Views not
        // added by addTelemetryGroup, including the overview, throw.
        TelemetryDescriptor settings = viewSettings.get(view);
        if (settings == null)
        {
            throw new IllegalArgumentException("View " + view + " is not registered");
        }

        feedList.selectGroup(settings);
    }

    public void showGroup(TelemetryDescriptor settings)
    {
        showView(getViewKey(settings));
    }

    private void showView(String key)
    {
        // Selection changes before late init are ignored.
        if (!lateInitDone)
        {
            return;
        }

        currentView = viewsByName.get(key);
        showTab(key);
        ((ComponentView) currentView.getComponent()).onShown();

        // Revalidates the container view only while this view is visible.
        if (isShowing())
        {
            getContainer().getContext().revalidateView();
        }

        groupSelector.setShown(!key.equals(getViewKey(DEFAULT_SETTINGS)));
    }

    private String getViewKey(TelemetryDescriptor settings)
    {
        // Example: title "CPU" and group key "cpu" give the key "CPU_cpu".
        return settings.getTitle() + "_" + settings.getGroupKey();
    }

    public void dispose()
    {
        super.dispose();

        // Stops data store notifications before disposing the overview and every group view.
        destroyBeforeLateInit();
        telemetryView.dispose();
        for (TelemetryGroupView tv : views)
        {
            tv.dispose();
        }
        cleanup();
    }

    public void destroyBeforeLateInit()
    {
        getSession().getDataStore().removeListener(this);
    }

    public ActionMenu getViewMenu()
    {
        if (currentView == null)
        {
            return null;
        }

        return currentView.getViewMenu();
    }

    public void addExportParameters(List<ColumnSpec> exportParams)
    {
        // Adds the selected group's title as the telemetryGroup export parameter.
        exportParams.add(new ColumnSpec(FrontendMessages.getMessage("telemetry.group.parameter.label"), "telemetryGroup",
                feedList.getSelectedDescriptor().getTitle()));
    }

    public int getSessionIndex()
    {
        return getSession().getIndex();
    }

    public PageProvider<? extends SettingsPage<FrontendSession>> getSettingsPageProvider()
    {
        // Settings come from the current view, so a view must have been shown first.
        return currentView.getSettingsPageProvider();
    }

    public SettingsPage<FrontendSession> getSettingsPage()
    {
        return currentView.getSettingsPage();
    }

    public void applySetting(Setting setting)
    {
        super.applySetting(setting);

        for (TelemetryGroupView tv : views)
        {
            tv.applySetting(setting);
        }
    }

    protected String getStyleKey()
    {
        return "nestedView";
    }

    /**
     * Copies a group's zoom level to every other group panel. The flag stops panels that report
     * their new zoom back from recursing, and the finally block clears it even if a panel throws.
     */
    public void setZoomLevel(int level, TelemetryGroupView source)
    {
        if (zooming)
        {
            return;
        }

        zooming = true;
        try
        {
            for (TelemetryGroupView tv : views)
            {
                if (tv != source)
                {
                    ((TelemetryGroupPanel) tv.getComponent()).setZoom(level);
                }
            }
        }
        finally
        {
            zooming = false;
        }
    }

    public void addToViewMenu(ActionMenu menu)
    {
        menu.add(groupSelector, ActionMenu.PRIORITY_NORMAL + 50);
    }

    public void update(TelemetryDataResponse result)
    {
        // Every group receives the response; the overview is redrawn only after late init.
        for (TelemetryGroupView tv : views)
        {
            tv.update(result);
        }

        if (lateInitDone)
        {
            telemetryView.updateData(false);
        }
    }

    public SessionProbeConfig getProbeConfig()
    {
        return getContainer().getProbeConfig();
    }

    public OverviewTelemetryView getTelemetryView()
    {
        return telemetryView;
    }

    public void selectRange(int startIncl, int endExcl, ComponentBase<?> view)
    {
        // The selected range is shared with the overview chart and the probe config through
        // TelemetrySelections.
        TelemetrySelections.selectRange(startIncl, endExcl, view, telemetryView, getProbeConfig());
    }

    public void resetSelection(boolean fullView)
    {
        TelemetrySelections.resetSelection(getProbeConfig(), fullView);
    }

    public List<SelectionRegion> getSelectionRegions()
    {
        return ((TelemetryChart) telemetryView.getComponent()).getSelectionRegions();
    }

    public ViewAction getClearSelectionsAction()
    {
        return telemetryView.getClearSelectionsAction();
    }

    /**
     * Selects the first telemetry group.
     */
    public void resetGroup()
    {
        feedList.selectIndex(0);
    }

    /**
     * Reloads the data of all telemetry group views.
     */
    public void refreshViews()
    {
        // Before late init nothing is reloaded.
        if (lateInitDone)
        {
            for (TelemetryGroupView tv : views)
            {
                tv.reloadData();
            }
        }
    }
}
