/*
 * Builds and maintains the telemetry section of the main frame, which holds a fixed set of
 * built-in sensors keyed by telemetry type plus named sensors rebuilt from the session's telemetry
 * configs. The named sensors are custom query sensors and probe telemetry sensors. Session events
 * arrive through onEvent and are moved onto the EDT, where they refresh visibility, forward probe
 * updates or rebuild the named sensors. rebuildView removes the named sensors' navigation nodes,
 * reuses or creates one sensor per config, re-adds them, and re-sorts the section's children
 * through collectSensors and updateLayout. The two onDataUpdate overloads copy feed data into and
 * out of a SessionState, and the dirty flag holds back a second rebuild until the next refreshAll.
 */
package com.zendeno.frontend.sections;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.navigation.NavigationItem;
import com.welneria.framework.gui.navigation.NavigationNode;
import com.welneria.framework.gui.navigation.NavigationPanel;
import com.welneria.framework.gui.navigation.ViewRegistry;
import com.welneria.framework.provider.ValueProvider;
import com.welneria.framework.util.EnumUtil;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.zendeno.config.telemetry.CustomTelemetryConfig;
import com.zendeno.config.telemetry.ProbeTelemetryConfig;
import com.zendeno.config.telemetry.TelemetryConfig;
import com.zendeno.core.comm.dispatch.EventHolder;
import com.zendeno.core.comm.dispatch.EventSink;
import com.zendeno.core.comm.events.ProbeBuffer;
import com.zendeno.core.comm.events.ProbeUpdateEvent;
import com.zendeno.core.comm.events.SessionEvent;
import com.zendeno.core.comm.events.TelemetryConfigEvent;
import com.zendeno.core.session.ZendeNoSource;
import com.zendeno.core.data.SessionState;
import com.zendeno.core.data.feed.CustomFeed;
import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.core.data.feed.MultiValueFeed;
import com.zendeno.core.datafeed.ProbeTelemetryFeed;
import com.zendeno.core.datafeed.TelemetryType;
import com.zendeno.core.vm.Capability;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.probe.DetailView;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.section.probe.telemetry.ProbeUpdateListener;
import com.zendeno.frontend.section.probe.telemetry.TelemetriesModel;
import com.zendeno.frontend.section.probe.telemetry.TelemetryDescriptor;
import com.zendeno.frontend.section.probe.telemetry.TelemetryDescriptors;
import com.zendeno.frontend.section.probe.views.TelemetriesView;
import com.zendeno.frontend.section.shared.relations.RelationsPanel;
import com.zendeno.frontend.section.telemetry.ProbeSource;
import com.zendeno.frontend.section.telemetry.ProbeTelemetrySensor;
import com.zendeno.frontend.section.telemetry.SimpleSensor;
import com.zendeno.frontend.section.telemetry.StackedSensor;
import com.zendeno.frontend.section.telemetry.TelemetryPanel;
import com.zendeno.frontend.section.telemetry.TypedSensor;
import com.zendeno.frontend.section.telemetry.builtin.GcActivitySensor;
import com.zendeno.frontend.section.telemetry.builtin.HeapSensor;
import com.zendeno.frontend.section.telemetry.custom.CustomSensor;
import com.zendeno.frontend.section.telemetry.custom.MultiValueSensor;
import com.zendeno.frontend.telemetry.OverviewPanel;
import com.zendeno.frontend.section.telemetry.custom.SingleValueSensor;
import com.zendeno.frontend.section.telemetry.custom.actions.ActionMenu;
import com.zendeno.frontend.section.telemetry.custom.actions.ExportAction;
import com.zendeno.frontend.stacktrace.SensorVisibility;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.view.common.chart.sensor.SensorChart;
import com.zendeno.frontend.view.common.chart.sensor.SensorView;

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

public class TelemetrySection extends BaseView implements EventSink {

    public static final String SECTION_TITLE

            = FrontendMessages.getMessage("telemetries.section.title");

    private static final String SECTION_ID = "zendeno.telemetries";

    private static final Icon

            ICON_16 = Resources.getIcon("telemetry_16.png"),
            ICON_32 = Resources.getIcon("telemetry_32.png");

