/*
 * Runs the telemetries section of the navigation tree. It holds two kinds of charts: built-in
 * charts kept by telemetry type in telemetryByType, and panels built from the session's telemetry
 * groups, kept by group signature in panelsByName. Event bus data is handed to a later Swing pass,
 * where it refreshes the section, forwards probe telemetry to detail views, or rebuilds the
 * configured panels. reload drops the configured panels from the tree, rebuilds them from the
 * session groups, reusing existing panels where signatures match, and puts them back. rebuildTree
 * then reorders the tree children using collectPanels. onProfileData and onProfileDataUpdate copy
 * series between the charts and a GcSnapshot; after an update the dirty flag makes the next
 * refreshAll reload once.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.Node2;
import com.welneria.framework.gui.nodes.TreeBase;
import com.welneria.framework.gui.nodes.TreeNodeInfo;
import com.welneria.framework.listener.Lazy;
import com.welneria.framework.listener.XmlSettings;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.config.telemetry.ProbeTelemetry;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProbeConfigData;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.MemoryMetric;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.d.telemetry.AggregateTelemetrySeries;
import com.zendeno.core.d.telemetry.CustomTelemetrySeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.profile.telemetry.ProbeTelemetrySeries;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.d.display.StatusWatcher;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.chart2.TelemetryChart;
import com.zendeno.frontend.bookmarks.view.BookmarkView;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probes2.ProbePanel;
import com.zendeno.frontend.view.probes.actions.TelemetryAction;
import com.zendeno.frontend.probe.telemetry.TelemetryDropDown;
import com.zendeno.frontend.probe.telemetry.TelemetryGroupView;
import com.zendeno.frontend.probe.telemetry.TelemetryInfo;
import com.zendeno.frontend.sections.probes.telemetry.TelemetryView;
import com.zendeno.frontend.sections.telemetry.BuiltInTelemetryView;
import com.zendeno.frontend.probeview.OverviewView;
import com.zendeno.frontend.probeview.ProbeContextAdapter;
import com.zendeno.frontend.probeview.ProbeTelemetryPanel;
import com.zendeno.frontend.probeview.ProbeWindow;
import com.zendeno.frontend.sections.telemetry.SimpleTelemetryView;
import com.zendeno.frontend.resourcecharts.GcStatisticsChart;
import com.zendeno.frontend.resourcecharts.HeapStatisticsChart;
import com.zendeno.frontend.telemetry.view2.CustomTelemetriesView;
import com.zendeno.frontend.telemetry.view2.CustomTelemetryEntry;
import com.zendeno.frontend.telemetry.view2.TelemetryContext;
import com.zendeno.frontend.sections.telemetry.view2.TelemetryProvider;
import com.zendeno.frontend.telemetry.actions.AddTelemetryMenu;
import com.zendeno.frontend.telemetry.actions.ConfigureTelemetriesAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class ViewHost extends AbstractSection
implements DataListener {
    public static final String title = FrontendMessages.getMessage("telemetries.section.title");
    /**
     * Returned by getTitle, while the localized title text is passed to setTitle in the
     * constructor.
     */
    private static final String telemetriesId = "zendeno.telemetries";
    private static final Icon smallIcon = DialogUtil.loadIcon("telemetry_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("telemetry_32.png");
    /**
     * Built-in charts in the order buildComponents adds them. layoutComponents records that order
     * as the default typeOrder.
     */
    private Map<TelemetryType, DataFeedChart<FrontendContext, ?>> telemetryByType = new LinkedHashMap(TelemetryType.values().length);
    /**
     * Holds only panels that were added with a watcher. collectPanels hides a panel whose watcher
     * reports it unavailable, and refreshAll refreshes every watcher here.
     */
    private Map<DataFeedChart<FrontendContext, ?>, StatusWatcher<FrontendContext>> refreshersByPanel = new HashMap();
    /**
     * Configured panels keyed by group signature. One signature can hold several panels, and the
     * linked multimap keeps insertion order. Between clearPanels and restorePanels it also serves
     * as the pool that panels are reused from.
     */
    private Multimap<String, DataFeedChart<FrontendContext, ?>> panelsByName = LinkedHashMultimap.create();
    private OverviewView headerPanel;
    private CustomTelemetriesView overviewPanel;
    private BookmarkView sessionPanel;
    private ConfigureTelemetriesAction primaryPanel;
    private AddTelemetryMenu secondaryPanel;
    /**
     * Set at the end of onProfileDataUpdate and cleared by refreshAll, which then calls refresh
     * once.
     */
    private boolean dirty;
    /**
     * Null until layoutComponents runs. sortPanels falls back to it when the session has no
     * configured type order.
     */
    private List<TelemetryType> typeOrder;

    public ViewHost(FrontendContext ic, ViewMode viewMode) {
        super(ic, DEFAULT_POLICY, viewMode);
        this.setTitle(title);
        EventBus eventBus = this.getContext().getEventBus();
        eventBus.subscribe(TelemetryData.class, this);
        eventBus.subscribe(ProbeTelemetryData.class, this);
        // ProbeConfigData is subscribed with an extra argument of 10, unlike the other two data
        // classes.
        eventBus.subscribe(ProbeConfigData.class, this, 10);
    }

    public ConfigureTelemetriesAction getPrimaryPanel() {
        return this.primaryPanel;
    }

    public AddTelemetryMenu getSecondaryPanel() {
        return this.secondaryPanel;
    }

    @Override
    public Icon getIcon(boolean large) {
        return large ? largeIcon : smallIcon;
    }

    @Override
    public String getTitle() {
        return telemetriesId;
    }

    public List<TelemetryType> getTypeOrder() {
        return this.typeOrder;
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        ProfilingData data = event.getData();
        if (data instanceof TelemetryData) {
            SwingUtils.runLater(this::refreshAll);
        } else if (data instanceof ProbeTelemetryData) {
            SwingUtils.runLater(() -> this.forwardSessionEvent((ProbeTelemetryData)data));
        } else if (data instanceof ProbeConfigData) {
            SwingUtils.runLater(this::refresh);
        }
    }

    /**
     * Gives the probe data to every configured TelemetryView. The header is asked to refresh once,
     * and only when at least one view received the data.
     */
    private void forwardSessionEvent(ProbeTelemetryData data) {
        boolean refresh = false;
        for (DataFeedChart<FrontendContext, ?> chart : this.panelsByName.values()) {
            if (!(chart instanceof TelemetryView)) continue;
            TelemetryView view = (TelemetryView)chart;
            view.applyTelemetryResponse(data);
            refresh = true;
        }
        if (refresh) {
            this.headerPanel.refreshLater();
        }
    }

    @Override
    public void onProfileData(GcSnapshot dataSet) {
        MetricSeries[] feeds = dataSet.getFeeds();
        for (DataFeedChart<FrontendContext, ?> panel : this.telemetryByType.values()) {
            MetricSeries series = panel.getCurrentSession();
            feeds[series.getType().ordinal()] = series;
        }
        ArrayList<CustomTelemetrySeries> samples = new ArrayList<CustomTelemetrySeries>();
        for (DataFeedChart<FrontendContext, ?> chart : this.panelsByName.values()) {
            MetricSeries feed = chart.getTelemetry();
            if (!(feed instanceof CustomTelemetrySeries)) continue;
            CustomTelemetrySeries series = (CustomTelemetrySeries)feed;
            samples.add(series);
        }
        dataSet.setSamples(samples);
    }

    @Override
    public void onProfileDataUpdate(GcSnapshot snapshot, ProfilerLoader loader) {
        MetricSeries series;
        DataFeedChart<FrontendContext, ?> chart;
        MetricSeries feed;
        MetricSeries[] feeds = snapshot.getFeeds();
        for (int index = 0; index < feeds.length; ++index) {
            feed = feeds[index];
            chart = this.telemetryByType.get((Object)TelemetryType.values()[index]);
            if (chart == null) continue;
            series = chart.getCurrentSession();
            if (snapshot.isLoaded()) {
                series.refresh();
                continue;
            }
            series.copyFrom(feed);
            chart.onReset();
        }
        // This must come before the custom samples are restored, because findTelemetryByName
        // searches panelsByName, and refresh rebuilds that map from the session groups.
        this.refresh();
        if (!snapshot.isLoaded()) {
            List<CustomTelemetrySeries> samples = snapshot.getSamples();
            if (samples != null) {
                for (CustomTelemetrySeries sample : samples) {
                    chart = this.findTelemetryByName(sample.getName());
                    if (chart == null) continue;
                    series = chart.getCurrentSession();
                    series.copyFrom(sample);
                    chart.onReset();
                }
            }
            for (DataFeedChart<FrontendContext, ?> candidate : this.panelsByName.values()) {
                if (!(candidate instanceof ProbeTelemetryPanel)) continue;
                ProbeTelemetryPanel panel = (ProbeTelemetryPanel)candidate;
                ProbeTelemetry telemetry = panel.getTelemetry2();
                // The list returned by collectTelemetries is indexed by the configured telemetry
                // index. A telemetry index of 2 picks the third recorded series.
                List telemetries = panel.collectTelemetries(snapshot);
                if (telemetries.isEmpty()) continue;
                ProbeTelemetrySeries recorded = (ProbeTelemetrySeries)telemetries.get(telemetry.getTelemetryIndex());
                panel.applyTelemetry(recorded);
            }
        }
        this.dirty = true;
    }

    /**
     * Returns built-in and configured panels in display order. When forTreeSorting is true, gated
     * panels are kept even while unavailable, so their tree positions stay fixed. A panel that is
     * neither a BuiltInTelemetryView nor a TelemetryProvider is not part of the returned set.
     */
    public Set<DataFeedChart<FrontendContext, ?>> collectPanels(boolean forTreeSorting) {
        int insertIndex;
        Object chart;
        if (this.getContext().getEventBus().isActive()) {
            this.refreshAll();
        }
        ArrayList<DataFeedChart<FrontendContext, ?>> result = new ArrayList<DataFeedChart<FrontendContext, ?>>();
        for (DataFeedChart<FrontendContext, ?> key : this.telemetryByType.values()) {
            StatusWatcher<FrontendContext> watcher = this.refreshersByPanel.get(key);
            if (!forTreeSorting && watcher != null && !watcher.isAvailable()) continue;
            result.add(key);
        }
        result.addAll(this.panelsByName.values());
        List<DataFeedChart<FrontendContext, ?>> probeTelemetries = this.sortPanels(result);
        List<DataFeedChart<FrontendContext, ?>> groupedTelemetries = this.sortGroupedPanels(result);
        // custom telemetries are placed in front of the built-in telemetry they are configured to precede
        Iterator iterator = groupedTelemetries.iterator();
        // Providers are inserted in their sorted group order. Two providers with the same
        // beforeType both get the built-in's current index: the first is inserted at index i,
        // which pushes the built-in to i+1, so the second lands at i+1, after the first and still
        // before the built-in.
        while (iterator.hasNext()) {
            TelemetryProvider provider;
            chart = (DataFeedChart)iterator.next();
            provider = (TelemetryProvider)chart;
            insertIndex = this.findInsertIndex(provider, probeTelemetries);
            probeTelemetries.add(insertIndex, (DataFeedChart<FrontendContext, ?>)chart);
        }
        // The LinkedHashSet keeps the list order and drops any repeated panel, keeping its first
        // position.
        return new LinkedHashSet<DataFeedChart<FrontendContext, ?>>(probeTelemetries);
    }

    /**
     * Keeps only built-in panels that are not providers, and orders them by the position of their
     * type in the type order. indexOf returns -1 for a type that is not listed, so such panels
     * sort ahead of all listed ones. List.sort is stable, so equal positions keep the input order.
     * For example, with an order of [A, B, C], panels of types C and A come out as A, C.
     */
    private List<DataFeedChart<FrontendContext, ?>> sortPanels(List<DataFeedChart<FrontendContext, ?>> panels) {
        List typeOrder;
        ArrayList<DataFeedChart<FrontendContext, ?>> probePanels = new ArrayList<DataFeedChart<FrontendContext, ?>>();
        for (DataFeedChart<FrontendContext, ?> panel : panels) {
            if (!(panel instanceof BuiltInTelemetryView) || panel instanceof TelemetryProvider) continue;
            probePanels.add(panel);
        }
        // the configured type order wins over the default order of the built-in telemetries
        String order = ((FrontendContext)this.getContext()).getSessionConf().getTelemetryConfig().getTypeOrderString();
        if (order.isEmpty()) {
            typeOrder = this.typeOrder;
        } else {
            // The configured order is a comma-separated string of keys. Each key is resolved with
            // HEAP_STATISTICS passed as the fallback argument.
            typeOrder = Arrays.stream(order.split(",")).map(key -> XmlSettings.findEnumByKey(key, TelemetryType.HEAP_STATISTICS)).collect(Collectors.toList());
        }
        HashMap<DataFeedChart<FrontendContext, ?>, Integer> indexMap = new HashMap<>();
        for (DataFeedChart<FrontendContext, ?> panel : panels) {
            indexMap.put(panel, typeOrder.indexOf((Object)panel.getTelemetry().getType()));
        }
        probePanels.sort(Comparator.comparing(indexMap::get));
        return probePanels;
    }

    /**
     * Orders provider panels by the position of their entry's signature among the configured
     * groups. Signatures that are not found get -1 and come first, and ties keep their input
     * order.
     */
    private List<DataFeedChart<FrontendContext, ?>> sortGroupedPanels(List<DataFeedChart<FrontendContext, ?>> panels) {
        ArrayList<DataFeedChart<FrontendContext, ?>> groupedPanels = new ArrayList<DataFeedChart<FrontendContext, ?>>();
        for (DataFeedChart<FrontendContext, ?> panel : panels) {
            if (!(panel instanceof TelemetryProvider)) continue;
            groupedPanels.add(panel);
        }
        ArrayList<String> signatures = new ArrayList<String>();
        List<TelemetryGroup> telemetryGroups = this.getContext().getSessionConf().getTelemetryConfig().getGroups();
        for (TelemetryGroup group : telemetryGroups) {
            signatures.add(group.getSignature());
        }
        HashMap<DataFeedChart<FrontendContext, ?>, Integer> indexMap = new HashMap<>();
        for (DataFeedChart<FrontendContext, ?> panel : groupedPanels) {
            indexMap.put(panel, signatures.indexOf(((TelemetryProvider)panel).getTelemetryEntry().getSignature()));
        }
        groupedPanels.sort(Comparator.comparing(indexMap::get));
        return groupedPanels;
    }

    /**
     * Returns the index of the first built-in panel of the provider's beforeType. It returns the
     * list size, which appends the provider, when there is no beforeType or no built-in panel
     * matches.
     */
    private int findInsertIndex(TelemetryProvider telemetryProvider, List<DataFeedChart<FrontendContext, ?>> nativePanels) {
        TelemetryType beforeType = telemetryProvider.getTelemetryEntry().getBeforeType();
        if (beforeType != null) {
            int index = 0;
            for (DataFeedChart<FrontendContext, ?> panel : nativePanels) {
                if (panel instanceof BuiltInTelemetryView && panel.getTelemetry().getType() == beforeType) {
                    return index;
                }
                ++index;
            }
        }
        return nativePanels.size();
    }

    /**
     * The dirty check comes first, so a pending reload happens before the watchers update
     * availability.
     */
    private void refreshAll() {
        if (this.dirty) {
            this.dirty = false;
            this.refresh();
        }
        for (StatusWatcher<FrontendContext> watcher : this.refreshersByPanel.values()) {
            watcher.refresh();
        }
    }

    /**
     * Returns the first configured panel whose telemetry has the given name, in insertion order,
     * or null if none matches.
     */
    private DataFeedChart<FrontendContext, ?> findTelemetryByName(String name) {
        for (DataFeedChart<FrontendContext, ?> panel : this.panelsByName.values()) {
            if (!panel.getTelemetry().getName().equals(name)) continue;
            return panel;
        }
        return null;
    }

    @Override
    public List<ViewPanel<FrontendContext>> getSections() {
        // Appends the bookmark view to the list returned by super. sessionPanel is only assigned
        // in buildComponents.
        List<ViewPanel<FrontendContext>> result = super.getSections();
        result.add(this.sessionPanel);
        return result;
    }

    @Override
    public List<? extends Lazy<ViewPanel<FrontendContext>>> getSectionItems() {
        // Copies super's items into a new list before appending the bookmark view.
        ArrayList items = new ArrayList(super.getSectionItems());
        items.add(this.sessionPanel);
        return items;
    }

    @Override
    protected void createActions() {
        super.createActions();
        this.primaryPanel = new ConfigureTelemetriesAction(this);
        this.secondaryPanel = new AddTelemetryMenu(this);
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // This one availability object, with allocations enabled, is shared by the object
        // statistics and throughput charts.
        ViewAvailability availability = new ViewAvailability();
        availability.setAllocationsEnabled(true);
        EventBus eventBus = this.getContext().getEventBus();
        this.headerPanel = new OverviewView(this);
        this.addPanel(new HeapStatisticsChart(this));
        if (!this.isJfr()) {
            this.addPanel(new ProbeWindow(this, TelemetryType.OBJECT_STATISTICS.createFeed(eventBus), availability));
        }
        this.addPanel(new SimpleTelemetryView(this, TelemetryType.RECORDED_THROUGHPUT.createFeed(eventBus), availability));
        this.addPanelWithRefresher(new GcStatisticsChart(this), new UsageGate(MemoryMetric.GC_ACTIVITY));
        MetricSeries clzFeed = TelemetryType.CLASS_STATISTICS.createFeed(eventBus);
        this.addPanel(this.isJfr() ? new SimpleTelemetryView(this, clzFeed, DEFAULT_POLICY) : new ProbeWindow(this, clzFeed, DEFAULT_POLICY));
        MetricSeries thrFeed = TelemetryType.THREAD_STATISTICS.createFeed(eventBus);
        this.addPanel(this.isJfr() ? new SimpleTelemetryView(this, thrFeed, DEFAULT_POLICY) : new ProbeWindow(this, thrFeed, DEFAULT_POLICY));
        this.addPanelWithRefresher(new SimpleTelemetryView(this, TelemetryType.CPU_LOAD.createFeed(eventBus), DEFAULT_POLICY), new UsageGate(MemoryMetric.CPU_USAGE));
        this.overviewPanel = new CustomTelemetriesView(this);
        this.sessionPanel = new BookmarkView(this);
    }

    private void addPanel(DataFeedChart<FrontendContext, ?> feed) {
        this.addPanelWithRefresher(feed, null);
    }

    /**
     * The map is keyed by telemetry type, so a second panel of the same type replaces the first
     * while keeping the first one's position. The watcher is attached to the panel before it is
     * registered.
     */
    private void addPanelWithRefresher(DataFeedChart<FrontendContext, ?> panel, StatusWatcher<FrontendContext> refresher) {
        this.telemetryByType.put(panel.getTelemetry().getType(), panel);
        if (refresher != null) {
            refresher.attach(panel);
            this.refreshersByPanel.put(panel, refresher);
        }
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        this.addNode(this.headerPanel);
        ArrayList order = new ArrayList();
        for (DataFeedChart<FrontendContext, ?> panel : this.telemetryByType.values()) {
            this.addNode(panel);
            order.add(panel.getTelemetry().getType());
        }
        this.typeOrder = Collections.unmodifiableList(order);
        this.addNode(this.overviewPanel);
    }

    @Override
    public void suspendSection() {
        super.suspendSection();
        this.resetPanels();
        this.reload(true);
        this.headerPanel.setActive(true);
    }

    @Override
    public void resumeSection() {
        // The configure action is enabled only while the context reports that data is not ready.
        // The add menu is always enabled on resume.
        super.resumeSection();
        this.primaryPanel.setEnabled(!this.getContext().isDataReady());
        this.secondaryPanel.setEnabled(true);
    }

    @Override
    public void pauseSection() {
        super.pauseSection();
        this.primaryPanel.setEnabled(false);
        this.secondaryPanel.setEnabled(false);
    }

    @Override
    public void activateSection() {
        super.activateSection();
        this.overviewPanel.detachView();
        this.sessionPanel.detachView();
    }

    private void resetPanels() {
        for (DataFeedChart<FrontendContext, ?> panel : this.panelsByName.values()) {
            panel.clearErrorPanels();
        }
    }

    public void refresh() {
        this.reload(false);
    }

    /**
     * The selected child is remembered before the panels are cleared, so the selection can be
     * restored afterwards. The bus is flushed only when it is active and not busy. Setting the
     * header to refreshing is deferred to a later Swing pass, after the tree has been reordered.
     */
    public void reload(boolean offlineProfile) {
        Node2 selectedItem = this.findSelectedNode();
        this.clearPanels(offlineProfile);
        Map entries = this.buildConfiguredPanels();
        this.restorePanels(entries);
        this.updateSessionPanel();
        if (selectedItem != null) {
            this.selectNode(selectedItem);
        }
        EventBus eventBus = this.getContext().getEventBus();
        if (eventBus.isActive() && !eventBus.isBusy()) {
            eventBus.flush();
        }
        this.rebuildTree();
        SwingUtilities.invokeLater(() -> this.headerPanel.setRefreshing(true));
    }

    /**
     * Returns the selected item only when its tree node is a direct child of this section's node;
     * otherwise it returns null.
     */
    private Node2 findSelectedNode() {
        TreeBase treeBase = this.getTree();
        TreeNodeInfo selected = treeBase.getSelectedNode();
        if (selected != null) {
            boolean isChild = selected.getParentNode() == treeBase.getNodeForClass(ViewHost.class);
            return isChild ? (Node2)selected.getItem() : null;
        }
        return null;
    }

    /**
     * Tries three things in turn: select the same item if the tree still contains it, else a child
     * with the same title, else the last child of the section node.
     */
    private void selectNode(Node2 selected) {
        TreeBase treeBase = this.getTree();
        TreeNodeInfo viewNode = treeBase.getNodeForClass(ViewHost.class);
        if (treeBase.containsItem(selected)) {
            treeBase.selectItem(selected);
        } else if (treeBase.hasTitleUnder(selected.getTitle(), viewNode)) {
            treeBase.selectNode(treeBase.findNodeByTitle(selected.getTitle(), viewNode));
        } else {
            treeBase.selectNode((TreeNodeInfo)viewNode.getLastChild());
        }
    }

    /**
     * Removes every configured panel's tree node but leaves the panels in panelsByName, so
     * buildConfiguredPanels can reuse them. With offlineProfile set, each signature that has a
     * TelemetryView is removed whole, detaching all of its panels, including any that are not
     * TelemetryViews.
     */
    private void clearPanels(boolean offlineProfile) {
        TreeBase tree = this.getTree();
        ArrayList<String> nameList = new ArrayList<String>();
        for (Map.Entry entry : this.panelsByName.entries()) {
            // Signatures are collected here and removed after the loop, so the multimap is not
            // changed while its entries are being iterated.
            tree.removeNode(tree.getNode((Node2)entry.getValue()));
            if (!offlineProfile || !(entry.getValue() instanceof TelemetryView)) continue;
            nameList.add((String)entry.getKey());
        }
        for (String name : nameList) {
            for (DataFeedChart feed : this.panelsByName.get(name)) {
                feed.detachView();
            }
            this.panelsByName.removeAll(name);
        }
    }

    /**
     * Builds one panel per session group, in group order, either reused from panelsByName or newly
     * created. Groups for which no panel can be made are left out. Panels still left in the pool
     * after the loop were not reused; they are detached and the pool is cleared, and restorePanels
     * refills it.
     */
    private Map<TelemetryGroup, DataFeedChart<FrontendContext, ?>> buildConfiguredPanels() {
        List<TelemetryGroup> groups = this.getContext().getSessionConf().getTelemetryGroups();
        LinkedHashMap<TelemetryGroup, DataFeedChart<FrontendContext, ?>> result = new LinkedHashMap<TelemetryGroup, DataFeedChart<FrontendContext, ?>>();
        for (TelemetryGroup group : groups) {
            DataFeedChart feed = this.createPanelForConfig(group, group.getSignature());
            if (feed == null) continue;
            result.put(group, feed);
        }
        for (DataFeedChart feed : this.panelsByName.values()) {
            feed.detachView();
        }
        this.panelsByName.clear();
        return result;
    }

    private DataFeedChart<FrontendContext, ? extends TelemetryChart<FrontendContext>> createPanelForConfig(TelemetryGroup foundConfig, String signature) {
        DataFeedChart existing = this.takePanelByName(signature, foundConfig.getName());
        if (existing != null) {
            return existing;
        }
        return this.createPanel(foundConfig);
    }

    /**
     * A stacked chart telemetry gets an aggregate series and a plain chart telemetry gets a custom
     * series. A probe telemetry needs a probe model with a definition and a matching telemetry
     * spec; otherwise it returns null and the group is skipped. Any other group type throws.
     */
    private DataFeedChart<FrontendContext, ?> createPanel(TelemetryGroup foundConfig) {
        EventBus eventBus = this.getContext().getEventBus();
        if (foundConfig instanceof ChartTelemetry) {
            ChartTelemetry chartTelemetry = (ChartTelemetry)foundConfig;
            List lineNames = chartTelemetry.getLineNames();
            if (chartTelemetry.isStacked()) {
                return new TelemetryContext(this, new AggregateTelemetrySeries(eventBus, chartTelemetry.getName(), chartTelemetry.getUnit().getLabel(), chartTelemetry.getScale(), lineNames), chartTelemetry);
            }
            return new CustomTelemetryEntry(this, new CustomTelemetrySeries(eventBus, chartTelemetry.getName(), chartTelemetry.getUnit().getLabel(), chartTelemetry.getScale(), lineNames), chartTelemetry);
        }
        if (foundConfig instanceof ProbeTelemetry) {
            ProbeTelemetry probeConfig = (ProbeTelemetry)foundConfig;
            ProbeModel probeModel = this.findProbeModel(probeConfig.getProbeId());
            if (probeModel == null || probeModel.getProbeDef() == null) {
                return null;
            }
            TelemetryInfo spec = this.findTelemetrySpec(probeModel, probeConfig);
            if (spec == null) {
                return null;
            }
            ProbeTelemetrySeries model = this.createSourceModel(spec, probeModel);
            return new ProbeTelemetryPanel(new ProbeContextAdapter(probeModel), this, probeConfig.getName(), model, spec.getIndex(), probeConfig);
        }
        throw new UnsupportedOperationException(foundConfig.getClass().getName());
    }

    /**
     * Starts a new, empty series. If the probe's panel, view, telemetry group view and a series
     * for the spec's key all exist, it merges that existing series into the new one; if any step
     * is missing, the new series stays empty.
     */
    private ProbeTelemetrySeries createSourceModel(TelemetryInfo spec, ProbeModel probeModel) {
        ProbeTelemetrySeries model = new ProbeTelemetrySeries(spec.getName(), spec.getUnit(), spec.getScale(), this.getContext().getEventBus());
        ProbePanel probePanel = this.getContext().getViewRegistry().getPanelFor(probeModel);
        if (probePanel != null) {
            GcTabContainer console = probePanel.getView();
            if (console != null) {
                TelemetryGroupView actionPanel = (TelemetryGroupView)console.getPanel(TelemetryAction.class);
                if (actionPanel != null) {
                    ProbeTelemetrySeries sourceModel = actionPanel.getTelemetry(spec.getKey());
                    if (sourceModel != null) {
                        model.mergeFrom(sourceModel);
                    }
                }
            }
        }
        return model;
    }

    /**
     * Searches every ProbesSection view and returns the first probe whose name equals the id, or
     * null if none does.
     */
    private ProbeModel findProbeModel(String probeId) {
        for (ProbesSection section : this.getContext().getViewRegistry().getViewsOfType(ProbesSection.class)) {
            for (ProbeModel probeModel : section.getProbes()) {
                if (!probeModel.getProbeName().equals(probeId)) continue;
                return probeModel;
            }
        }
        return null;
    }

    /**
     * Matches a spec by its index against the configured telemetry index. It returns null when no
     * spec has that index.
     */
    private TelemetryInfo findTelemetrySpec(ProbeModel probeModel, ProbeTelemetry probeConfig) {
        for (TelemetryInfo spec : TelemetryDropDown.buildItems(probeModel.getProbeDef().getTelemetries())) {
            if (spec.getIndex() != probeConfig.getTelemetryIndex()) continue;
            return spec;
        }
        return null;
    }

    /**
     * Multimap.get returns a live view, so removing from it also takes the panel out of
     * panelsByName. A panel with the same name is preferred; otherwise the first one under the
     * signature is taken. For example, if signature S holds panels "a" and "b", the name "b" takes
     * "b" and the name "c" takes "a".
     */
    private DataFeedChart<FrontendContext, ?> takePanelByName(String signature, String name) {
        Collection existing = this.panelsByName.get(signature);
        if (existing.isEmpty()) {
            return null;
        }
        for (DataFeedChart feed : existing) {
            if (!feed.getName().equals(name)) continue;
            existing.remove(feed);
            return feed;
        }
        // no panel with this name, reuse any panel with the same signature
        Iterator iterator = existing.iterator();
        DataFeedChart result = (DataFeedChart)iterator.next();
        iterator.remove();
        return result;
    }

    private void restorePanels(Map<TelemetryGroup, DataFeedChart<FrontendContext, ?>> panels) {
        TreeBase tree = this.getTree();
        TreeNodeInfo sessionNode = tree.getNodeForClass(ViewHost.class);
        for (Map.Entry<TelemetryGroup, DataFeedChart<FrontendContext, ?>> entry : panels.entrySet()) {
            DataFeedChart<FrontendContext, ?> feed = entry.getValue();
            TelemetryGroup foundConfig = entry.getKey();
            // A reused chart panel may have been taken by signature alone, so its name, line
            // labels and chart selection are refreshed from the group.
            if (foundConfig instanceof ChartTelemetry) {
                CustomTelemetrySeries customTelemetry = (CustomTelemetrySeries)feed.getTelemetry();
                customTelemetry.setName(foundConfig.getName());
                customTelemetry.setLabels(((ChartTelemetry)foundConfig).getLineNames());
                feed.refreshName();
                ((TelemetryChart)feed.getChart()).refreshSelection();
            }
            this.panelsByName.put(foundConfig.getSignature(), feed);
            // addNode is skipped for a reused panel that is still a child of the section, while
            // the tree item is added every time because clearPanels removed it.
            if (!this.getChildren().contains(feed)) {
                this.addNode(feed);
            }
            tree.addChildItem(feed, sessionNode);
        }
    }

    /**
     * Returns early when the placeholder is already in the wanted state, so repeated reloads never
     * add or remove it twice.
     */
    private void updateSessionPanel() {
        // the custom telemetries placeholder is only shown when no telemetries are configured
        boolean shouldShow = !this.isJfr() && ((FrontendContext)this.getContext()).getSessionConf().getTelemetryGroups().isEmpty();
        if (this.getChildren().contains(this.overviewPanel) == shouldShow) {
            return;
        }
        TreeBase tree = this.getTree();
        TreeNodeInfo sessionNode = tree.getNodeForClass(ViewHost.class);
        if (shouldShow) {
            this.addNode(this.overviewPanel);
            tree.addChildItem(this.overviewPanel, sessionNode);
        } else {
            this.removeChild(this.overviewPanel);
            tree.removeNode(tree.getNode(this.overviewPanel));
        }
    }

    private TreeBase getTree() {
        return this.getContext().getViewRegistry().getTreeView();
    }

    /**
     * True when at least one configured panel is a TelemetryView.
     */
    public boolean hasDetailPanels() {
        for (DataFeedChart<FrontendContext, ?> panel : this.panelsByName.values()) {
            if (!(panel instanceof TelemetryView)) continue;
            return true;
        }
        return false;
    }

    /**
     * Passes true to collectPanels so gated charts that are currently unavailable keep their tree
     * positions. The header stays first and the placeholder last.
     */
    public void rebuildTree() {
        ArrayList<Node2> newChildren = new ArrayList<Node2>();
        newChildren.add(this.headerPanel);
        newChildren.addAll(this.collectPanels(true));
        newChildren.add(this.overviewPanel);
        TreeBase tree = this.getTree();
        TreeNodeInfo node = tree.getNodeForClass(ViewHost.class);
        tree.reorderChildren(node, newChildren);
    }

    /**
     * Reports its panel as available only while the event bus says the given metric is enabled.
     */
    private static class UsageGate
    extends StatusWatcher<FrontendContext> {
        private MemoryMetric feature;

        private UsageGate(MemoryMetric feature) {
            this.feature = feature;
        }

        @Override
        protected boolean checkAvailable() {
            return ((FrontendContext)this.getView().getContext()).getEventBus().isEnabled(this.feature);
        }
    }
}
