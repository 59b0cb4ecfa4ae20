/*
 * Maintains the probe section of a session window for one configuration category. It registers the
 * built-in probe types of that category at construction and adds custom probes as session state
 * reports them. Each probe's panel sits behind a LazyValue, so it is built only when first needed.
 * Controller data arrives through profilingDataAvailable and is moved to the event thread, where
 * it adds or rebuilds probes, feeds telemetry and tracker views, or passes settings to matching
 * panels. Each probe gets one ProbeRecordAction, which RecordingManager reads through getAdapters
 * or receives through registerCustomProbe. For export, the probeid option is used to check
 * availability and to select a probe panel and one of its views by name.
 */
package com.zendeno.frontend.views2;

import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.viewselector.ValueItem;
import com.welneria.framework.gui.viewselector.ViewItem;
import com.welneria.framework.gui.viewselector.ViewNode;
import com.welneria.framework.gui.viewselector.ViewSelector;
import com.welneria.framework.util.ObservableValue;
import com.welneria.framework.util.ValueHolder;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.ProbeSnapshot;
import com.zendeno.core.calltree.ProbeSnapshotEntry;
import com.zendeno.core.comm.LoadConnection;
import com.zendeno.core.data.event.ProfilingEvent;
import com.zendeno.core.data.event.ProfilingListener;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SessionStateEvent;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.metrics2.DataSet;
import com.zendeno.frontend.ExportJob;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeIcons;
import com.zendeno.frontend.views2.probes.ProbeInfo;
import com.zendeno.frontend.j.icons.ProbePanel;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.j.icons.TypedNode;
import com.zendeno.frontend.view.action.ProbeRecordAction;
import com.zendeno.frontend.view.action.TelemetryAction;
import com.zendeno.frontend.view.action.TrackerAction;
import com.zendeno.frontend.telemetry2.ProbeTelemetriesView;
import com.zendeno.frontend.tracking.TrackerView;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.settings.ProbeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Icon;

public class ProbeManager extends CpuViewBase implements ProfilingListener
{
    /**
     * One key for the whole section, returned by getKey whatever the category, so every
     * ProbeManager instance reports the same key.
     */
    private static final String sectionKey = "zendeno.probes";
    /**
     * Export option that names the probe. isAvailable and applyViewOption both read it and try the
     * value as given and in its ProbeDefinition.normalizeName form.
     */
    public static final String probeIdKey = "probeid";
    public static final CliOption probeIdOption = new CliOption(probeIdKey, "<id>", "The internal ID of the probe that should be exported. Run \"jpexport --listProbes\" to list all available built-in probes and for an explanation of custom probe names.");

    /**
     * A map of probe panels by probe ID. These maps also contain built-in probe panels.
     */
    private Map<Integer, LazyValue<ProbePanel>> nodesById = new HashMap<>();

    /**
     * A map of probe panels by probe key. These maps also contain built-in probe panels.
     */
    private Map<String, LazyValue<ProbePanel>> nodesByKey = new HashMap<>();

    /**
     * Guards only the snapshot field, through setSnapshot and getSnapshotEntry.
     */
    private final Object lock = new Object()
    {};

    /**
     * Probe snapshot from the last onProfilingEventData call; null at first and again after the
     * session stops.
     */
    private ProbeSnapshot snapshot;

    /**
     * Decides which built-in ProbeTypes this view registers, whether custom probes are accepted,
     * which icons are shown, and which view-selector node this instance owns.
     */
    private ConfigCategory category;

    /**
     * A map of probe infos by probe ID. These maps also contain built-in probe nodes.
     */
    private Map<Integer, ProbeInfo> probeInfosById = new HashMap<>();

    /**
     * One recording action per registered probe, plus one per dummy probe built in getTabs.
     * Insertion order sets the order in which RecordingManager registers them and in which
     * session-stop and snapshot-load notices go out.
     */
    private Map<ProbeInfo, ProbeRecordAction> adaptersByProbe = new LinkedHashMap<>();


    /**
     * Built-in probes of this category are registered before the listeners are added, so they
     * already exist when the first session state arrives. The three listener types match the three
     * types profilingDataAvailable handles.
     */
    public ProbeManager(SessionFrame window, ConfigCategory category)
    {
        super(window, availability);
        this.category = category;
        setTitle(category.getTitle());

        createBuiltinProbes();

        ProfilingController controller = window.getController();
        controller.addCommandListener(SessionStateEvent.class, this);
        controller.addCommandListener(ProbeTelemetryData.class, this);
        controller.addCommandListener(ProbeSettings.class, this);
    }


