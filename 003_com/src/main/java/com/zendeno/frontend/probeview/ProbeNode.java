/*
 * Adapts a built-in Probe definition to the session probe configuration model used by the probe
 * view. Most queries pass straight through to the wrapped probe. Some probes get special handling:
 * persistence event icons, a heap walker event view for class loaders, extra tree nodes for JDBC
 * and GC, GC telemetry, and settings widgets for the HTTP client and Kafka probes. Recording state
 * and the enabled flag come from the settings object when one exists. A probe handle can only be
 * built for probes that are always enabled.
 */
package com.zendeno.frontend.probeview;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import com.welneria.framework.gui.PanelContributor;
import com.welneria.framework.gui.StyledText;
import com.zendeno.agent.probe.ProbeHandle;
import com.zendeno.config.ConfigSource;
import com.zendeno.config.Probe;
import com.zendeno.config.settings.ProbeSettings;
import com.zendeno.core.commands.ThreadFilter;
import com.zendeno.frontend.views.common.DumpTextHelper;
import com.zendeno.frontend.controlobjects.ControlObjectsHeapWalkerView;
import com.zendeno.frontend.views.probeview.special.nodes.GcCollectorNode;
import com.zendeno.frontend.views.probeview.special.nodes.GcHeapNode;
import com.zendeno.frontend.views.probeview.special.nodes.GcPauseNode;
import com.zendeno.frontend.views.probeview.special.nodes.GcSummaryNode;
import com.zendeno.frontend.views.probeview.special.telemetry.GcTelemetryConfigurer;
import com.zendeno.frontend.views.probeview.special.telemetry.GcTelemetryView;
import com.zendeno.frontend.views.probeview.tree.JdbcEventNode;
import com.zendeno.frontend.views.probeview.tree.ProbeTreeNode;

public class ProbeNode extends SessionProbeConfig {
    
    /**
     * Never reassigned after construction, and every switch below relies on it being non-null,
     * because a switch on a null enum throws NullPointerException.
     */
    private Probe probe;
    /**
     * Lazily created settings widget, cached after the first successful creation.
     */
    private PanelContributor widget;
    
    public ProbeNode(Probe probe, ConfigSource configSource) {
        // No parent is passed; identity such as key, title and type id comes from the wrapped
        // probe instead.
        super(null, configSource);
        this.probe = probe;
    }
    
    public Probe getProbe() {
        return probe;
    }

    @Override
    public Icon getIcon() {
        return ProbeIcons.getIcon(probe);
    }

    @Override
    public Icon getAltIcon() {
        return ProbeIcons.getAltIcon(probe);
    }

    @Override
    protected boolean isEnabledByDefault() {
        return probe.isEnabledByDefault();
    }

    @Override
    public String getTitle() {
        return probe.toString();
    }

    @Override
    public String getDisplayName() {
        return probe.getDisplayName();
    }

    @Override
    public String getKey() {
        return probe.getKey();
    }

    @Override
    public boolean[] getRecordingFlags() {
        // Recording flags come from the settings when they exist, otherwise from the superclass
        // default.
        ProbeSettings probeSettings = getSettings();
        if (probeSettings != null) {
            return probeSettings.getRecordingFlags();
        } else {
            return super.getRecordingFlags();
        }
    }

    public void setRecording(boolean recording, int recordingMode) {
        // Without settings this call does nothing, so the recording state is silently left
        // unchanged.
        ProbeSettings probeSettings = getSettings();
        if (probeSettings != null) {
            probeSettings.setRecording(recording, recordingMode);
        }
    }

    @Override
    public boolean isEnabled() {
        // Always-enabled probes report true even when no settings exist. Other probes are enabled
        // only if their settings say so, and are disabled when there are no settings.
        if (probe.isAlwaysEnabled()) {
            return true;
        } else if (getSettings() != null) {
            return getSettings().isEnabled();
        }
        return false;
    }

    @Override
    public int getTypeId() {
        return probe.getTypeId();
    }

    @Override
    public String getDescription() {
        return probe.getDescription();
    }

    @Override
    public String getShortDescription() {
        return probe.getShortDescription();
    }

    @Override
    public boolean supportsEvents() {
        return probe.supportsEvents();
    }

    @Override
    public boolean supportsHotSpots() {
        return probe.supportsHotSpots();
    }

    @Override
    public boolean supportsTelemetry() {
        return probe.supportsTelemetry();
    }

    @Override
    public String getEventName() {
        return probe.getEventName();
    }

    @Override
    public String getPluralEventName() {
        return probe.getPluralEventName();
    }

    @Override
    public String getHelpTopic() {
        return probe.getHelpTopic();
    }

    @Override
    public boolean isSupported(int jvmArch) {
        return probe.isSupported(jvmArch);
    }

