/*
 * Models one profiling probe from its agent-side definition and builds the ordered list of view
 * actions that the definition's flags allow. create() runs the constructor, which sets the
 * definition, and then buildEntries, which reads it. buildEntries creates the ProbeContainer
 * detail and registers it with the ProbePanel through bindProbe. The probe's detail-on setting is
 * kept in the session's per-probe config map under the probe's name, and that entry is created on
 * first access. release() clears both the detail and the definition.
 */
package com.zendeno.frontend.j.icons;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.config.probe.ProbeConfig;
import com.zendeno.core.protocol.JvmVersion;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.view.action.CallTreeAction;
import com.zendeno.frontend.view.action.ControlObjectAction;
import com.zendeno.frontend.view.action.EventsAction;
import com.zendeno.frontend.view.action.HotSpotsAction;
import com.zendeno.frontend.view.action.TelemetryAction;
import com.zendeno.frontend.view.action.TimeLineAction;
import com.zendeno.frontend.view.action.TrackerAction;
import com.zendeno.frontend.view.action.ViewAction;
import com.zendeno.frontend.controlobjects.ui.ControlObjectsView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class Probe {
    private static final Icon SMALL_ICON = IconLoader.loadIcon("probes_16.png");
    private static final Icon LARGE_ICON = IconLoader.loadIcon("probes_24.png");
    /**
     * Set only on the first non-null definition passed to setDefinition, and cleared by release.
     */
    private ProbeDefinition definition;
    private String name;
    private int kind;

    /**
     * The order of steps matters: buildEntries dereferences the definition that the constructor
     * has just set. The panel's frame must be a SessionConfigHolder, or the cast fails with
     * ClassCastException.
     */
    public static Probe create(ProbeDefinition probe, ProbePanel frame) {
        Probe p = new Probe(probe, (SessionConfigHolder) frame.getFrame());
        p.buildEntries(frame);
        return p;
    }
    private List<ViewAction> entries = new ArrayList<>();
    private ProbeContainer detail;
    /**
     * Card to select once buildEntries has created the detail, because selectEntry does nothing
     * while detail is null.
     */
    private String pendingCardName;
    private SessionConfigHolder session;

    public Probe(ProbeDefinition definition, SessionConfigHolder session) {
        this.session = session;
        setDefinition(definition);
    }

    public ProbeDefinition getDefinition() {
        return definition;
    }

    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    public Icon getLargeIcon() {
        return LARGE_ICON;
    }

    public ProbeContainer getDetail() {
        return detail;
    }
    
    public void setPendingCardName(String cardName) {
        pendingCardName = cardName;
    }

    /**
     * The definition is stored only when none is held yet, but kind and name follow every non-null
     * argument. For example, a first call with D1 returns true and stores D1. A later call with D2
     * returns false and keeps D1, yet name becomes D2's id. A null argument changes nothing and
     * returns false.
     */
    public boolean setDefinition(ProbeDefinition newDefinition) {
        boolean changed = definition == null && newDefinition != null;
        if (changed) {
            definition = newDefinition;
        }
        if (newDefinition != null) {
            kind = newDefinition.getKind();
            name = newDefinition.getId();
        }
        return changed;
    }

    /**
     * Throws NullPointerException if no definition is set. The list is cleared first, so calling
     * this again rebuilds it rather than appending duplicates.
     */
    public void buildEntries(ProbePanel frame) {
        entries.clear();
        if (definition.isControlObjectView()) {
            entries.add(new TimeLineAction(this));
            entries.add(new ControlObjectAction(this));
        }
        if (definition.isPayload()) {
            // This base class is never compact, so every payload probe gets a call tree entry
            // unless a subclass overrides isCompact.
            if (!isCompact())
                entries.add(new CallTreeAction(this));
            if (definition.isPayloadHotspots())
                entries.add(new HotSpotsAction(this));
        }
        // The subclass hook runs after the payload entries and before the telemetry, events and
        // tracker entries, so whatever it adds lands in that position.
        addEntries(entries);
        if (definition.isTelemetry())
            entries.add(new TelemetryAction(this));
        if (definition.isRecordEvents())
            entries.add(new EventsAction(this));
        if (definition.getTrackableObjects().size() > 0)
            entries.add(new TrackerAction(this));
        // The detail must exist before bindProbe, because the panel reads getDetail to register
        // the card under this probe's name.
        detail = new ProbeContainer(this, frame);
        frame.bindProbe(this);
        if (pendingCardName != null) {
            selectEntry(pendingCardName, false);
        }
    }

    protected boolean isCompact() {
        return false;
    }

    protected void addEntries(List<ViewAction> entries) {
    }

    /**
     * If the named entry is missing, this falls back to the container's current key. If that also
     * has no entry, or the detail is null, nothing is selected.
     */
    public void selectEntry(String entryName, boolean refresh) {
        if (detail == null) {
            return;
        }
        ProbeList probeList = detail.getToolbar();
        ViewAction action = probeList.findEntry(entryName);
        if (action == null) {
            entryName = detail.getCurrentKey();
            action = probeList.findEntry(entryName);
        }
        if (action != null) {
            probeList.selectAction(action);
            detail.showView(entryName, refresh);
        }
    }

    public boolean hasDefinition() {
        return definition != null;
    }

    public String getDisplayName() {
        return definition != null ? definition.getName() : "<unknown>";
    }

    public String getTypeName() {
        return "Probe";
    }

    public String getName() {
        return name;
    }

    public List<ViewAction> getEntries() {
        return entries;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Reports false when the session has no config to read from.
     */
    public boolean isDetailOn() {
        ProbeConfig probeConf = getProbeConf();
        if (probeConf != null)
            return probeConf.isDetailOn();
        return false;
    }

    public void setDetailOn(boolean recording) {
        ProbeConfig probeConf = getProbeConf();
        if (probeConf != null)
            probeConf.setDetailOn(recording);
    }

    @Override
    public String toString() {
        return definition.getName();
    }

    public int getKind() {
        return kind;
    }

    public String getGroupTitle() {
        return "Control Objects";
    }

    public String getItemTitle() {
        return "Control Object";
    }

    public String getColumnName() {
        return "Name";
    }

    public String getDescription() {
        return definition.getDescription();
    }

    public boolean supports(int option) {
        return false;
    }

    public boolean isRestricted() {
        return false;
    }

    public String getLabel(boolean compact, JvmVersion jvmVersion) {
        return null;
    }

    public boolean isSelectable() {
        return false;
    }

    public Icon getIconFor(String name) {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    public String getTextFor(boolean compact) {
        return null;
    }

    public String toStyledLabel(String name) {
        return StyledLabelUtil.toLabelText(name);
    }

    public Icon getIconAt(int index) {
        return null;
    }

    /**
     * After this call, hasDefinition is false, getDisplayName returns "<unknown>" and selectEntry
     * does nothing. setDefinition may then store a new definition, because the field is null
     * again.
     */
    public void release() {
        detail = null;
        definition = null;
    }

    public ProbeView createView(ProbeContainer container) {
        return new ControlObjectsView(container);
    }

    public boolean[] getFlags() {
        return null;
    }

    public String getTitle() {
        return getGroupTitle();
    }

    public boolean isSortable() {
        return false;
    }

    public boolean isPrimary() {
        return true;
    }

    public boolean isHidden() {
        return false;
    }

    /**
     * Looks up this probe's config in the session config map, keyed by getName. If the key is
     * absent, computeIfAbsent stores the config from createConf, so later calls return the same
     * object. Returns null when the holder has no session config.
     */
    protected ProbeConfig getProbeConf() {
        SessionConfig sessionConfig = session.getSessionConf();
        if (sessionConfig == null)
            return null;
        return (ProbeConfig) sessionConfig.getProbeConfigs().computeIfAbsent(getName(),
                key -> createConf());
    }

    protected ProbeConfig createConf() {
        return new ProbeConfig(getName(), true);
    }

}