    public ConfigCategory getCategory()
    {
        return category;
    }

    /**
     * Every handler is posted to the event thread rather than run on the delivering thread; data
     * of any other type is ignored.
     */
    @Override
    public void profilingDataAvailable(ProfilingEvent event)
    {
        ProfilingData data = event.getData();
        if (data instanceof SessionStateEvent) {
            IconLoader.runOnEventThread(() -> updateProbes((SessionStateEvent) data));
        } else if (data instanceof ProbeTelemetryData) {
            IconLoader.runOnEventThread(() -> updateProbeViews((ProbeTelemetryData) data));
        } else if (data instanceof ProbeSettings) {
            IconLoader.runOnEventThread(() -> applyCustomData((ProbeSettings) data));
        }
    }

    /**
     * Probe IDs come from each definition's payload type. An unknown ID becomes a new probe. A
     * known one gets the new definition, and only when setDefinition returns true are the panel's
     * entries rebuilt through its lazy value.
     */
    private void updateProbes(SessionStateEvent sessionState)
    {
        for (ProbeDefinition probe: sessionState.getProbes().values()) {
            int probeId = probe.getPayloadType();
            ProbeInfo existing = probeInfosById.get(probeId);
            if (existing == null) {
                addProbe(probe);
            } else if (existing.setDefinition(probe)) {
                // nodesById and probeInfosById are filled and emptied together in registerProbe
                // and removeProbe, so an ID found in probeInfosById also has a lazy value here.
                nodesById.get(probeId).applyToValue(existing::buildEntries);
            }
        }
    }

    private void addProbe(ProbeDefinition probe)
    {
        // Custom probes are added only to a category that accepts probes. A name that matches a
        // built-in ProbeType is skipped, so that probe is not shown twice.
        if (category.isProbes() && ProbeType.findByName(probe.getProbeName()) == null) {
            ProbeInfo existing = new ProbeInfo(probe, getWindow());
            registerProbe(existing).applyToValue(existing::buildEntries);
        }
    }

    /**
     * Matches telemetry to panels by probe name, the same key that registerProbe stores. Calling
     * get creates the panel even if it was never shown. Each matching panel receives the whole
     * telemetry object, not only its own entry. A panel without a detail container, or without
     * telemetry or tracker views, is left alone.
     */
    private void updateProbeViews(ProbeTelemetryData telemetry)
    {
        for (ProbeTelemetryData.SingleProbeData probeData: telemetry.getProbeData()) {
            LazyValue node = nodesByKey.get(probeData.getName());
            if (node != null) {
                ProbeContainer container = ((ProbePanel) node.get()).getDetail();
                if (container != null) {
                    ProbeTelemetriesView telemetryView = (ProbeTelemetriesView) container.findView(TelemetryAction.class);
                    if (telemetryView != null) {
                        telemetryView.applyData(telemetry);
                    }
                    TrackerView trackerView = (TrackerView) container.findView(TrackerAction.class);
                    if (trackerView != null) {
                        trackerView.applyProfilingData(telemetry);
                    }
                }
            }
        }
    }

    /**
     * Only settings keys that name a registered probe are used. get creates that panel if needed,
     * and the panel receives the full settings object.
     */
    private void applyCustomData(ProbeSettings settings)
    {
        for (String key: settings.getSettings().keySet()) {
            LazyValue node = nodesByKey.get(key);
            if (node != null) {
                ((ProbePanel) node.get()).applyEntries(settings);
            }
        }
    }

    /**
     * Clears the snapshot, then removes every created panel whose probe is not a built-in
     * TypedNode, so custom probes disappear while built-ins stay. Panels that were never created
     * are not returned by getActiveNodes and stay registered. Recording actions are told that the
     * session stopped before the base class handles it.
     */
    @Override
    public void onSessionStopped()
    {
        setSnapshot(null);

        List<ProbePanel> list = new ArrayList<>();
        for (ProbePanel panel: getActiveNodes()) {
            if (!(panel.getProbe() instanceof TypedNode)) {
                list.add(panel);
            }
        }
        for (ProbePanel panel: list) {
            removeProbe(panel);
        }
        for (ProbeRecordAction action: adaptersByProbe.values()) {
            action.sessionStopped();
        }

        super.onSessionStopped();
    }

