/*
 * Holds one probe's metadata and derives from it the data keys, the ordered list of view nodes and
 * the per-session probe settings that the probe's panel and tab container use. create builds the
 * model and then calls buildNodes, which fills the node list, creates the GcTabContainer and
 * registers that container with the ProbePanel as a card. The recording flag lives in a
 * ProbeConfigSettings object stored in the session config under the probe name. Most display hooks
 * return fixed defaults and are overridable, and release drops the view and metadata when the
 * panel deactivates.
 */
package com.zendeno.frontend.probes2;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.HeaderModel;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.views.probes.nodes.ControlObjectsNode;
import com.zendeno.frontend.views.probes.nodes.ControlObjectsSelectionNode;
import com.zendeno.frontend.views.probes.nodes.PayloadHotspotsNode;
import com.zendeno.frontend.views.probes.nodes.PayloadNode;
import com.zendeno.frontend.views.probes.nodes.ProbeNodeBase;
import com.zendeno.frontend.views.probes.nodes.RecordEventsNode;
import com.zendeno.frontend.views.probes.nodes.TelemetryNode;
import com.zendeno.frontend.views.probes.nodes.TrackedObjectsNode;
import com.zendeno.frontend.probe.telemetry.TelemetryGroupView;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.ProbeSupport;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.probes.ProbeConfigSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

public class ProbeModel {
    private FrontendProbeMetaData agentProbe;
    private String probeName;
    private int probeId;

    /**
     * The constructor alone leaves the nodes and view empty, so buildNodes must follow. buildNodes
     * dereferences the metadata, so probe must not be null here, and the panel's owner must be a
     * ConfigSource.
     */
    public static ProbeModel create(FrontendProbeMetaData probe, ProbePanel panel) {
        ProbeModel model = new ProbeModel(probe, (ConfigSource) panel.getOwner());
        model.buildNodes(panel);
        return model;
    }

    private List<ProbeNodeBase> nodes = new ArrayList<>();
    private GcTabContainer view;
    private String pendingSelection;
    private ConfigSource session;
    private Object callTreeKey;
    private Object hotspotsKey;
    private Object eventsKey;

    /**
     * Builds no nodes. Callers other than create must call buildNodes before getView returns a
     * view or selectNode has any effect.
     */
    public ProbeModel(FrontendProbeMetaData probe, ConfigSource session) {
        this.session = session;
        this.initProbe(probe);
    }

    public FrontendProbeMetaData getProbeDef() {
        return this.agentProbe;
    }

    public Icon getEnabledIcon() {
        return ProbeIcons.loadSmallIcon(this.agentProbe.getIconName());
    }

    public Icon getDisabledIcon() {
        return ProbeIcons.loadLargeIcon(this.agentProbe.getIconName());
    }

    public GcTabContainer getView() {
        return this.view;
    }

    public void setPendingSelection(String name) {
        this.pendingSelection = name;
    }

    /**
     * Stores probe only the first time a non-null one arrives, and that is the only case that
     * returns true. Later non-null calls keep the stored metadata but still overwrite id, name and
     * keys. For a probe named p the keys become p#callTree, p#hotspots and p#events.
     */
    public boolean initProbe(FrontendProbeMetaData probe) {
        boolean changed = agentProbe == null && probe != null;
        if (changed) {
            agentProbe = probe;
        }

        if (probe != null) {
            this.probeId = probe.getId();
            this.probeName = probe.getProbeName();
            this.callTreeKey = this.probeName + "#callTree";
            this.hotspotsKey = this.probeName + "#hotspots";
            this.eventsKey = this.probeName + "#events";
        }

        return changed;
    }

    public Object getCallTreeKey() {
        return this.callTreeKey;
    }

    public Object getHotspotsKey() {
        return this.hotspotsKey;
    }

    public Object getEventsKey() {
        return this.eventsKey;
    }

    /**
     * Rebuilds the nodes from scratch in a fixed order: control-object selection, control objects,
     * payload, payload hotspots, leading hook, telemetry, trailing hook, record events, tracked
     * objects. The view is created only after the list is complete.
     */
    public void buildNodes(ProbePanel panel) {
        this.nodes.clear();
        if (this.agentProbe.isControlObjectView()) {
            if (this.agentProbe.hasControlObjectSelection()) {
                this.nodes.add(new ControlObjectsSelectionNode(this));
            }

            this.nodes.add(new ControlObjectsNode(this));
        }

        if (this.agentProbe.isPayload()) {
            // isPayloadAllowed returns false by default, so PayloadNode is added for every payload
            // probe unless a subclass overrides it.
            if (!this.isPayloadAllowed()) {
                this.nodes.add(new PayloadNode(this));
            }

            if (this.agentProbe.isPayloadHotspots()) {
                this.nodes.add(new PayloadHotspotsNode(this));
            }
        }

        this.addLeadingNodes(this.nodes);
        if (this.agentProbe.isTelemetry()) {
            this.nodes.add(new TelemetryNode(this));
        }

        this.addTrailingNodes(this.nodes);
        if (this.agentProbe.isRecordEvents()) {
            this.nodes.add(new RecordEventsNode(this));
        }

        // Tracked objects are left out when the owning probes section is in JFR mode, even if the
        // probe lists trackable objects.
        if (!this.agentProbe.getTrackableObjects().isEmpty() && !panel.getProbesSection().isJfr()) {
            this.nodes.add(new TrackedObjectsNode(this));
        }

        this.view = new GcTabContainer(this, panel);
        // The new view becomes a card named after the probe, and any different view the panel held
        // before is detached.
        panel.setProbe(this);
        // A selection requested before the view existed is applied now, without notification.
        if (this.pendingSelection != null) {
            this.selectNode(this.pendingSelection, false);
        }

    }

