/*
 * Frontend description of one probe. It wraps the agent's probe metadata, builds the list of view
 * actions the probe offers, owns the container panel that shows them, and reads or writes the
 * probe's enabled flag in the session configuration. The usual order is create: the constructor
 * binds the metadata, then initialize builds the actions, creates the panel and registers it with
 * the session view as a card. A selection requested before the panel exists is kept and applied at
 * the end of initialize. reset drops the panel and the metadata, so the probe counts as unbound
 * until bindProbe runs again.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.probes2.ProbeIcons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.ToolbarComponent;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.SessionConfProvider;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.probes.ProbeSettings;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.frontend.view.action.CallTreeAction;
import com.zendeno.frontend.view.action.ControlObjectAction;
import com.zendeno.frontend.view.action.EventAction;
import com.zendeno.frontend.view.action.HotSpotAction;
import com.zendeno.frontend.view.action.ProbeAction;
import com.zendeno.frontend.view.action.TelemetryAction;
import com.zendeno.frontend.view.action.TimeLineAction;
import com.zendeno.frontend.view.action.TrackerAction;
import com.zendeno.frontend.probe.ui.tabs.DefaultProbeTab;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class ProbeDescriptor {

    private SessionConfProvider session;
    private ProbeMetaData2 agentProbe;
    private List<ProbeAction> items = new ArrayList<>();
    private ProbeContainerPanel view;
    private String pendingSelection;
    private int probeIndex;
    private String probeGroup;

    /**
     * The panel's owner must implement SessionConfProvider, or the cast throws ClassCastException.
     */
    public static ProbeDescriptor create(ProbeMetaData2 probe, ProbeSessionView panel) {
        ProbeDescriptor node = new ProbeDescriptor(probe, (SessionConfProvider)panel.getOwner());
        node.initialize(panel);
        return node;
    }


    public ProbeDescriptor(ProbeMetaData2 probe, SessionConfProvider session) {
        this.session = session;
        bindProbe(probe);
    }

    public ProbeMetaData2 getAgentProbe() {
        return agentProbe;
    }

    public Icon getIcon() {
        return ProbeIcons.loadSmallIcon(agentProbe.getIconId());
    }

    public Icon getAltIcon() {
        return ProbeIcons.loadLargeIcon(agentProbe.getIconId());
    }

    public ProbeContainerPanel getView() {
        return view;
    }

    public void setPendingSelection(String selection) {
        this.pendingSelection = selection;
    }

    /**
     * Keeps the first non-null metadata only, so a later probe never replaces it, though its id
     * and key still overwrite the index and group. Returns true only for the first binding:
     * unbound plus non-null gives true, while an already bound descriptor or a null probe gives
     * false.
     */
    public boolean bindProbe(ProbeMetaData2 probe) {
        boolean newlyBound = agentProbe == null && probe != null;
        if (newlyBound)
            agentProbe = probe;
        if (probe != null) {
            probeIndex = probe.getId();
            probeGroup = probe.getKey();
        }
        return newlyBound;
    }

    /**
     * Clears the list first, so a repeated call does not duplicate actions. The actions are added
     * in this order: timeline and control-object views, call tree and hot spots, subclass extras,
     * telemetry, events, then tracker.
     */
    public void initialize(ProbeSessionView panel) {
        items.clear();
        // The metadata must be bound before this call, or it fails with a NullPointerException.
        if (agentProbe.isControlObjectView()) {
            if (agentProbe.hasTimeline())
                items.add(new TimeLineAction(this));
            items.add(new ControlObjectAction(this));
        }
        if (agentProbe.isPayload()) {
            if (!isPayloadHidden())
                items.add(new CallTreeAction(this));
            if (agentProbe.isPayloadHotspots())
                items.add(new HotSpotAction(this));
        }
        addExtraItems(items);
        if (agentProbe.isTelemetry()) {
            items.add(new TelemetryAction(this));
        }
        if (agentProbe.isRecordEvents())
            items.add(new EventAction(this));
        // The tracker view is left out for snapshots and when the probe has no trackable objects.
        if (agentProbe.getTrackableObjects().size() > 0 && !panel.getSession().isSnapshot())
            items.add(new TrackerAction(this));
        // The panel is built only once the action list is complete; attachView then adds it as a
        // card keyed by the probe's group.
        view = new ProbeContainerPanel(this, panel);
        panel.attachView(this);

        if (pendingSelection != null)
            selectItem(pendingSelection, false);
    }

    /**
     * Hook for subclasses; returning true drops the call tree view while the hot spot view can
     * still be added.
     */
    protected boolean isPayloadHidden() {
        return false;
    }

    /**
     * Hook for subclasses to add actions after the payload views and before telemetry.
     */
    protected void addExtraItems(List<ProbeAction> list) {
    }

    /**
     * If the name matches no action, the panel's active view name is tried instead; if that also
     * matches nothing, the selection stays unchanged. Before initialize has created the panel this
     * does nothing, which is why initialize replays pendingSelection.
     */
    public void selectItem(String name, boolean id) {
        if (view == null)
            return;

        ProbeItemList panelx = view.getListener();
        ProbeAction px = panelx.findByName(name);
        if (px == null) {
            name = view.getActiveName();
            px = panelx.findByName(name);
        }
        if (px != null) {
            panelx.setSelectedAction(px);
            view.showTabAndRefresh(name, id);
        }
    }

    public boolean isBound() {
        return agentProbe != null;
    }

    public String getDisplayName() {
        return agentProbe != null ? agentProbe.getName() : "<unknown>";
    }

    public String getTypeName() {
        return "Probe";
    }

    public String getGroup() {
        return probeGroup;
    }

    public List<ProbeAction> getItems() {
        return items;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * False when there is no session configuration.
     */
    public boolean hasEnabledConf() {
        ProbeSettings config = getProbeConf();
        return config != null ? config.isEnabled() : false;
    }

    public void setConfEnabled(boolean enabled) {
        ProbeSettings probeSet = getProbeConf();
        if (probeSet != null)
            probeSet.setEnabled(enabled);
    }

    /**
     * Unlike getDisplayName, this needs bound metadata.
     */
    @Override
    public String toString() {
        return agentProbe.getName();
    }

    public int getIndex() {
        return probeIndex;
    }

    public String getShortName() {
        return agentProbe.getShortName();
    }

    public String getFullName() {
        return agentProbe.getFullName();
    }

    public String getNameColumnTitle() {
        return Messages.getString("name.column");
    }

    public String getDescription() {
        return agentProbe.getDescription();
    }

    /**
     * Base default: no version index is supported. As a result, the attach-capability and JVMTI
     * checks in ProbeSessionView.updateCard, which require this to be true, are skipped.
     */
    public boolean isIndexSupported(int index) {
        return false;
    }

    /**
     * Base default YES, so updateCard never shows the unsupported-VM card or the
     * availability-based attach-mode card for a plain descriptor.
     */
    public ProbeType.Availability getSupportLevel(AgentCapabilities settings) {
        return ProbeType.Availability.YES;
    }

    public String getStatusText(boolean isEnabled, AgentCapabilities capabilities) {
        return null;
    }

    public Icon getIconFor(String value) {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public String getTooltip(boolean selected) {
        return null;
    }

    public String escapeLabel(String text) {
        return StyledLabelUtil.escape(text);
    }

    public Icon getIconAt(int row) {
        return null;
    }

    /**
     * Afterwards isBound is false and getDisplayName returns the placeholder, while the index and
     * group keep their last values; initialize needs bindProbe to run again first.
     */
    public void reset() {
        view = null;
        agentProbe = null;
    }

    public ProbeTab createView(ProbeContainerPanel panel) {
        return new DefaultProbeTab(panel);
    }

    public boolean[] getEnabledFlags() {
        return null;
    }

    public String getProbeKey() {
        return getShortName();
    }

    public boolean isExperimental() {
        return false;
    }

    public boolean isRecordable() {
        return true;
    }

    public boolean supportsAttachMode() {
        return false;
    }


    // helpers
    protected ProbeSettings getProbeConf() {
        SessionConfig session = this.session.getSessionConf();
        if (session == null)
            return null;
        // Creates and stores settings for the group on first access, so a flag written by
        // setConfEnabled is found again by hasEnabledConf.
        return (ProbeSettings)session.getProbeSettings().computeIfAbsent(getGroup(), key -> createProbeConf());
    }

    /**
     * Subclasses can supply their own settings object; getProbeConf casts whatever is stored to
     * ProbeSettings.
     */
    protected ProbeSettings createProbeConf() {
        return new ProbeSettings(getGroup());
    }

    public ToolbarComponent createToolbar(ProbeSessionView panel) {
        return null;
    }
}