    /**
     * Built-in sensors keyed by their feed type. The insertion order from initSensors becomes
     * defaultOrder in buildPanels, and adding a second sensor of the same type replaces the first.
     */
    private Map<TelemetryType, SensorView<MainFrame, ?>> sensorsByType;
    /**
     * Visibility conditions for the built-in sensors that have one; collectSensors treats a sensor
     * with no entry as visible.
     */
    private Map<SensorView<MainFrame, ?>, SensorVisibility> viewsBySensor;
    /**
     * Config-driven sensors keyed by config id rather than display name. Several sensors may share
     * an id, and takeSensor tells them apart by name.
     */
    private Multimap<String, SensorView<MainFrame, ?>> sensorsByName;

    private TelemetryPanel telemetryPanel;
    private OverviewPanel overviewSection;
    private RelationsPanel relationsSection;

    private ActionMenu toolbar;
    private ExportAction exportAction;

    /**
     * Set after a restore so that the next refreshAll runs one more rebuild. It is cleared before
     * that rebuild, so the collectSensors call inside updateLayout does not start another one.
     */
    private boolean dirty;

    /**
     * Built-in types in the order initSensors registered them; sortByOrder uses this list when the
     * saved order setting is empty. It is null until buildPanels runs.
     */
    private List<TelemetryType> defaultOrder;

    public TelemetrySection(MainFrame mainW, ViewMode vm) {
        super(mainW, disabledPolicy, vm);

        sensorsByType = new LinkedHashMap<>(TelemetryType.values().length);
        viewsBySensor = new HashMap<>();
        sensorsByName = LinkedHashMultimap.create();

        setTitle(SECTION_TITLE);
    }

    public ActionMenu getToolbar() {
        return toolbar;
    }

    public ExportAction getExportAction() {
        return exportAction;
    }

    @Override
    public Icon getIcon(boolean expanded) {
        return expanded ? ICON_32 : ICON_16;
    }

    @Override
    public String getSectionId() { return SECTION_ID; }

    public List<TelemetryType> getDefaultOrder() {
        return defaultOrder;
    }

    @Override
    public void onEvent(EventHolder eventHolder) {
        SessionEvent sevent = eventHolder.getEvent();
        // ProbeBuffer events only run a pending rebuild and refresh visibility. Every branch moves
        // to the EDT because it touches Swing views.
        if (sevent instanceof ProbeBuffer) {
            EdtRunner.runOnEdt(this::refreshAll);
        }
        else if (sevent instanceof ProbeUpdateEvent) {
            EdtRunner.runOnEdt(() -> { forwardUpdate((ProbeUpdateEvent) sevent); });
        }
        else if (sevent instanceof TelemetryConfigEvent) {
            EdtRunner.runOnEdt(this::rebuild);
        }
    }

    /**
     * Passes the update to every named sensor that listens for probe updates. It then tells the
     * telemetry panel once, and only if at least one sensor received the update.
     */
    private void forwardUpdate(ProbeUpdateEvent event) {
        boolean updated = false;
        for (SensorView<MainFrame, ?> sensorW : sensorsByName.values()) {
            if (sensorW instanceof ProbeUpdateListener) {
                ((ProbeUpdateListener) sensorW).probeUpdated(event);
                updated = true;
            }
        }

        if (updated) {
            telemetryPanel.probesUpdated();
        }
    }

    @Override
    public void onDataUpdate(SessionState ss) {
        DataFeed[] dfeeds = ss.getTelemetryFeeds();
        for (SensorView<MainFrame, ?> sensorW: sensorsByType.values()) {
            DataFeed df = sensorW.getStoredFeed();
            dfeeds[df.getType().ordinal()] = df;
        }

        List<CustomFeed> dfl = new ArrayList<>();
        for (SensorView<MainFrame, ?> sensorW: sensorsByName.values()) {
            DataFeed df = sensorW.getDataFeed();
            if (df instanceof CustomFeed) {
                dfl.add((CustomFeed) df);
            }
        }
        ss.setCustomFeeds(dfl);
    }

