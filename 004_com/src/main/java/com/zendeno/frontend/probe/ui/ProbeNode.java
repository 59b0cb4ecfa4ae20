/*
 * Adapts a backend ProbeType to the ProbeDescriptor interface that the probe views use, and most
 * overrides read a value straight from probeType. Answers that depend on settings go through
 * getProbeConf and fall back to the base class, or to false, when it is null; createProbeConf here
 * returns null. A few probe types get special handling: their own icons for persistence, a
 * dedicated view for the class loader, an extra connection leaks action for JDBC and a timing
 * section for the HTTP client probe.
 */
package com.zendeno.frontend.probe.ui;

import com.zendeno.frontend.probes2.ProbeIcons;
import com.welneria.framework.gui.PanelSection;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.ProbeRegistry;
import com.zendeno.backend.settings.ProbeSettings;
import com.zendeno.core.config.AgentCapabilities;
import com.zendeno.frontend.j.icons.PersistenceIcons;
import com.zendeno.frontend.probe.common.ToolbarIcons;
import com.zendeno.frontend.view.action.ConnectionLeaksAction;
import com.zendeno.frontend.view.action.ProbeAction;
import com.zendeno.frontend.probe.ui.objects.ClassLoaderView;

import java.util.List;

import javax.swing.Icon;

public class ProbeNode extends ProbeDescriptor {

    private ProbeType probeType;
    private PanelSection detailPanel;

    public ProbeNode(ProbeType probeType, ProbeRegistry registry) {
        // Passes null as the first base argument; the node's identity comes from probeType.
        super(null, registry);
        this.probeType = probeType;
    }

    public ProbeType getProbeType() {
        return probeType;
    }

    @Override
    public Icon getIcon() {
        return ProbeIcons.loadSmallIcon(probeType.getProbeId());
    }

    @Override
    public Icon getAltIcon() {
        return ProbeIcons.loadLargeIcon(probeType.getProbeId());
    }

    @Override
    protected boolean isPayloadHidden() {
        return probeType.isServletProbe();
    }

    @Override
    public String getDisplayName() {
        return probeType.toString();
    }

    @Override
    public String getTypeName() {
        return probeType.getDisplayName();
    }

    @Override
    public String getGroup() {
        return probeType.getName();
    }

    @Override
    public boolean[] getEnabledFlags() {
        // Uses the stored settings' flags when settings exist, otherwise the base class flags.
        ProbeSettings probeSettings = getProbeConf();
        if (probeSettings != null) {
            return probeSettings.getEnabledFlags();
        }
        return super.getEnabledFlags();
    }

    public void setModeFlag(boolean enabled, int mode) {
        // Does nothing when no settings exist.
        ProbeSettings probeSettings = getProbeConf();
        if (probeSettings != null) {
            probeSettings.setModeFlag(enabled, mode);
        }
    }

    @Override
    public boolean isSelectable() {
        // Without settings the node is never selectable.
        if (getProbeConf() != null) {
            return getProbeConf().isSelectable();
        }
        return false;
    }

    @Override
    public int getIndex() {
        return probeType.getId();
    }

    @Override
    public String getShortName() {
        return probeType.getObjectsKey();
    }

    @Override
    public String getProbeKey() {
        return probeType.getPhysicalObjectsKey();
    }

    @Override
    public boolean isExperimental() {
        return probeType.isJdbc();
    }

    @Override
    public boolean isRecordable() {
        return probeType.isClientProbe();
    }

    @Override
    public boolean supportsAttachMode() {
        return probeType.isServer();
    }

    @Override
    public String getFullName() {
        return probeType.getObjectKey();
    }

    @Override
    public String getNameColumnTitle() {
        return probeType.getHeaderKey();
    }

    @Override
    public String getDescription() {
        return probeType.getDescription();
    }

    @Override
    public boolean isIndexSupported(int mode) {
        return probeType.isLimitedTo(mode);
    }

    @Override
    public ProbeType.Availability getSupportLevel(AgentCapabilities caps) {
        return probeType.getAvailability(caps);
    }

    @Override
    public String getStatusText(boolean isRunning, AgentCapabilities caps) {
        return probeType.getUnavailableMessage(isRunning, caps);
    }

    @Override
    public Icon getIconFor(String iconName) {
        return ToolbarIcons.getIconFor(iconName, probeType, getAgentProbe());
    }

    @Override
    public String getTooltip(boolean isRunning) {
        return ToolbarIcons.getTooltip(probeType, isRunning);
    }

    @Override
    public String formatLabel(String text) {
        return ToolbarIcons.getLabel(text, getAgentProbe());
    }

    @Override
    public Icon getIconAt(int index) {
        // Only persistence probes use their own per-index icons; every other type defers to the
        // base class.
        if (probeType == ProbeType.PERSISTENCE) {
            return PersistenceIcons.getPersistenceIcon(index);
        }

        return super.getIconAt(index);
    }

    @Override
    public ProbeTab createView(ProbeContainerPanel parent) {
        // Class loader probes get a dedicated view; every other type uses the base class view
        // creation.
        if (probeType == ProbeType.CLASS_LOADER) {
            return new ClassLoaderView(parent);
        }

        return super.createView(parent);
    }

    @Override
    public String toString() {
        return probeType.toString();
    }

    @Override
    protected void addExtraItems(List<ProbeAction> items) {
        super.addExtraItems(items);

        // For JDBC, the connection leaks action is appended after the base items, and only when
        // the agent probe reports at least one special event meta data entry.
        if (probeType == ProbeType.JDBC) {
            if (getAgentProbe().getSpecialEventMetaData().size() > 0) {
                items.add(new ConnectionLeaksAction(this));
            }
        }
    }

    @Override
    protected ProbeSettings createProbeConf() {
        return null;
    }

    @Override
    public PanelSection createToolbar(ProbeSessionView owner) {
        // The section is built once and cached. When createPanel returns null, as for every type
        // except HTTP_CLIENT, nothing is cached and the switch runs again on the next call, again
        // giving null.
        if (detailPanel == null) {
            detailPanel = createPanel(owner);
        }

        return detailPanel;
    }

    private PanelSection createPanel(ProbeSessionView owner) {
        switch (probeType) {
            case HTTP_CLIENT:
                return new HttpClientTimingSection(owner);
        }
        return null;
    }
}