    @Override
    public void onSnapshotLoaded()
    {
        // The base class handles the load first; then each recording action is told, in
        // registration order.
        super.onSnapshotLoaded();
        for (ProbeRecordAction action: adaptersByProbe.values()) {
            action.snapshotLoaded();
        }
    }

    /**
     * Returns only panels whose lazy value is already initialized, so callers never trigger panel
     * creation. The result is a new list, separate from the map.
     */
    private Collection<ProbePanel> getActiveNodes()
    {
        return nodesById.values().stream().
                filter(ObservableValue::isInitialized).
                map(ObservableValue::getValue).
                collect(Collectors.toList());
    }

    /**
     * Every ProbeType whose category is identical to this view's category gets a TypedNode.
     */
    private void createBuiltinProbes()
    {
        for (ProbeType type: ProbeType.values()) {
            if (category == type.getCategory()) {
                registerProbe(new TypedNode(type, getWindow()));
            }
        }
    }

    /**
     * Puts the probe into all three lookup maps and the adapter map. The panel itself is created
     * only when the LazyValue is first needed.
     */
    private LazyValue<ProbePanel> registerProbe(ProbeInfo probe)
    {
        // The action is created and stored before any panel exists, so recording can be toggled
        // for a probe whose panel was never opened. One LazyValue instance goes into both the ID
        // map and the key map, so a lookup by either returns the same panel.
        ProbeRecordAction action = new ProbeRecordAction(probe, this);
        adaptersByProbe.put(probe, action);

        LazyValue<ProbePanel> nodeValue = new LazyValue<>(() -> new ProbePanel(this, probe));
        nodesById.put(probe.getId(), nodeValue);
        nodesByKey.put(probe.getKey(), nodeValue);
        probeInfosById.put(probe.getId(), probe);

        ViewTab tab = new ViewTab(probe.getTitle(), ProbePanel.class, nodeValue);
        ViewSelector viewSelector = getViewSelector();
        // Without a view selector, the tab is only added to this view and the action is not handed
        // to the recording manager. RecordingManager's constructor registers whatever getAdapters
        // holds at that time.
        if (viewSelector != null) {
            viewSelector.addItemUnder(tab, findViewNode());
            // registerCustomProbe also puts the action in the ALL_CUSTOM group, so toggling that
            // group toggles this probe as well.
            getWindow().getRecordingManager().registerCustomProbe(action);
        }

        this.addTab(tab);

        return nodeValue;
    }

    /**
     * Removes the probe from the ID, info and key maps; its recording action stays in
     * adaptersByProbe.
     */
    private void removeProbe(ProbePanel panel)
    {
        int probeId = panel.getProbe().getId();
        nodesById.remove(probeId);
        probeInfosById.remove(probeId);
        nodesByKey.remove(panel.getProbe().getKey());

        // Scans this section's child nodes for the one that holds the panel, matching by identity.
        // A ValueItem whose value was not created yet is skipped, so the scan does not build
        // panels; other items are compared directly.
        for (Enumeration enumeration = findViewNode().children(); enumeration.hasMoreElements();) {
            ViewNode node = (ViewNode) enumeration.nextElement();
            ViewItem item = node.getItem();
            Object value;
            if (!(item instanceof ValueItem)) {
                value = item;
            } else {
                ValueItem valueItem = (ValueItem) item;
                if (!valueItem.isCreated()) {
                    continue;
                } else {
                    value = valueItem.get();
                }
            }

            if (value == panel) {
                getViewSelector().removeNode(node);
            }
        }

        // Removal from the view and dispose come last, after no map or selector node refers to the
        // panel any more.
        this.removePanel(panel);
        panel.dispose();
    }

    /**
     * Several ProbeManager items can be registered, one per category; the node whose item has the
     * identical category belongs to this instance. Throws if none matches, so this view must
     * already be placed in the selector.
     */
    private ViewNode findViewNode()
    {
        for (ViewNode node: getViewSelector().findNodes(getClass())) {
            if (((ProbeManager) node.getItem()).getCategory() == category) {
                return node;
            }
        }
        throw new RuntimeException("Probes section with category " + category + " is not registered in view selector");
    }

    private ViewSelector getViewSelector()
    {
        return getWindow().getMainPanel().getViewSelector();
    }