    @Override
    public void onDataUpdate(SessionState ss, ZendeNoSource source) {
        DataFeed[] datafeeds = ss.getTelemetryFeeds();
        for (int i=0; i<datafeeds.length; ++i) {
            DataFeed df = datafeeds[i];
            TelemetryType tt = TelemetryType.values()[i];

            SensorView<MainFrame, ?> sensorW = sensorsByType.get(tt);
            if (sensorW != null) {
                DataFeed sdf = sensorW.getStoredFeed();
                if (ss.isCleared()) {
                    sdf.clear();
                }
                else {
                    sdf.copyFrom(df);
                    sensorW.dataRestored();
                }
            }
        }

        // The rebuild must come before the custom data is restored, so that named sensors exist
        // for the current configs. findSensorByName below only sees sensors the rebuild has put
        // back into sensorsByName.
        rebuild();

        if (!ss.isCleared()) {
            List<CustomFeed> chartSensors = ss.getCustomFeeds();
            if (chartSensors != null) {
                for (CustomFeed cs : chartSensors) {
                    // Feeds are matched by name, so a saved feed whose name no longer belongs to
                    // any sensor is dropped.
                    SensorView<MainFrame, ?> sensorW = findSensorByName(cs.getName());
                    if (sensorW != null) {
                        sensorW.getStoredFeed().copyFrom(cs);
                        sensorW.dataRestored();
                    }
                }
            }

            for (SensorView<MainFrame, ?> sensorW : sensorsByName.values()) {
                if (sensorW instanceof ProbeTelemetrySensor) {
                    ProbeTelemetrySensor sensorChartW = (ProbeTelemetrySensor) sensorW;
                    ProbeTelemetryConfig config = sensorChartW.getConfig();
                    List<ProbeTelemetryFeed> feeds = sensorChartW.getFeeds(ss);
                    if (!feeds.isEmpty()) {
                        // The config's telemetry index selects the list position; for example,
                        // index 2 takes the third feed. The index must be below the list size, or
                        // get throws IndexOutOfBoundsException.
                        sensorChartW.setFeed(feeds.get(config.getTelemetryIndex()));
                    }
                }
            }
        }

        // Forces one more rebuild on the next refreshAll, after the restored feeds are in place.
        dirty = true;
    }

    /**
     * Returns the section's sensors in display order. When full is false, built-in sensors whose
     * condition reports hidden are left out, while named sensors are always added. Built-in typed
     * sensors are ordered by the order setting. Each custom sensor, taken in mapping order, is
     * then inserted before the built-in sensor of its anchor type, or at the end. Only TypedSensor
     * and CustomSensor instances reach the result.
     */
    public Set<SensorView<MainFrame, ?>> collectSensors(boolean full) {
        // Visibility is refreshed first only for a live session, and refreshAll may also run a
        // pending rebuild.
        if (getMainFrame().getSessionController().isConnected()) {
            refreshAll();
        }

        List<SensorView<MainFrame, ?>> ws = new ArrayList<>();
        for (SensorView<MainFrame, ?> sensorW : sensorsByType.values()) {
            SensorVisibility v = viewsBySensor.get(sensorW);
            if (full || v == null || v.isVisible()) {
                ws.add(sensorW);
            }
        }
        ws.addAll(sensorsByName.values());
        List<SensorView<MainFrame, ?>> sorted = sortByOrder(ws);

        List<SensorView<MainFrame, ?>> mappings = sortByMapping(ws);
        for (SensorView<MainFrame, ?> mappingW : mappings) {
            // Example: with sorted as [heap, cpu] and a custom sensor anchored to CPU_LOAD, the
            // insert index is 1, which gives [heap, custom, cpu]. With no anchor or no match, the
            // sensor goes last.
            sorted.add(findInsertIndex((CustomSensor) mappingW, sorted), mappingW);
        }

        // The LinkedHashSet keeps this order and drops duplicate entries.
        return new LinkedHashSet<>(sorted);
    }

