/*
 * Provides the dialog for choosing what a probe tracker should follow. It offers a control-object
 * table tab and a hot-spot tree tab, and each is built only when the probe definition supports it.
 * createControls must build the tabs and the tabbed pane before bindEvents and createContent use
 * them. Every query about the selection (the tracking info, the OK-button state, refreshes) goes
 * to whichever tab is currently selected. That tab is read as a TrackingSource, so each tab panel
 * must implement that type.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.CustomTabbedPane;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ProbeTrackerTabs extends TitledActionPanel {

    private static final int PREFERRED_WIDTH = 600;
    private static final int PREFERRED_HEIGHT = 1000;

    private GcTabContainer context;
    private TrackingTablePanel controlObjectTab;
    private TrackingTreePanel hotSpotTab;
    private JTabbedPane tabbedPane;

    public ProbeTrackerTabs(GcTabContainer context) {
        super(context.getViewPanel().getContext());
        this.context = context;

        initialize(context.getViewPanel().getContext(), ProbeMessages.getString("probe.tracker.element.title"));
    }

    @Override
    protected int getInitialWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getInitialHeight() {
        return PREFERRED_HEIGHT;
    }

    @Override
    protected void createControls() {
        super.createControls();

        FrontendProbeMetaData probeConfig = context.getProbeModel().getProbeDef();
        Collection<?> trackableObjects = probeConfig.getTrackableObjects();
        // Both conditions must hold: the object type must be trackable and the control-object view
        // must be enabled; if either fails, the field stays null and no tab is added.
        if (trackableObjects.contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID) && probeConfig.isControlObjectView()) {
            controlObjectTab = new TrackingTablePanel(this, context);
        }
        // The hot-spot tab needs both HOTSPOT tracking support and a payload-carrying probe.
        if (trackableObjects.contains(ProbeObjectType.HOTSPOT) && probeConfig.isPayload()) {
            hotSpotTab = new TrackingTreePanel(this, context);
        }

        tabbedPane = new CustomTabbedPane();
    }

    @Override
    protected void bindEvents() {
        super.bindEvents();

        // Switching tabs lets the newly shown tab recompute its own state, for example whether OK
        // should be enabled.
        tabbedPane.addChangeListener(e -> refreshSelectedTab());
    }

    @Override
    protected JComponent createContent() {
        JPanel containerPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[grow]"));

        // Only tabs that were created in createControls are added, so the pane may hold one tab,
        // two, or none.
        if (controlObjectTab != null) {
            tabbedPane.addTab(context.getProbeModel().getCategory(), controlObjectTab);
        }
        if (hotSpotTab != null) {
            tabbedPane.addTab(ProbeMessages.getString("hot.spots.tab"), hotSpotTab);
        }

        containerPanel.add(tabbedPane, "grow");
        return containerPanel;
    }

    private void refreshSelectedTab() {
        selectedTab().onSelectionChanged();
    }

    @Override
    protected String getTooltip() {
        return ProbeMessages.getString("select.tracked.elements.label");
    }

    @Override
    protected boolean validateInput() {
        // OK is refused, and the dialog stays open with a message, while the selected tab has
        // nothing chosen.
        if (getTrackingInfo() == null) {
            DialogUtil.showMessage(getDialogWindow(), ProbeMessages.getString("select.tracked.elements.alert"), null, 2);
            return false;
        }
        return true;
    }

    public TrackingInfo getTrackingInfo() {
        return selectedTab().getTrackingInfo();
    }

    private TrackingSource selectedTab() {
        return (TrackingSource)tabbedPane.getSelectedComponent();
    }

    /**
     * When the dialog is shown, the selected tab and the data of both tabs are refreshed first, so
     * the dialog never opens showing stale contents.
     */
    @Override
    public void setDialogVisible(boolean visible) {
        if (visible) {
            refreshSelectedTab();

            if (controlObjectTab != null) {
                controlObjectTab.refreshData();
            }
            if (hotSpotTab != null) {
                hotSpotTab.refreshData();
            }
        }

        super.setDialogVisible(visible);
    }

    /**
     * Only the tab in front controls the OK button, so a background tab reporting its state cannot
     * enable or disable it.
     */
    public void setEnabledForTab(TrackingSource tab, boolean enabled) {
        if (tab == selectedTab()) {
            getOkButton().setEnabled(enabled);
        }
    }

    @Override
    public void closeDialog() {
        super.closeDialog();
    }
}