    /**
     * Empty hook called after the telemetry node and before record events, letting subclasses
     * insert nodes at that point.
     */
    protected void addTrailingNodes(List<ProbeNodeBase> list) {
    }

    protected boolean isPayloadAllowed() {
        return false;
    }

    /**
     * Empty hook called after the payload nodes and before the telemetry node.
     */
    protected void addLeadingNodes(List<ProbeNodeBase> list) {
    }

    /**
     * Returns early before buildNodes or after release. An unknown name falls back to the view's
     * pending name, and if that is not found either, nothing is selected.
     */
    public void selectNode(String name, boolean notify) {
        if (this.view == null) {
            return;
        }

        ProbeNodeList nodeList = this.view.getNodeList();
        ProbeNodeBase node = nodeList.findNode(name);
        if (node == null) {
            name = this.view.getPendingName();
            node = nodeList.findNode(name);
        }

        if (node != null) {
            nodeList.select(node);
            this.view.selectNode(name, notify);
        }

    }

    public boolean hasProbeDef() {
        return this.agentProbe != null;
    }

    public String getName() {
        // After release the metadata is null, so the <unknown> placeholder is returned.
        return this.agentProbe != null ? this.agentProbe.getName() : "<unknown>";
    }

    public String getTypeName() {
        return "Probe";
    }

    public String getProbeName() {
        return this.probeName;
    }

    public List<ProbeNodeBase> getNodeList() {
        return this.nodes;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Reads the record-events flag from the session's settings. Returns false when the session has
     * no config.
     */
    public boolean isRecording() {
        ProbeConfigSettings settings = this.getProbeSettings();
        return settings != null ? settings.isRecordEvents() : false;
    }

    /**
     * Ignored when the session has no config, because getProbeSettings then returns null.
     */
    public void setRecording(boolean recording) {
        ProbeConfigSettings settings = this.getProbeSettings();
        if (settings != null) {
            settings.setRecordEvents(recording);
        }

    }

    @Override
    public String toString() {
        return this.agentProbe.getName();
    }

    public int getId() {
        return this.probeId;
    }

    public String getCategory() {
        return this.agentProbe.getCategory();
    }

    public String getSubtitle() {
        return this.agentProbe.getSubtitle();
    }

    public String getNameColumnLabel() {
        return Messages.getString("name.column");
    }

    public String getTooltip() {
        return this.agentProbe.getDescription();
    }

    /**
     * With the default false, ProbePanel.updateProbe always takes its inner branch. There the card
     * depends on forceShow, an active record or a read-only session.
     */
    public boolean isNodeSupported(int version) {
        return false;
    }

    public ProbeSupport.AttachStatus getAvailability(AgentCapabilities capabilities) {
        return ProbeSupport.AttachStatus.YES;
    }

    public String getStatusText(boolean active, AgentCapabilities capabilities) {
        return null;
    }

    public Icon getNodeIcon(String name) {
        return null;
    }

    public String getHelpText() {
        return null;
    }

    public String getTitle(boolean active) {
        return null;
    }

    public String formatLabel(String text) {
        return StyledLabelUtil.toStyledLabel(text);
    }

    public String toDisplayName(String name) {
        return name;
    }

    public Icon getNodeIconAt(int index) {
        return null;
    }

    /**
     * Afterwards hasProbeDef is false, which ProbePanel.updateRecords checks, and selectNode
     * returns early.
     */
    public void release() {
        this.view = null;
        this.agentProbe = null;
    }

    public ProfileObserver createDetailView(GcTabContainer tab) {
        return new ControlObjectsView(tab);
    }

    public boolean[] getColumnFlags() {
        return null;
    }

    public String getCategoryLabel() {
        return this.getCategory();
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isSortable() {
        return true;
    }

    public boolean isReadonly() {
        return false;
    }

    /**
     * computeIfAbsent is keyed by probe name, so all calls for one name share the first settings
     * object stored. createProbeSettings runs only when no settings exist yet, and null is
     * returned without a session config.
     */
    protected ProbeConfigSettings getProbeSettings() {
        SessionConfig sessionConf = this.session.getSessionConf();
        if (sessionConf == null) {
            return null;
        } else {
            return (ProbeConfigSettings) sessionConf.getProbeConfigs().computeIfAbsent(this.getProbeName(), (key) -> {
                return this.createProbeSettings();
            });
        }
    }

    protected ProbeConfigSettings createProbeSettings() {
        return new ProbeConfigSettings(this.getProbeName());
    }

    public HeaderModel createHeaderModel(ProbePanel panel) {
        return null;
    }

    public Collection<GcTabContainer.Anchor> getAnchors() {
        return Collections.emptySet();
    }

    public ProfileObserver createTelemetryView(GcTabContainer tab) {
        return new TelemetryGroupView(tab);
    }

    public FrontendProbeMetaData getUnsupportedProbe() {
        throw new IllegalStateException();
    }
}