    /**
     * Keeps TypedSensor instances that are not CustomSensor and sorts them by where their feed
     * type sits in the order list. The setting is a comma-separated list of type names, and an
     * empty setting falls back to defaultOrder. Types absent from the list get index -1 and come
     * first in their original order, since List.sort is stable. For example, if the setting lists
     * CPU_LOAD then HEAP_STATISTICS, a THREAD_STATISTICS sensor sorts ahead of both.
     */
    private List<SensorView<MainFrame, ?>> sortByOrder(List<SensorView<MainFrame, ?>> sensors) {
        List<SensorView<MainFrame, ?>> ret = new ArrayList<>();
        for (SensorView<MainFrame, ?> s : sensors) {
            if (s instanceof TypedSensor && !(s instanceof CustomSensor)) {
                ret.add(s);
            }
        }

        String or = getMainFrame().getSessionConf().getTelemetrySettings().getOrder();
        List<TelemetryType> orderTypes;
        if (or.isEmpty()) {
            orderTypes = defaultOrder;
        }
        else {
            orderTypes = Arrays.stream(or.split(","))
                .map(t -> EnumUtil.parse(t, TelemetryType.HEAP_STATISTICS))
                .collect(Collectors.toList());
        }

        // Every input sensor gets an entry, so the comparator below never reads a null key for a
        // sensor in ret.
        Map<SensorView<MainFrame, ?>, Integer> typeIndexes = new HashMap<>();
        for (SensorView<MainFrame, ?> s : sensors) {
            typeIndexes.put(s, orderTypes.indexOf(s.getDataFeed().getType()));
        }

        ret.sort(Comparator.comparing(typeIndexes::get));
        return ret;
    }

    /**
     * Keeps only custom sensors and sorts them by where their config id appears in the settings'
     * mapping list. Ids missing from that list get -1 and stay first, in input order.
     */
    private List<SensorView<MainFrame, ?>> sortByMapping(List<SensorView<MainFrame, ?>> sensors) {
        List<SensorView<MainFrame, ?>> ret = new ArrayList<>();
        for (SensorView<MainFrame, ?> s : sensors) {
            if (s instanceof CustomSensor) {
                ret.add(s);
            }
        }

        List<String> mappingOrder = new ArrayList<>();
        for (TelemetryConfig m : getMainFrame().getSessionConf().getTelemetrySettings().getMappings()) {
            mappingOrder.add(m.getId());
        }

        Map<SensorView<MainFrame, ?>, Integer> mappingIndexes = new HashMap<>();
        for (SensorView<MainFrame, ?> s : ret) {
            mappingIndexes.put(s, mappingOrder.indexOf(((CustomSensor) s).getConfig().getId()));
        }

        ret.sort(Comparator.comparing(mappingIndexes::get));
        return ret;
    }

    /**
     * Returns the position of the first typed sensor whose feed type equals the custom sensor's
     * anchor type, so the custom sensor lands just before it. A null anchor or no match gives
     * ws.size(), which appends it.
     */
    private int findInsertIndex(CustomSensor mappingW, List<SensorView<MainFrame, ?>> ws) {
        TelemetryType ins = mappingW.getConfig().getAnchorType();
        if (ins != null) {
            int i = 0;
            for (SensorView<MainFrame, ?> w : ws) {
                if (w instanceof TypedSensor && w.getDataFeed().getType() == ins) {
                    return i;
                }
                ++i;
            }
        }
        return ws.size();
    }

    /**
     * Runs a pending rebuild, then has every visibility condition re-evaluate.
     */
    private void refreshAll() {
        if (dirty) {
            dirty = false;
            rebuild();
        }

        for (SensorVisibility v : viewsBySensor.values()) {
            v.update();
        }
    }

    /**
     * Linear search over the named sensors by feed name; returns the first match or null.
     */
    private SensorView<MainFrame, ?> findSensorByName(String name) {
        for (SensorView<MainFrame, ?> sensorW : sensorsByName.values()) {
            DataFeed d = sensorW.getDataFeed();
            if (d.getName().equals(name)) {
                return sensorW;
            }
        }

        return null;
    }

    @Override
    public List<ViewPanel<MainFrame>> getTabs() {
        // Appends the relations panel after the base class's tabs.
        List<ViewPanel<MainFrame>> ws = super.getTabs();
        ws.add(relationsSection);
        return ws;
    }

    @Override
    public List<? extends ValueProvider<ViewPanel<MainFrame>>> getTabItems() {
        List<ValueProvider<ViewPanel<MainFrame>>> items = new ArrayList<>(super.getTabItems());
        items.add(relationsSection);
        return items;
    }

    @Override
    protected void initModels() {
        super.initModels();

        toolbar = new ActionMenu(this);
        exportAction = new ExportAction(this);
    }

