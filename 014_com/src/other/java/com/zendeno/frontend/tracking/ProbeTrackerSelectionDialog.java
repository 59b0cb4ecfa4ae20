/*
 * Dialog in which the user picks what a probe tracker should record. onCreate builds up to two
 * panels, depending on which object types the probe definition can track and on its flags: a table
 * for control objects and a tree for hot spots. createContent then puts whichever panels exist
 * into a tabbed pane. The selected tab, cast to TrackingSelection, is where the result comes from:
 * getTrackingInfo, the OK button state and tab-change notifications all go through it.
 */
package com.zendeno.frontend.tracking;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.summaryview.TitledPanelBase;
import com.zendeno.frontend.j.icons.ProbeContainer;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ProbeTrackerSelectionDialog extends TitledPanelBase {

    private static final int HEIGHT = 600;
    private static final int WIDTH = 1000;

    private ProbeContainer probeView;

    private TrackingTablePanel controlObjectPanel;
    private TrackingTreePanel hotSpotPanel;
    private JTabbedPane tabs;

    public ProbeTrackerSelectionDialog(ProbeContainer probeView) {
        super((SessionFrame) probeView.getHost().getHostFrame());
        this.probeView = probeView;
        init((SessionFrame) probeView.getHost().getHostFrame(), "Probe Tracker Element Selection");
    }

    @Override
    protected int getPreferredHeight() {
        return HEIGHT;
    }

    @Override
    protected int getPreferredWidth() {
        return WIDTH;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // The probe definition decides which tabs exist. A tab is built only when its object type
        // is trackable and the matching view flag is set, so a probe can end up with no tab at
        // all.
        final Probe3 profile = probeView.getProbeContext().getDefinition();

        final Collection<ProbeObjectType> supportedTypes = profile.getTrackableObjects();
        if (supportedTypes.contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID)) {
            if (profile.isControlObjectView()) {
                controlObjectPanel = new TrackingTablePanel(this, probeView);
            }
        }

        if (supportedTypes.contains(ProbeObjectType.HOTSPOT)) {
            if (profile.isPayload()) {
                hotSpotPanel = new TrackingTreePanel(this, probeView);
            }
        }

        // onBind and createContent both use this pane, so it must exist before either of them
        // runs.
        tabs = new JTabbedPane();
    }

    @Override
    protected void onBind() {
        super.onBind();
        tabs.addChangeListener(e -> onTabChanged());
    }

    @Override
    protected JComponent createContent() {
        final JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[grow]"));

        if (controlObjectPanel != null) {
            tabs.addTab(probeView.getProbeContext().getControlObjectName(), controlObjectPanel);
        }
        if (hotSpotPanel != null) {
            tabs.addTab("Hot Spots", hotSpotPanel);
        }

        panel.add(tabs, "grow");
        return panel;
    }

    /**
     * Asks the newly selected tab to announce its selection again. setOkEnabled only heeds the
     * selected tab, so whatever a hidden tab reported has no effect until that tab is selected.
     */
    private void onTabChanged() {
        getSelectedTab().notifySelectionChanged();
    }

    @Override
    protected String getTitleText() {
        return "Select elements to be tracked:";
    }

    @Override
    protected boolean canConfirm() {
        // A null result from the selected tab means nothing is selected, so the warning is shown
        // and false refuses confirmation.
        final TrackingInfo trackingInfo = getTrackingInfo();
        if (trackingInfo == null) {
            IconLoader.showMessage(getDialogComponent(), "Please select one or more elements to be tracked.", null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    public TrackingInfo getTrackingInfo() {
        return getSelectedTab().selectedTrackingInfo();
    }

    private TrackingSelection getSelectedTab() {
        // Returns null when the pane has no tabs, and throws ClassCastException if the selected
        // component is not a TrackingSelection.
        return (TrackingSelection) tabs.getSelectedComponent();
    }

    @Override
    public void setVisible2(boolean visible) {
        // Before the dialog is shown, the current tab re-announces its selection and each existing
        // panel is refreshed, so every showing starts from refreshed panels.
        if (visible) {
            onTabChanged();
            if (controlObjectPanel != null)
                controlObjectPanel.refresh2();
            if (hotSpotPanel != null)
                hotSpotPanel.refresh2();
        }
        super.setVisible2(visible);
    }

    public void setOkEnabled(TrackingSelection tab, boolean enabled) {
        // Only the selected tab may change the OK button; calls from any other tab are ignored.
        if (tab == getSelectedTab()) {
            getOkButton().setEnabled(enabled);
        }
    }

    @Override
    public void confirm() {
        super.confirm();
    }
}