    @Override
    public Probe.Availability getAvailability(ThreadFilter filter) {
        return probe.getAvailability(filter);
    }

    @Override
    public String getUnavailableMessage(boolean isProbe, ThreadFilter filter) {
        return probe.getUnavailableMessage(isProbe, filter);
    }

    @Override
    public StyledText createInfoText(String group) {
        return DumpTextHelper.createInfoText(group, probe, getConfigSource());
    }

    @Override
    public String getEventLabel(boolean plural) {
        return DumpTextHelper.getEventLabel(probe, plural);
    }

    @Override
    public String formatGroupName(String groupName) {
        return DumpTextHelper.formatGroupName(groupName, getConfigSource());
    }

    @Override
    public String formatFieldName(String queldName) {
        return DumpTextHelper.formatFieldName(queldName, getConfigSource());
    }

    @Override
    public Icon getEventIcon(int record) {
        // Only the persistence probe maps records to its own icons; every other probe uses the
        // inherited icon.
        if (probe == Probe.PERSISTENCE) {
            return PersistenceIcons.getIcon(record);
        }
        return super.getEventIcon(record);
    }

    @Override
    public ProbeView createEventView(ProbeViewContainer container) {
        // Class loader events open a heap walker style view instead of the generic event view.
        if (probe == Probe.CLASS_LOADER) {
            return new ControlObjectsHeapWalkerView(container);
        }
        return super.createEventView(container);
    }

    @Override
    public String toString() {
        return probe.toString();
    }

    @Override
    protected void addViewNodes(List<ProbeTreeNode> list) {
        // The inherited nodes are added first, so the probe-specific nodes always come after them
        // in the tree.
        super.addViewNodes(list);
        switch (probe) {
            case JDBC:
                // The JDBC node is added only when the config source has special event metadata;
                // with an empty collection, JDBC shows just the inherited nodes.
                if (!getConfigSource().getSpecialEventMetaData().isEmpty()) {
                    list.add(new JdbcEventNode(this));
                }
                break;
            case GC:
                list.add(new GcSummaryNode(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected void addTelemetryNodes(List<ProbeTreeNode> list) {
        // GC gets three telemetry nodes, in the order pause, heap, collector, after the inherited
        // ones.
        super.addTelemetryNodes(list);
        switch (probe) {
            case GC:
                list.add(new GcPauseNode(this));
                list.add(new GcHeapNode(this));
                list.add(new GcCollectorNode(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected ProbeSettings createSettings() {
        // Always null, so this class never creates its own settings object.
        return null;
    }

    @Override
    public PanelContributor getPanelContributor(ProbeContext context) {
        // The context from the first call builds the widget, and later contexts are ignored. For
        // probes where createWidget returns null, the field stays null and creation is tried again
        // on every call.
        if (widget == null) {
            widget = createWidget(context);
        }
        return widget;
    }

    @Override
    public Collection<ProbeViewContainer.ExclusiveGroup> getExclusiveGroups() {
        switch (probe) {
            case GC:
                // For GC, the garbage collection view, the telemetry view and the GC summary form
                // one exclusive group.
                return Set.of(new ProbeViewContainer.ExclusiveGroup(List.of(
                        "GarbageCollection",
                        "telemetryView",
                        "GcSummary")));
            default:
                break;
        }
        return super.getExclusiveGroups();
    }

    @Override
    public ProbeView createTelemetryView(ProbeViewContainer container) {
        if (probe == Probe.GC) {
            return new GcTelemetryView(container);
        }
        return super.createTelemetryView(container);
    }

    @Override
    public ProbeHandle createProbeHandle() {
        // Only always-enabled probes may get a handle here; any other probe throws, with its enum
        // name as the message.
        if (!probe.isAlwaysEnabled()) {
            throw new IllegalStateException(probe.name());
        }
        // The handle gets an empty first argument plus the probe's key and type id. It is marked
        // as built in and cannot be deleted by the user.
        ProbeHandle propeConf = new ProbeHandle("", probe.getKey(), probe.getTypeId());
        propeConf.setCustom(false);
        propeConf.setDeletable(false);
        // Only the GC handle gets telemetry settings applied before it is returned.
        if (probe == Probe.GC) {
            GcTelemetryConfigurer.configure(propeConf);
        }
        return propeConf;
    }

    @Override
    public boolean isSelectable() {
        return probe.isSelectable();
    }

    @Override
    public boolean isConfigurable() {
        return probe.isConfigurable();
    }

    private PanelContributor createWidget(ProbeContext context) {
        // Both Kafka probes share one widget type. Any probe not listed gets no widget, and null
        // is returned.
        switch (probe) {
            case HTTP_CLIENT:
                return new HttpClientTimingWidget(context);
            case KAFKA_CONSUMER:
            case KAFKA_PRODUCER:
                return new KafkaClientWidget(context);
            default:
                return null;
        }
    }
}