    @Override
    protected void initSensors() {
        super.initSensors();

        // One availability object with the allocations flag set is shared by the object statistics
        // and throughput sensors; the other sensors use disabledPolicy.
        ViewAvailability p = new ViewAvailability();
        p.setAllocationsFlag(true);

        SessionController sc = getMainFrame().getSessionController();
        telemetryPanel = new TelemetryPanel(this);

        {
            // Registration order here becomes the default display order. For JFR sessions the
            // object statistics sensor is skipped, and the class and thread sensors use a
            // SimpleSensor instead of a StackedSensor.
            addSensor(new HeapSensor(this));
            if (!isJfr()) {
                addSensor(new StackedSensor(this, TelemetryType.OBJECT_STATISTICS.createFeed(sc), p));
            }
            addSensor(new SimpleSensor(this, TelemetryType.RECORDED_THROUGHPUT.createFeed(sc), p));
            // GC activity and CPU load get a FeatureEnabledCondition, which ties them to whether
            // the session supports that capability.
            addSensorWithState(new GcActivitySensor(this), new FeatureEnabledCondition(Capability.GC_ACTIVITY));

            DataFeed cf = TelemetryType.CLASS_STATISTICS.createFeed(sc);
            addSensor(isJfr() ?
                      new SimpleSensor(this, cf, disabledPolicy) :
                      new StackedSensor(this, cf, disabledPolicy));

            DataFeed thf = TelemetryType.THREAD_STATISTICS.createFeed(sc);
            addSensor(isJfr() ?
                      new SimpleSensor(this, thf, disabledPolicy) :
                      new StackedSensor(this, thf, disabledPolicy));

            addSensorWithState(new SimpleSensor(this, TelemetryType.CPU_LOAD.createFeed(sc), disabledPolicy), new FeatureEnabledCondition(Capability.CPU_USAGE));
        }

        overviewSection = new OverviewPanel(this);

        relationsSection = new RelationsPanel(this);
    }

    private void addSensor(SensorView<MainFrame, ?> sensor) {
        addSensorWithState(sensor, (SensorVisibility) null);
    }

    /**
     * Keys the sensor by its feed type. For a non-null condition, it also binds the condition to
     * the sensor and records it for refreshAll and collectSensors.
     */
    private void addSensorWithState(SensorView<MainFrame, ?> sensor, SensorVisibility<MainFrame> state) {
        sensorsByType.put(sensor.getDataFeed().getType(), sensor);
        if (state != null) {
            state.setSensor(sensor);
            viewsBySensor.put(sensor, state);
        }
    }

    @Override
    protected void buildPanels() {
        super.buildPanels();

        // Views are added as the telemetry panel, then the built-in sensors, then the overview;
        // restoreSensors adds the named sensors later.
        addView((NavigationPanel) telemetryPanel);

        List<TelemetryType> tts = new ArrayList<>();

        for (SensorView<MainFrame, ?> sensorW : sensorsByType.values()) {
            addView((NavigationPanel) sensorW);
            tts.add(sensorW.getDataFeed().getType());
        }

        // Unmodifiable snapshot of the built-in order, read by sortByOrder when the saved order is
        // empty.
        defaultOrder = Collections.unmodifiableList(tts);

        addView((NavigationPanel) overviewSection);
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        SessionController sc = getMainFrame().getSessionController();
        sc.addConsumer(ProbeBuffer.class, this);
        sc.addConsumer(ProbeUpdateEvent.class, this);
        // Config changes are registered with priority 10, unlike the two probe event types.
        sc.addConsumerWithPriority(TelemetryConfigEvent.class, this, 10);
    }

    @Override
    public void notifyViewsHidden() {
        super.notifyViewsHidden();

        // Resets the named sensors, then rebuilds with graph data cleared so that probe-listening
        // sensors are disposed and created again.
        updateSensors();
        rebuildView(true);

        telemetryPanel.refresh(true);
    }

    @Override
    public void notifyViewsRefreshed() {
        super.notifyViewsRefreshed();

        toolbar.setEnabled(!getMainFrame().isViewOnly());
        exportAction.setEnabled(true);
    }

    @Override
    public void notifyViewsCleared() {
        super.notifyViewsCleared();

        toolbar.setEnabled(false);
        exportAction.setEnabled(false);
    }

    @Override
    public void notifyViewsShown() {
        super.notifyViewsShown();

        overviewSection.dispose();
        relationsSection.dispose();
    }

    private void updateSensors() {
        for (SensorView<MainFrame, ?> sensorW : sensorsByName.values()) {
            sensorW.resetView();
        }
    }

    public void rebuild() {
        rebuildView(false);
    }