    @Override
    public Icon getIcon(boolean large)
    {
        return large ? ProbeIcons.getLargeIcon(category) : ProbeIcons.getSmallIcon(category);
    }

    @Override
    public String getKey()
    {
        return sectionKey;
    }

    /**
     * Live data goes only to panels that already exist; panels that were never created are not
     * built for it.
     */
    @Override
    public void onProfilingEvent(DataSet dataSet)
    {
        for (ProbePanel panel: getActiveNodes()) {
            panel.addData(dataSet);
        }
    }

    /**
     * Stores the connection's probe snapshot. Then, for every lazy value, created or not, it adds
     * a priority-100 listener that passes the data set to setProbeData.
     */
    @Override
    public void onProfilingEventData(DataSet dataSet, LoadConnection connection)
    {
        setSnapshot(connection.getProbeSnapshot());

        for (LazyValue node: nodesById.values()) {
            node.addListenerWithPriority(100, (Consumer<ProbePanel>) panel -> panel.setProbeData(dataSet));
        }
    }

    public void refreshSelected()
    {
        ProbePanel panel = getSelectedPanel();
        if (panel != null) {
            panel.refresh();
        }
    }

    private ProbePanel getSelectedPanel()
    {
        Object selected = getViewSelector().getSelectedValue();
        if (selected instanceof ProbePanel) {
            return (ProbePanel) selected;
        } else {
            return null;
        }
    }

    /**
     * Refreshes created panels that report isActive, skipping the selected one, which
     * refreshSelected covers.
     */
    public void refreshUnselected()
    {
        ProbePanel selected = getSelectedPanel();
        for (ProbePanel panel: getActiveNodes()) {
            if (panel.isActive() && panel != selected) {
                panel.refresh();
            }
        }
    }

