/*
 * Probe-tree node for one probe identified by a ProbeType. Most getters pass straight through to
 * that type. Flags and enabled state come from the probe configuration when one exists, with
 * built-in types always enabled. A few types get special handling: persistence icons, a class
 * loader view, extra JDBC and GC actions, GC view paths, a GC summary view and GC settings, plus
 * panel sections for the Kafka and HTTP client probes.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.PanelSection;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.common.ProbeCall;
import com.zendeno.common.ProbeType;
import com.zendeno.common.config.ProbeConf;
import com.zendeno.core.commands.MessageType;
import com.zendeno.frontend.views.probes.actions.ProbeAction;
import com.zendeno.frontend.views.probes.actions.SpecialEventsAction;
import com.zendeno.frontend.views.probes.classloader.ClassLoaderView;
import com.zendeno.frontend.views.probes.gc.actions.GcConfigurationAction;
import com.zendeno.frontend.views.probes.gc.actions.GcSummaryAction;
import com.zendeno.frontend.views.probes.gc.actions.GcTimelineAction;
import com.zendeno.frontend.views.probes.gc.actions.RunGcAction;
import com.zendeno.frontend.views.probes.gc.summary.GcSummaryConfig;
import com.zendeno.frontend.views.probes.gc.summary.GcSummaryView;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

/**
 * Represents a probe in the tree.
 */
public class ProbeTreeNode extends BaseProbeNode {

    /**
     * Almost every answer this node gives comes from this type.
     */
    private ProbeType probeType;

    /**
     * The panel section is created on the first getPanelSection call and cached. For types without
     * a section it stays null, so createPanel runs again on every call for those types.
     */
    private PanelSection panel;

    public ProbeTreeNode(ProbeType probeType, ProbeCall call) {
        super(null, call);
        this.probeType = probeType;
    }

    public ProbeType getProbeType() {
        return probeType;
    }

    @Override
    public Icon getIcon() {
        return ProbeIcons.getIcon(probeType);
    }

    @Override
    public Icon getLargeIcon() {
        return ProbeIcons.getLargeIcon(probeType);
    }

    @Override
    protected boolean isVisibleByDefault() {
        return probeType.isVisibleByDefault();
    }

    @Override
    public String getName() {
        return probeType.toString();
    }

    @Override
    public String getDescription() {
        return probeType.getDescription();
    }

    @Override
    public String getProbeClassName() {
        return probeType.getProbeClassName();
    }

    @Override
    public boolean[] getFlags() {
        // The configuration's flags take priority; the base class's flags are used only when there
        // is no configuration.
        ProbeConf probeConf = getProbeConf();
        if (probeConf != null) {
            return probeConf.getFlags();
        }
        else {
            return super.getFlags();
        }
    }

    public void applyFlag(boolean on, int flag) {
        ProbeConf probeConf = getProbeConf();
        if (probeConf != null) {
            // Without a configuration the flag change is dropped without notice.
            probeConf.setFlag(on, flag);
        }
    }

    @Override
    public boolean isEnabled() {
        // Built-in probes are always enabled. Any other probe is enabled only if it has a
        // configuration that says so, and it is disabled when there is none.
        if (probeType.isBuiltIn()) {
            return true;
        }
        else if (getProbeConf() != null) {
            return getProbeConf().isEnabled();
        }
        else {
            return false;
        }
    }

    @Override
    public int getId() {
        return probeType.getId();
    }

    @Override
    public String getSingularEventName() {
        return probeType.getSingularEventName();
    }

    @Override
    public String getPluralEventName() {
        return probeType.getPluralEventName();
    }

    @Override
    public boolean hasHotSpots() {
        return probeType.hasHotSpots();
    }

    @Override
    public boolean hasControlObjects() {
        return probeType.hasControlObjects();
    }

    @Override
    public boolean hasTimeline() {
        return probeType.hasTimeline();
    }

    @Override
    public String getControlObjectName() {
        return probeType.getControlObjectName();
    }

    @Override
    public String getControlObjectsName() {
        return probeType.getControlObjectsName();
    }

    @Override
    public String getHelpId() {
        return probeType.getHelpId();
    }

    @Override
    public boolean supportsFlag(int i) {
        return probeType.supportsFlag(i);
    }

    @Override
    public ProbeType.MessageInfo getMessageInfo(MessageType messageType) {
        return probeType.getMessageInfo(messageType);
    }

    @Override
    public String getMessageText(boolean showInstrumentation, MessageType messageType) {
        return probeType.getMessageText(showInstrumentation, messageType);
    }