    /**
     * Rebuilds the named sensors from the current telemetry configs. The selection is captured
     * before clearPanels removes the nodes and restored only after the sensors are re-added,
     * because no matching node would exist earlier. When hidden is true, sensors that listen for
     * probe updates are discarded instead of reused.
     */
    public void rebuildView(boolean hidden) {
        NavigationItem selectedW = getSelectedPanel();

        clearPanels(hidden);

        Map<TelemetryConfig, SensorView<MainFrame, ?>> afterRestore = resolveSensors();
        restoreSensors(afterRestore);

        updateOverview();

        //sync selected panel after the new sensors are added
        if (selectedW != null) {
            restoreSelection(selectedW);
        }

        SessionController sc = getMainFrame().getSessionController();
        // The config is sent through the session controller only for a live connection that is not
        // opening a snapshot.
        if (sc.isConnected() && !sc.isOpeningSnapshot()) {
            sc.sendTelemetryConfig();
        }

        updateLayout();

        // invokeLater queues the relayout behind the layout changes already made on the EDT.
        SwingUtilities.invokeLater(() -> {
            telemetryPanel.relayout(true);
        });
    }

    /**
     * Returns the selected item only if its node is a direct child of this section's node. Any
     * other selection gives null, and nothing is restored afterwards.
     */
    private NavigationItem getSelectedPanel() {
        ViewRegistry ornw = getLayout();
        NavigationNode lastW = ornw.getSelectedNode();
        if (lastW != null) {
            NavigationNode p = ornw.getSectionNode(TelemetrySection.class);
            boolean inSection = lastW.getParentNode() == p;
            return inSection ? lastW.getItem() : null;
        }
        return null;
    }

    /**
     * Tries three fallbacks in turn: the same view if it is still registered, else a section child
     * with the same key, else the section's last child.
     */
    private void restoreSelection(NavigationItem selectedW) {
        ViewRegistry ornw = getLayout();
        NavigationNode p = ornw.getSectionNode(TelemetrySection.class);
        if (ornw.containsView(selectedW)) {
            ornw.selectView(selectedW);
        }
        else if (ornw.hasChild(selectedW.getKey(), p)) {
            ornw.selectNode(ornw.getChild(selectedW.getKey(), p));
        }
        else {
            ornw.selectNode((NavigationNode) p.getLastChild());
        }
    }

    /**
     * Removes every named sensor's node from the registry but leaves the sensor in sensorsByName
     * so resolveSensors can reuse it. With clearGraphData, every key that holds a probe-update
     * listener has all its sensors disposed and dropped. The keys are collected first because the
     * multimap must not be changed while its entries are being iterated.
     */
    private void clearPanels(boolean clearGraphData) {
        ViewRegistry reg = getLayout();

        List<String> removals = new ArrayList<>();

        for (Map.Entry<String, SensorView<MainFrame, ?>> e :
             sensorsByName.entries())
        {
            reg.removeNode(reg.getNode(e.getValue()));
            if (clearGraphData) {
                if (e.getValue() instanceof ProbeUpdateListener) {
                    removals.add(e.getKey());
                }
            }
        }

        for (String name : removals) {
            sensorsByName.get(name).forEach(SensorView::dispose);
            sensorsByName.removeAll(name);
        }
    }

    /**
     * Pairs each config, in config order, with a reused or new sensor, and skips configs that
     * yield none. takeSensor removes each reused sensor from sensorsByName, so what remains
     * afterwards belongs to no config and is disposed before the map is cleared; restoreSensors
     * then refills it.
     */
    private Map<TelemetryConfig, SensorView<MainFrame, ?>> resolveSensors() {
        List<TelemetryConfig> configs = getMainFrame().getSessionConf().getTelemetryConfigs();
        Map<TelemetryConfig, SensorView<MainFrame, ?>> afterRestore = new LinkedHashMap<>();

        for (TelemetryConfig config : configs) {
            SensorView<MainFrame, ?> sensor = findOrCreateSensor(config, config.getId());
            if (sensor != null) {
                afterRestore.put(config, sensor);
            }
        }

        for (SensorView<MainFrame, ?> sensor : sensorsByName.values()) {
            sensor.dispose();
        }
        sensorsByName.clear();

        return afterRestore;
    }