    /**
     * For probe categories, builds a dummy probe with every feature turned on, so its container
     * lists every view a probe can have. The telemetry view is initialized before the panels are
     * returned. Each call also adds an action for the new dummy probe to adaptersByProbe. Other
     * categories export no tabs.
     */
    @Override
    public List<AutoUpdatable<SessionFrame>> getTabs()
    {
        if (category.isProbes()) {
            ProbeContainer container = createDummyProbeNode();
            List panels = container.getPanels();
            ((ProbeTelemetriesView) container.findView(TelemetryAction.class)).initialize();
            return panels;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Precondition: a probe panel is selected, as applyViewOption arranges before export.
     */
    @Override
    public List<? extends ValueHolder<AutoUpdatable<SessionFrame>>> getSelectedTabs()
    {
        ProbePanel panel = getSelectedPanel();
        assert panel != null;
        return panel.getDetail().getPanels();
    }

    /**
     * Returns false when there is no probeid option. Otherwise the value, as given and normalized,
     * is compared case-insensitively with every key. On a match, if the snapshot breakdown has
     * data and enables the recording check, the probe must have been recorded; if not, an error is
     * printed and false is returned. With no match, probe categories still answer true and other
     * categories false.
     */
    @Override
    public boolean isAvailable(ExportJob job)
    {
        String probeId = job.getOptions().getProperty(probeIdKey);
        if (probeId != null) {
            String normalizedId = ProbeDefinition.normalizeName(probeId);
            for (String key: nodesByKey.keySet()) {
                if (key.equalsIgnoreCase(probeId) || key.equalsIgnoreCase(normalizedId)) {
                    ProfilingController controller = getWindow().getController();
                    SnapshotData.RecordedState breakdown = controller.getBreakdown();
                    if (breakdown.hasData()) {
                        if (breakdown.isRecordingCheckEnabled()) {
                            if (hasNoRecordings(probeId, normalizedId, breakdown)) {
                                System.err.println("No " + breakdown.getRecordingDescription()+ " has been recorded in " + controller.getSnapshotFile().getName());
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
            return category.isProbes();
        } else {
            return false;
        }
    }

    /**
     * Creates a probe with all features enabled so that all probe views are available.
     */
    private ProbeContainer createDummyProbeNode()
    {
        // The anonymous subclass only fixes the name; the calls below switch on every feature so
        // that all probe views are built. The probe is kept out of the lookup maps. Its entries
        // are built right away instead of through a LazyValue.
        ProbeDefinition dummyDefinition = new ProbeDefinition()
        {
            @Override
            public String getProbeName()
            {
                return "dummy";
            }
        };
        dummyDefinition.customTypeNames();
        dummyDefinition.controlObjectView(true);
        dummyDefinition.telemetry(true);
        dummyDefinition.addCustomTelemetry("dummy", Unit.PLAIN, 0, "", false);
        dummyDefinition.payload(true);
        dummyDefinition.events(true);

        ProbeInfo dummyProbe = new ProbeInfo(dummyDefinition, getWindow());
        adaptersByProbe.put(dummyProbe, new ProbeRecordAction(dummyProbe, this));
        ProbePanel node = new ProbePanel(this, dummyProbe);
        dummyProbe.buildEntries(node);

        return new ProbeContainer(dummyProbe, node);
    }

    /**
     * Looks up the state by the raw ID, then by the normalized one; having no state at all counts
     * as not recorded.
     */
    private boolean hasNoRecordings(String probeId, String normalizedId, SnapshotData.RecordedState breakdown)
    {
        SnapshotData.ProbeRecordedState probeState = breakdown.getProbeState(probeId);
        if (probeState == null) {
            probeState = breakdown.getProbeState(normalizedId);
        }
        if (probeState == null) {
            return true;
        }
        return !probeState.isRecorded();
    }

    @Override
    public List<CliOption> getOptions()
    {
        return Collections.singletonList(probeIdOption);
    }

    /**
     * Requires a non-empty probeid. Each failure prints to stderr and returns false. After the
     * panel and view are selected, the view parses its own options and prepares the export, and
     * the controller's waitForUpdates is called before true is returned.
     */
    @Override
    public boolean applyViewOption(Properties options, String viewName)
    {
        String probeId = options.getProperty(probeIdKey);
        if (probeId == null || probeId.length() == 0) {
            System.err.println("Please specify the view option " + probeIdKey + " to select a specific probe");
            return false;
        }

        // Unlike isAvailable, these lookups are exact-case: first the raw ID, then the normalized
        // one. Either lookup creates the panel if needed.
        ProbePanel panel = findNodeByKey(probeId);
        if (panel == null) {
            panel = findNodeByKey(ProbeDefinition.normalizeName(probeId));
        }
        if (panel == null) {
            System.err.println("The probe with probe ID \"" + probeId + "\" could not be found in the snapshot.");
            return false;
        }
        // getSelectedTabs later relies on this selection.
        getViewSelector().selectItem((ViewItem) panel);

        ProbeContainer container = panel.getDetail();
        if (!container.selectView(viewName)) {
            System.err.println("The view name \"" + viewName + " could not be found for the probe with ID \"" + probeId + "\".");
            return false;
        }
        ProbeView probeView = container.getCurrentView();
        if (!probeView.parseOptions(options)) return false;

        probeView.prepareExport();
        getWindow().getController().waitForUpdates();

        return true;
    }

    /**
     * get creates the panel on the first lookup; an unknown key gives null.
     */
    private ProbePanel findNodeByKey(String key)
    {
        LazyValue node = nodesByKey.get(key);
        if (node != null) {
            return (ProbePanel) node.get();
        } else {
            return null;
        }
    }

    /**
     * Works like findNodeByKey but looks the probe up by ID; the panel is created if it does not
     * exist yet.
     */
    public ProbePanel findNodeById(int probeId)
    {
        LazyValue node = nodesById.get(probeId);
        if (node != null) {
            return (ProbePanel) node.get();
        } else {
            return null;
        }
    }

    /**
     * Both accessors hold the same lock, so a reader sees either the old or the new snapshot
     * reference.
     */
    public void setSnapshot(ProbeSnapshot snapshot)
    {
        synchronized (lock) {
            this.snapshot = snapshot;
        }
    }

    /**
     * Returns null when no snapshot is stored, for example after the session has stopped.
     */
    public ProbeSnapshotEntry getSnapshotEntry(int probeId)
    {
        synchronized (lock) {
            return snapshot != null ? snapshot.getEntry(probeId) : null;
        }
    }

    public ProbeRecordAction getAdapter(ProbeInfo probe)
    {
        return adaptersByProbe.get(probe);
    }

    /**
     * Returns the map's values view, so it reflects later additions and keeps registration order.
     */
    public Collection<ProbeRecordAction> getAdapters()
    {
        return adaptersByProbe.values();
    }
}
