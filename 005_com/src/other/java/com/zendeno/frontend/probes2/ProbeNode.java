/*
 * Adapts a ProbeType to the ProbeModel contract. Names, keys, tooltips, availability and most
 * icons are taken straight from the type, and a few types get extra behaviour. GC gets extra
 * action nodes, an anchor, a telemetry body and a synthetic descriptor; JDBC may get an events
 * node; persistence uses operation icons; the class-loader type gets its own detail view; HTTP
 * client gets a timing toolbar. Per-probe settings come from getProbeConf, which may be null, and
 * every method here that reads it checks for that.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.PanelComponentProvider;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.frontend.bookmarks.EventLabels;
import com.zendeno.frontend.controlobjects.ClassLoaderWalkerNode;
import com.zendeno.frontend.gcaction.GarbageCollectionAction;
import com.zendeno.frontend.gcaction.GcConfigAction;
import com.zendeno.frontend.gcaction.GcFlagsAction;
import com.zendeno.frontend.gcaction.GcSummaryAction;
import com.zendeno.frontend.views.probes.gc.telemetry.GcProbeConfigurer;
import com.zendeno.frontend.views.probes.gc.telemetry.GcTelemetryView;
import com.zendeno.frontend.views.probes.nodes.JdbcEventsNode;
import com.zendeno.frontend.views.probes.nodes.ProbeHandler;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.probe.ProbeConfig;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class ProbeNode extends ProbeModel {
    private ProbeType probeType;
    /**
     * Toolbar provider built lazily by createToolbar; it stays null for every type except
     * HTTP_CLIENT.
     */
    private PanelComponentProvider panelBuilder;

    public ProbeNode(ProbeType probeType, ConfigSource configSource) {
        super(null, configSource);
        this.probeType = probeType;
    }

    public ProbeType getProbeType() {
        return this.probeType;
    }

    @Override
    public Icon getEnabledIcon() {
        return ProbeIcons.getSmallIcon(this.probeType);
    }

    @Override
    public Icon getDisabledIcon() {
        return ProbeIcons.getLargeIcon(this.probeType);
    }

    @Override
    protected boolean isPayloadAllowed() {
        // Payloads are allowed only for web-server probe types.
        return this.probeType.isWebServer();
    }

    @Override
    public String getName() {
        return this.probeType.toString();
    }

    @Override
    public String getTypeName() {
        return this.probeType.getShortName();
    }

    @Override
    public String getProbeName() {
        return this.probeType.getKey();
    }

    @Override
    public boolean[] getColumnFlags() {
        ProbeConfig probeConf = this.getProbeConf();
        // Without a probe config the base class flags are used; with one, the config's
        // record-special array is returned.
        return probeConf != null ? probeConf.getRecordSpecial() : super.getColumnFlags();
    }

    /**
     * Sets one entry of the config's record-special flags. Without a config the call is silently
     * ignored.
     */
    public void setState(boolean record, int index) {
        ProbeConfig probeConf = this.getProbeConf();
        if (probeConf != null) {
            probeConf.setRecordSpecial(record, index);
        }

    }

    @Override
    public boolean isEnabled() {
        // GC probes count as enabled regardless of configuration. Other types are enabled only
        // when a config exists and says so, so a missing config means disabled.
        if (this.probeType.isGc()) {
            return true;
        } else {
            return this.getProbeConf() != null ? this.getProbeConf().isEnabled() : false;
        }
    }

    @Override
    public int getId() {
        return this.probeType.getId();
    }

    @Override
    public String getCategory() {
        return this.probeType.getObjectsKey();
    }

    @Override
    public String getCategoryLabel() {
        return this.probeType.getPhysicalObjectsKey();
    }

    @Override
    public boolean isHidden() {
        return this.probeType.isJdbc();
    }

    @Override
    public boolean isSortable() {
        return this.probeType.isNotHttpServer();
    }

    @Override
    public boolean isReadonly() {
        return this.probeType.isHttpServer();
    }

    @Override
    public String getSubtitle() {
        return this.probeType.getObjectKey();
    }

    @Override
    public String getNameColumn() {
        return this.probeType.getHeaderKey();
    }

    @Override
    public String getTooltip() {
        return this.probeType.getDescription();
    }

    @Override
    public boolean isNodeSupported(int version) {
        return this.probeType.supportsVersion(version);
    }

    @Override
    public ProbeType.AttachStatus getAvailability(AgentCapabilities capabilities) {
        return this.probeType.getAttachStatus(capabilities);
    }

    @Override
    public String getStatusText(boolean verbose, AgentCapabilities capabilities) {
        return this.probeType.getUnavailableReason(verbose, capabilities);
    }

    @Override
    public Icon getNodeIcon(String label) {
        return EventLabels.getIcon(label, this.probeType, this.getProbeDef());
    }

    @Override
    public String getTitle(boolean plural) {
        return EventLabels.getStackTraceDescription(this.probeType, plural);
    }

    @Override
    public String formatLabel(String label) {
        return EventLabels.formatLabel(label, this.getProbeDef());
    }

    @Override
    public String toDisplayName(String label) {
        return EventLabels.stripLabelPrefix(label, this.getProbeDef());
    }

    @Override
    public Icon getNodeIconAt(int index) {
        // For persistence probes the node index is treated as an operation code, so indexes
        // outside 0 to 9 get no icon.
        return this.probeType == ProbeType.PERSISTENCE ? PersistenceIcons.getIconForOperation(index) : super.getNodeIconAt(index);
    }

    @Override
    public ProfileObserver createDetailView(GcTabContainer container) {
        return this.probeType == ProbeType.CLASS_LOADER ? new ClassLoaderWalkerNode(container) : super.createDetailView(container);
    }

    @Override
    public String toString() {
        return this.probeType.toString();
    }

    @Override
    protected void addLeadingNodes(List<ProbeHandler> handlers) {
        // The base nodes come first, and type-specific handlers are appended after them.
        super.addLeadingNodes(handlers);
        // Only JDBC and GC add anything here; other types fall out of the switch unchanged.
        switch(this.probeType) {
            case JDBC:
                // The JDBC events node is added only when the probe definition has special-event
                // metadata; otherwise JDBC adds nothing.
                if (!this.getProbeDef().getSpecialEventMetaData().isEmpty()) {
                    handlers.add(new JdbcEventsNode(this));
                }
                break;
            case GC:
                handlers.add(new GarbageCollectionAction(this));
        }

    }

    @Override
    protected void addTrailingNodes(List<ProbeHandler> handlers) {
        super.addTrailingNodes(handlers);
        // For GC, the summary, config and flags actions follow the base trailing nodes in that
        // order. The GC case falls into an empty default, so other types add nothing.
        switch(this.probeType) {
            case GC:
                handlers.add(new GcSummaryAction(this));
                handlers.add(new GcConfigAction(this));
                handlers.add(new GcFlagsAction(this));
            default:
        }
    }

    @Override
    protected ProbeConfig createProbeConf() {
        return null;
    }

    @Override
    public PanelComponentProvider createToolbar(ProbeView view) {
        // The provider from the first call is cached together with the view it was built for, so
        // later calls return it even when given a different view. A null result is not cached, so
        // non-HTTP types rebuild it on each call and still get null.
        if (this.panelBuilder == null) {
            this.panelBuilder = this.createView(view);
        }

        return this.panelBuilder;
    }

    @Override
    public Collection<GcTabContainer.Anchor> getAnchors() {
        switch(this.probeType) {
            case GC:
                // GC exposes one anchor that lists three tab names in this order.
                return Set.of(new GcTabContainer.Anchor(List.of("GarbageCollection", "telemetryView", "GcSummary")));
            default:
                return super.getAnchors();
        }
    }

    @Override
    public ProfileObserver createBody(GcTabContainer container) {
        return this.probeType == ProbeType.GC ? new GcTelemetryView(container) : super.createBody(container);
    }

    @Override
    public ProbeDescriptor getUnsupportedProbe() {
        // Only types for which isGc is true may request a synthetic descriptor. Any other type
        // throws IllegalStateException carrying the enum name.
        if (!this.probeType.isGc()) {
            throw new IllegalStateException(this.probeType.name());
        } else {
            ProbeDescriptor descriptor = new ProbeDescriptor("", this.probeType.getKey(), this.probeType.getId());
            // The descriptor starts with events and payloads off. Only the exact GC type then gets
            // GC-specific settings from GcProbeConfigurer.
            descriptor.setEventsEnabled(false);
            descriptor.setPayloadsEnabled(false);
            if (this.probeType == ProbeType.GC) {
                GcProbeConfigurer.configure(descriptor);
            }

            return descriptor;
        }
    }

    /**
     * HTTP_CLIENT is the only type that gets a toolbar panel.
     */
    private PanelComponentProvider createView(ProbeView view) {
        switch(this.probeType) {
            case HTTP_CLIENT:
                return new HttpTimingPanel(view);
            default:
                return null;
        }
    }
}