    /**
     * The config id is the lookup key, and the config name picks among sensors that share it.
     */
    private SensorView<MainFrame, ?> findOrCreateSensor(TelemetryConfig config, String name) {

        SensorView<MainFrame, ?> sensor = takeSensor(name, config.getName());
        if (sensor != null) {
            return sensor;
        }

        return createSensor(config);
    }

    /**
     * Custom configs always get a new sensor. Probe configs get one only when a probe request with
     * metadata and a descriptor for the configured index exist; otherwise the method returns null.
     * Any other config class throws UnsupportedOperationException.
     */
    private SensorView<MainFrame, ?> createSensor(TelemetryConfig config) {
        SessionController sc = getMainFrame().getSessionController();

        if (config instanceof CustomTelemetryConfig) {
            CustomTelemetryConfig sc1 = (CustomTelemetryConfig) config;
            List<String> queries = sc1.getQueries();
            // isMultiValue selects a MultiValueFeed with a MultiValueSensor; otherwise a
            // CustomFeed with a SingleValueSensor is built. Both feeds get the same name, unit id,
            // scale and queries.
            if (sc1.isMultiValue()) {
                MultiValueFeed df =
                    new MultiValueFeed(sc, sc1.getName(), sc1.getUnit().getId(),
                             sc1.getScale(), queries);

                return new MultiValueSensor(this, df, sc1);
            }
            else {
                CustomFeed df =
                    new CustomFeed(sc, sc1.getName(), sc1.getUnit().getId(),
                             sc1.getScale(), queries);
                return new SingleValueSensor(this, df, sc1);
            }
        }
        else
        if (config instanceof ProbeTelemetryConfig) {
            ProbeTelemetryConfig sc1 = (ProbeTelemetryConfig) config;
            DetailRequest request = findDetailRequest(sc1.getProbeName());
            if (request != null && request.getMetadata() != null) {
                TelemetryDescriptor td = findDescriptor(request, sc1);
                if (td == null) {
                    return null;
                }

                ProbeTelemetryFeed feed = createFeed(td, request);

                SensorView<MainFrame, ?>

                sensorW = new ProbeTelemetrySensor(
                    new ProbeSource(request),
                    this, sc1.getName(), feed, td.getIndex(),
                    sc1
                );

                return sensorW;
            }
        }
        else {
            throw new UnsupportedOperationException(config.getClass().getName());
        }

        return null;
    }

    /**
     * Creates an empty feed from the descriptor. When the probe's detail view is open and its
     * telemetries model has a feed for this descriptor id, that feed's data is copied in.
     */
    private ProbeTelemetryFeed createFeed(TelemetryDescriptor td, DetailRequest request) {
        ProbeTelemetryFeed datafeed = new ProbeTelemetryFeed(
            td.getName(), td.getUnit(), td.getScale(), getMainFrame().getSessionController());
        DetailView detailW = getMainFrame().getViewManager().getDetailView(request);
        if (detailW != null) {
            ProbePanel probeP = detailW.getProbePanel();
            if (probeP != null) {
                TelemetriesModel entry =
                    (TelemetriesModel) probeP.getView(TelemetriesView.class);
                if (entry != null) {
                    ProbeTelemetryFeed sourceFeed = entry.getFeed(td.getId());
                    if (sourceFeed != null) {
                        datafeed.copyFrom(sourceFeed);
                    }
                }
            }
        }
        return datafeed;
    }