    @Override
    public Icon getEventIcon(String s) {
        // The event icon is derived from the event string, the probe type and this node's
        // metadata.
        return com.zendeno.frontend.views.format.ProbeFormat.getIcon(s, probeType, getMetaData());
    }

    @Override
    public String getTitle(boolean showInstrumentation) {
        return com.zendeno.frontend.views.format.ProbeFormat.getTitle(probeType, showInstrumentation);
    }

    @Override
    public String formatName(String fqn) {
        return com.zendeno.frontend.views.format.ProbeFormat.formatName(fqn, getMetaData());
    }

    @Override
    public String formatShortName(String fqn) {
        return com.zendeno.frontend.views.format.ProbeFormat.formatShortName(fqn, getMetaData());
    }

    @Override
    public Icon getOperationIcon(int sampleColorIndex) {
        // For persistence probes the index is treated as an operation code and mapped through
        // PersistenceIcons, which can return null for codes it does not know.
        if (probeType == ProbeType.PERSISTENCE) {
            return PersistenceIcons.iconForOperation(sampleColorIndex);
        }
        else {
            return super.getOperationIcon(sampleColorIndex);
        }
    }

    @Override
    public NodeView createView(ViewContext ctx) {
        // Class loader probes get a dedicated view; every other type uses the base class's view.
        if (probeType == ProbeType.CLASS_LOADER) {
            return new ClassLoaderView(ctx);
        }
        else {
            return super.createView(ctx);
        }
    }

    @Override
    public String toString() {
        return probeType.toString();
    }

    @Override
    protected void addActions(List<ProbeAction> actions) {
        super.addActions(actions);
        // Only JDBC and GC add anything here; other types keep just the base actions. JDBC adds
        // its special-events action only when the metadata lists special events.
        switch (probeType) {
        case JDBC:
            if (!getMetaData().getSpecialEventMetaData().isEmpty()) {
                actions.add(new SpecialEventsAction(this));
            }
            break;
        case GC:
            actions.add(new RunGcAction(this));
            break;
        }
    }

    @Override
    protected void addAdditionalActions(List<ProbeAction> actions) {
        super.addAdditionalActions(actions);
        // GC gets summary, timeline and configuration actions in addition to the base class's
        // additional actions.
        switch (probeType) {
        case GC:
            actions.add(new GcSummaryAction(this));
            actions.add(new GcTimelineAction(this));
            actions.add(new GcConfigurationAction(this));
            break;
        }
    }

    @Override
    protected ProbeConf findProbeConf() {
        // This node supplies no configuration through this lookup.
        return null;
    }

    @Override
    public PanelSection getPanelSection(SessionContext ctx) {
        if (panel == null) {
            panel = createPanel(ctx);
        }
        return panel;
    }

    @Override
    public Collection<ViewContext.ViewPath> getViewPaths() {
        switch (probeType) {
        case GC:
            // GC always maps to a single fixed path ending at the GC summary telemetry view.
            return Set.of(new ViewContext.ViewPath(List.of("GarbageCollection", "telemetryView", "GcSummary")));
        default:
            return super.getViewPaths();
        }
    }

    @Override
    public NodeView createSummaryView(ViewContext ctx) {
        // GC shows its own summary view; other types use the base class's summary view.
        if (probeType == ProbeType.GC) {
            return new GcSummaryView(ctx);
        }
        return super.createSummaryView(ctx);
    }

    @Override
    public ProbeSettings createProbeSettings() {
        // Settings can only be created for built-in types; any other type throws, with the type
        // name as the message.
        if (!probeType.isBuiltIn()) {
            throw new IllegalStateException(probeType.name());
        }
        // The settings are created with an empty first argument and with the type's class name and
        // id. Events and the timeline start disabled.
        ProbeSettings settings = new ProbeSettings("", probeType.getProbeClassName(), probeType.getId());
        settings.setEventsEnabled(false);
        settings.setTimelineEnabled(false);

        switch (probeType) {
        case GC:
            // GC settings receive extra summary configuration on top of the defaults.
            GcSummaryConfig.configure(settings);
            break;
        }
        return settings;
    }

    private PanelSection createPanel(SessionContext ctx) {
        switch (probeType) {
        // Both Kafka types share one section class, which looks up the right settings through its
        // own configuration key.
        case KAFKA_PRODUCER:
        case KAFKA_CONSUMER:
            return new KafkaStreamsSection(ctx);
        case HTTP_CLIENT:
            return new HttpClientTimingSection(ctx);
        default:
            // Every other type has no panel section.
            return null;
        }
    }

}
