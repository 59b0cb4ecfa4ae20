/*
 * Hosts the telemetry views of a probe as cards behind a drop-down selector, plus an OverviewPanel
 * that charts all of them together. Views are added with addView after buildComponents has created
 * the collections. The overview and the per-view initialisation run lazily in initViews the first
 * time updateState, getActivePanelForTab or getTelemetry is called. Cards are keyed by probe name
 * and id; setCurrentView hands a descriptor to the drop-down, and showView switches to the
 * matching card. As TelemetryViewHost it turns chart selections into probe event filters and keeps
 * zoom levels in step across views.
 */
package com.zendeno.frontend.probe.telemetry;

import com.welneria.framework.gui.SettingsHolder;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.listener.LateInitializable;
import com.zendeno.agent.probe.structures.ProbeInfo2;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.d.telemetry.ProbeTelemetry;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.Interval;
import com.zendeno.frontend.chart.IntervalSelectionChart;
import com.zendeno.frontend.chart.PopupChartPanel;
import com.zendeno.frontend.ui.display.chart.action.ClearSelectionsAction;
import com.zendeno.frontend.statistics.ui.AbstractStatisticsView;
import com.zendeno.frontend.statistics.ui.ToolbarPanel;
import com.zendeno.frontend.sections.FeatureKeys;
import com.zendeno.frontend.view.base.nested.NestedViewPanel;
import com.zendeno.frontend.telemetry.view.TimelineView;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProfileObserver;
import com.zendeno.settings.SettingsChangeEvent;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryGroupView extends AbstractStatisticsView<FrontendContext> implements LateInitializable, BasePanel.Listener,
        ProfileObserver, TelemetryViewHost, FeatureKeys
{
    /**
     * Descriptor under which the overview card is registered. switchToView compares against its
     * key to hide the return-to-overview button while the overview is shown.
     */
    public static final ProbeInfo2 DEFAULT_VIEW_DESCRIPTOR =
            new ProbeInfo2(FrontendMessages.getMessage("overview.view.title"), false, "", false, false);

    private GcTabContainer frontend;
    private TelemetryDropDown groupSelector;
    private OverviewPanel overviewPanel;
    private List<TelemetryView> views;
    private Map<String, PopupChartPanel<FrontendContext, ?>> viewsByName;
    private Map<PopupChartPanel<FrontendContext, ?>, ProbeInfo2> namesByView;
    private Map<ProbeInfo2, ProbeTelemetry> statsByDescriptor;
    private PopupChartPanel<FrontendContext, ?> currentView;
    private ReturnToOverviewAction viewMenuAction;
    /**
     * Set while setZoomLevel passes a zoom level to the other views, so calls that arrive during
     * that pass return without doing anything.
     */
    private boolean zooming;

    /**
     * Becomes true at the end of initViews; card switching, event flushing and overview refreshes
     * check it.
     */
    private boolean initialized2;

    public TelemetryGroupView(GcTabContainer frontend)
    {
        super(frontend.getContext());
        this.frontend = frontend;

        setTitle(FrontendMessages.getMessage("probe.telemetries.view.title"));
        ((FrontendContext) getContext()).getEventBus().addListener(this);
    }

    @Override
    public boolean isReady()
    {
        return initialized2;
    }

    @Override
    public void lateInit(Runnable runnable)
    {
        LateInitializable.super.lateInit(runnable);
    }

    @Override
    public void updateState()
    {
        ensureInitialized();

        super.updateState();
    }

    protected void ensureInitialized()
    {
        // Initialisation is handed to lateInit rather than run here, and the flag is only set once
        // initViews completes.
        if (!initialized2)
            lateInit(this::initViews);
    }

    protected void initViews()
    {
        // initViews runs at most once; a second call throws, so callers go through
        // ensureInitialized.
        if (initialized2)
            throw new IllegalStateException();
        overviewPanel = new OverviewPanel(this);
        registerView(overviewPanel, viewKey(DEFAULT_VIEW_DESCRIPTOR));

        // Only views added before this point get applyInit here.
        for (TelemetryView view : views)
        {
            view.applyInit();
        }

        // Set before the notification below, because any switchToView reached from it would
        // otherwise return without switching.
        initialized2 = true;

        overviewPanel.refresh(false);
        groupSelector.notifySelection();
    }

    public List<TelemetryView> getViews()
    {
        return views;
    }

    @Override
    protected ViewPanel getActivePanel()
    {
        return frontend.getViewPanel();
    }

    @Override
    public boolean isTabActive(String tabId)
    {
        return tabId.equals("probeTelemetries") && getFrontend().isOpen() && isShowing();
    }

    @Override
    public void onEventsFlushed()
    {
        EventBus eventBus = ((FrontendContext) getContext()).getEventBus();
        // Flushes only when initialised and events are pending. The overview is then refreshed
        // later through SwingUtils.runLater, not within this call.
        if (initialized2 && eventBus.hasPendingEvents())
        {
            ((FrontendContext) getContext()).getEventBus().flush();
            SwingUtils.runLater(() -> {
                overviewPanel.refresh(false);
            });
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        if (visible)
        {
            for (TelemetryView view : views)
            {
                view.getFeed().hide();
            }
        }
    }

    @Override
    public void storeFeeds(GcSnapshot profile)
    {
        // The profile's feed list is replaced by one feed per view, in view order. restoreFeeds
        // relies on this order to pair feeds with views by index.
        List feeds = getTelemetryFeeds(profile);
        feeds.clear();
        for (TelemetryView view : views)
            feeds.add(view.getFeed());
    }

    @Override
    public void restoreFeeds(GcSnapshot profile)
    {
        List feeds = getTelemetryFeeds(profile);
        int feedCount = feeds.size();
        // An empty list restores nothing. Otherwise the counts must match: 3 stored feeds against
        // 4 views throw, while 4 against 4 set view i to feed i.
        if (feedCount > 0 && feedCount != views.size())
            throw new IllegalStateException("Telemetry feed count (" + feedCount + ") and view count (" + views.size() +
                    ") do not match");
        for (int i = 0; i < feedCount; i++)
        {
            TelemetryView view = views.get(i);
            view.setFeedSelection((ProbeTelemetry) feeds.get(i));
        }
    }

    @Override
    public BasePanel getActivePanelForTab()
    {
        ensureInitialized();
        // May be null until a card has been switched to.
        return currentView;
    }

    public PopupChartPanel<FrontendContext, ?> getCurrentView()
    {
        return currentView;
    }

    @Override
    public boolean applyProperties(Properties properties)
    {
        String groupIndex = properties.getProperty("telemetrygroup");
        if (groupIndex != null)
        {
            try
            {
                // The property is 1-based, so "telemetrygroup=2" selects index 1. An unavailable
                // index or a non-numeric value prints an error and returns false, while an absent
                // property returns true.
                int index = Integer.parseInt(groupIndex) - 1;
                if (groupSelector.selectIndex(index))
                    return true;
                CommandLine.printError(ProbeMessages.getString("telemetry.group.index.0.not.available.console", new Object[]{groupIndex}));
            }
            catch (NumberFormatException e)
            {
                CommandLine.printError(ProbeMessages.getString("telemetry.group.index.0.not.numeric.console", new Object[]{groupIndex}));
            }
            return false;
        }
        return true;
    }

    @Override
    public GcTabContainer getFrontend()
    {
        return frontend;
    }

    @Override
    protected ToolbarPanel createToolbar()
    {
        return null;
    }

    @Override
    protected void preBuild()
    {
        super.preBuild();

        // The return-to-overview action starts hidden; switchToView shows its button whenever a
        // card other than the overview is current.
        viewMenuAction = new ReturnToOverviewAction(this);
        viewMenuAction.setButtonVisible(false);
    }

    @Override
    protected void buildComponents()
    {
        super.buildComponents();

        // The collections are created here, so addView and registerView can only be used after
        // buildComponents.
        views = new ArrayList<TelemetryView>();
        viewsByName = new HashMap<String, PopupChartPanel<FrontendContext, ?>>();
        namesByView = new HashMap<PopupChartPanel<FrontendContext, ?>, ProbeInfo2>();
        statsByDescriptor = new HashMap<ProbeInfo2, ProbeTelemetry>();

        groupSelector = new TelemetryDropDown(this);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        getContentPanel().add(createToolbarPanel(), BorderLayout.NORTH);

        setBackground(SwingUtils.getControlBackgroundColor());
    }

    private JPanel createToolbarPanel()
    {
        JPanel panel = new JPanel(new MigLayout(SwingUtils.largeInsetsSpec(Edge.CENTER) + ",hidemode 3"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());
        panel.add(viewMenuAction.createButton(false));
        panel.add(new JLabel(ProbeMessages.getString("available.probe.telemetries.label")), "split, h " + ThemeColors.ROW_SIZE.height);
        panel.add(groupSelector, "growx, pushx");
        return panel;
    }

    public void addView(TelemetryInfo info)
    {
        ProbeTelemetry telemetry =
                new ProbeTelemetry(info.getDisplayName(), info.getDescription(), info.getScale(), ((FrontendContext) getContext()).getEventBus());
        ProbeInfo2 probeInfo = info.getProbeInfo();
        // Each added view gets a ProbeTelemetry that shares the context's event bus. It is
        // registered in both directions: view to descriptor for setCurrentView, and descriptor to
        // telemetry for getTelemetry.
        TelemetryView view = new TelemetryView(this, getParentView(), probeInfo.getName(), telemetry, info.getIcon());
        views.add(view);
        namesByView.put(view, probeInfo);
        statsByDescriptor.put(probeInfo, telemetry);
        registerView(view, viewKey(probeInfo));
    }

    public ProbeTelemetry getTelemetry(ProbeInfo2 probeInfo)
    {
        ensureInitialized();
        return statsByDescriptor.get(probeInfo);
    }

    private void registerView(PopupChartPanel<FrontendContext, ?> view, String name)
    {
        // The same key maps to the view for switchToView and names the card added for it.
        viewsByName.put(name, view);
        addPanel(new NestedViewPanel<FrontendContext>(this, view)
        {
            @Override
            public void refreshContent()
            {
                super.refreshContent();
            }
        }, name);
    }

    public void selectNextGroup()
    {
        groupSelector.selectNext();
    }

    public void setCurrentView(PopupChartPanel<FrontendContext, ?> view)
    {
        ProbeInfo2 descriptor = namesByView.get(view);
        // Only views added through addView have a descriptor. The overview panel is registered by
        // key only and is not in this map, so passing it throws.
        if (descriptor == null)
            throw new IllegalArgumentException("View " + view + " is not registered");
        groupSelector.selectTelemetry(descriptor);
    }

    public void showView(ProbeInfo2 descriptor)
    {
        String key = viewKey(descriptor);
        switchToView(key);
    }

    private void switchToView(String key)
    {
        if (!initialized2)
            return;

        // The key must have been registered. The chart of the new view is set to its fit mode as
        // it is shown.
        currentView = viewsByName.get(key);
        showCard(key);

        ((AbstractTimeRuler) currentView.getCurrentChart()).applyFitMode();

        if (isShowing())
        {
            getFrontend().getViewPanel().getCurrentChart();
        }

        viewMenuAction.setButtonVisible(!key.equals(viewKey(DEFAULT_VIEW_DESCRIPTOR)));
    }

    private String viewKey(ProbeInfo2 descriptor)
    {
        // A name of "Files" and an id of 2 give the key "Files_2".
        return descriptor.getName() + "_" + descriptor.getId();
    }

    @Override
    public void onDeactivate()
    {
        super.onDeactivate();

        // This view leaves the event bus first, then the overview and every view are deactivated
        // before the cards are dropped. overviewPanel must exist, so initViews must have run.
        destroyBeforeLateInit();

        overviewPanel.onDeactivate();
        for (TelemetryView view : views)
        {
            view.onDeactivate();
        }

        removeCards();
    }

    @Override
    public void destroyBeforeLateInit()
    {
        ((FrontendContext) getContext()).getEventBus().removeListener(this);
    }

    @Override
    public MenuBuilder getMenu()
    {
        if (currentView == null)
            return null;
        else
            return currentView.getMenu();
    }

    @Override
    public void addExportParameters(List<ItemDescriptor> parameters)
    {
        ItemDescriptor item = new ItemDescriptor(FrontendMessages.getMessage("telemetry.group.parameter.label"), "telemetryGroup",
                groupSelector.getSelectedTelemetry().getName());
        parameters.add(item);
    }

    @Override
    public int getSessionIndex()
    {
        return ((FrontendContext) getContext()).getSessionIndex();
    }

    @Override
    public SettingsHolder<? extends ViewSettingsDialog<FrontendContext>> getSettingsHolder()
    {
        // The settings holder and dialog come from the current view, which must be set.
        return currentView.getSettingsHolder();
    }

    @Override
    public ViewSettingsDialog<FrontendContext> getSettingsDialog()
    {
        return currentView.getSettingsDialog();
    }

    @Override
    public void onChanged(SettingsChangeEvent event)
    {
        super.onChanged(event);

        for (TelemetryView view : views)
        {
            view.onChanged(event);
        }
    }

    @Override
    protected String getCardName()
    {
        return "nestedView";
    }

    @Override
    public void setZoomLevel(int zoomLevel, TelemetryView source)
    {
        // Propagates the level to every view except the one that started it. The finally block
        // clears the flag even if a view throws, so later zoom changes are not blocked.
        if (!zooming)
        {
            zooming = true;
            try
            {
                for (TelemetryView view : views)
                {
                    if (view != source)
                    {
                        TelemetryFeedView feedView = (TelemetryFeedView) view.getCurrentChart();
                        feedView.setZoomLevel(zoomLevel);
                    }
                }
            }
            finally
            {
                zooming = false;
            }
        }
    }

    @Override
    public void addToViewMenu(MenuBuilder view)
    {
        view.addAction(viewMenuAction, MenuBuilder.PRIORITY_HIGH);
    }

    public void applyTelemetryResponse(ProbeTelemetryData data)
    {
        // Every view gets the data even before initialisation, but the overview is refreshed only
        // afterwards because it is created in initViews.
        for (TelemetryView view : views)
        {
            view.applyTelemetryResponse(data);
        }

        if (initialized2)
            overviewPanel.refresh(false);
    }

    @Override
    public ProbeModel getProbeModel()
    {
        return getFrontend().getProbeModel();
    }

    public OverviewPanel getOverviewPanel()
    {
        return overviewPanel;
    }

    @Override
    public void addSelection(int startOffset, int endOffset, IntervalSelectionChart<?> feed)
    {
        // The overview panel is passed as the timeline to refresh when the probe view does not
        // apply the filter.
        SelectionRangeHelper.selectRange(startOffset, endOffset, feed, overviewPanel, getProbeModel());
    }

    @Override
    public void setRangeVisible(boolean visible)
    {
        SelectionRangeHelper.clearSelection(getProbeModel(), visible);
    }

    @Override
    public List<Interval> getSelectionRegions()
    {
        // Selections are those of the overview's timeline, which TelemetryFeedView uses in place
        // of its own intervals.
        return ((TimelineView) overviewPanel.getCurrentChart()).getIntervals();
    }

    @Override
    public ClearSelectionsAction getClearSelectionsAction()
    {
        return overviewPanel.getClearAction();
    }

    public void selectFirstGroup()
    {
        // Index 0 is the first group; applyProperties uses the same indexing after subtracting
        // one.
        groupSelector.selectIndex(0);
    }
}