    /**
     * Scans every category view's detail requests and returns the first one whose name equals the
     * probe name, or null.
     */
    private DetailRequest findDetailRequest(String probeName) {
        for (CategoryView catW :
            getMainFrame().getViewManager().getSections(CategoryView.class))
        {
            for (DetailRequest request : catW.getDetailRequests()) {
                if (request.getName()
                           .equals(probeName))
                {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Parses the telemetry list from the probe metadata and returns the descriptor whose index
     * equals the config's telemetry index, or null.
     */
    private TelemetryDescriptor findDescriptor(DetailRequest request, ProbeTelemetryConfig config) {
        List<TelemetryDescriptor> telemetries
            = TelemetryDescriptors.parse(
                request.getMetadata().getTelemetries());
        for (TelemetryDescriptor td : telemetries) {
            if (td.getIndex() == config.getTelemetryIndex())
            {
                return td;
            }
        }
        return null;
    }

    /**
     * Removes and returns one sensor stored under the key: the first whose name matches, otherwise
     * the first in insertion order; null when the key has none. Guava's get returns a live view,
     * so removing from it also removes the sensor from the multimap. Example: two sensors under id
     * "a" named X and Y, asked for Y, returns Y and leaves X behind.
     */
    private SensorView<MainFrame, ?> takeSensor(String key, String name) {
        Collection<SensorView<MainFrame, ?>> sensors = sensorsByName.get(key);
        if (sensors.isEmpty()) {
            return null;
        }
        else {
            for (SensorView<MainFrame, ?> sensorW : sensors) {
                if (sensorW.getName().equals(name)) {
                    // The return right after remove means the for-each iterator is never advanced
                    // after the collection changes.
                    sensors.remove(sensorW);
                    return sensorW;
                }
            }

            {
                Iterator<SensorView<MainFrame, ?>> it = sensors.iterator();
                SensorView<MainFrame, ?> sensorW = it.next();
                it.remove();
                return sensorW;
            }
        }
    }

    /**
     * For each config and sensor pair, in config order, custom sensors first get the config's
     * current name and queries pushed into their feed and chart. Every sensor is then put back
     * into sensorsByName under its config id, added as a view if it is new, and attached under the
     * section node.
     */
    private void restoreSensors(Map<TelemetryConfig, SensorView<MainFrame, ?>> afterRestore) {
        ViewRegistry reg = getLayout();

        NavigationNode p = reg.getSectionNode(TelemetrySection.class);
        for (Map.Entry<TelemetryConfig, SensorView<MainFrame, ?>> e :
            afterRestore.entrySet())
        {
            SensorView<MainFrame, ?> w = e.getValue();

            TelemetryConfig config = e.getKey();
            if (config instanceof CustomTelemetryConfig) {
                CustomFeed df = (CustomFeed) w.getDataFeed();
                df.setName(config.getName());
                df.setQueries(((CustomTelemetryConfig) config).getQueries());
                w.configChanged();

                ((SensorChart<MainFrame>)w.getChart()).reloadConfiguration();
            }

            sensorsByName.put(config.getId(), w);

            if (!getViews().contains(w)) {
                addView((NavigationPanel) w);
            }
            reg.addView(w, p);
        }
    }

    /**
     * The overview panel is present only when the session is not JFR and has no telemetry configs.
     * The early return when the current state already matches means the view is never added or
     * removed twice.
     */
    private void updateOverview() {
        boolean removeOverview = !isJfr() && getMainFrame().getSessionConf().getTelemetryConfigs().isEmpty();
        boolean hasOverview = getViews().contains(overviewSection);
        if (hasOverview == removeOverview) {
            return;
        }

        ViewRegistry reg = getLayout();
        NavigationNode p = reg.getSectionNode(TelemetrySection.class);

        if (removeOverview) {
            addView((NavigationPanel) overviewSection);
            reg.addView(overviewSection, p);
        }
        else {
            removeView(overviewSection);
            reg.removeNode(
                reg.getNode(overviewSection));
        }
    }

    private ViewRegistry getLayout() {
        return getMainFrame().getViewManager().getViewRegistry();
    }

    /**
     * True as soon as any named sensor receives probe updates.
     */
    public boolean hasGraphSensors() {
        for (SensorView<MainFrame, ?> sensor : sensorsByName.values()) {
            if (sensor instanceof ProbeUpdateListener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the section's children to the telemetry panel, then all sensors in display order
     * including hidden ones, with the overview panel last.
     */
    public void updateLayout() {
        List<NavigationPanel> nodes = new ArrayList<>();
        nodes.add(telemetryPanel);
        nodes.addAll(collectSensors(true));
        nodes.add(overviewSection);

        NavigationNode threadsP = getLayout().getSectionNode(TelemetrySection.class);
        getLayout().setChildren(threadsP, nodes);
    }

    /**
     * Visibility condition that is enabled only while the session controller reports support for
     * its capability. addSensorWithState binds the sensor through setSensor before the condition
     * is used.
     */
    private static class FeatureEnabledCondition extends SensorVisibility<MainFrame> {
        private Capability feature;

        private FeatureEnabledCondition(Capability feature) {
            this.feature = feature;
        }

        @Override
        protected boolean isEnabled() {
            return ((MainFrame) getSensor().getMainFrame()).getSessionController()
                      .isSupported(feature);
        }
    }
}
