/*
 * Dialog in which the user picks what the probe tracker should follow. It offers up to two tabs: a
 * control-object table and a hot-spot tree. Each tab is added only when the probe session's
 * payload lists that object type and enables the matching view. The tab currently shown decides
 * everything: getTrackingInfo asks it, only its reports change the OK button, and switching tabs
 * makes the new tab report again. createTabs must run before addListeners and createContentPanel,
 * because both use the tabbed pane that it creates.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.probe.common.dialog.BaseSelectionDialog;
import com.zendeno.frontend.probes.ProbeCard;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class TrackerSelectionDialog extends BaseSelectionDialog {

    private static final String VIEW_ID = "zendeno.views.probes.timeLine";

    /**
     * Default size of 600 by 1000 pixels, returned to the base dialog.
     */
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 1000;

    private ProbeCard probeCard;
    private TrackerSelectionTable controlObjectPanel;
    private HotSpotSelectionPanel hotSpotPanel;
    private JTabbedPane tabbedPane;

    public TrackerSelectionDialog(ProbeCard probeCard) {
        super(probeCard.getFrontend().getWindow());
        this.probeCard = probeCard;
        setDialogTitle(probeCard.getFrontend().getWindow(), "Probe Tracker Element Selection");
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void createTabs() {
        super.createTabs();
        PayloadEntry payloadEntry = probeCard.getProbeSession().getPayloadEntry();
        Collection trackableObjects = payloadEntry.getTrackableObjects();
        // Control objects need both their trackable type and the control-object view flag, while
        // hot spots need their type and isPayload. Either panel can stay null, and the tabbed pane
        // is created in every case.
        if (trackableObjects.contains(ProbeObjectType.CONTROL_OBJECT_FROM_ID) && payloadEntry.isControlObjectView()) {
            controlObjectPanel = new TrackerSelectionTable(this, probeCard);
        }
        if (trackableObjects.contains(ProbeObjectType.HOTSPOT) && payloadEntry.isPayload()) {
            hotSpotPanel = new HotSpotSelectionPanel(this, probeCard);
        }
        tabbedPane = new JTabbedPane();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Switching tabs makes the newly shown panel report its selection, because the OK
                // state from the previous tab no longer applies.
                refreshSelection();
            }
        });
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[grow]", "[grow]"));
        if (controlObjectPanel != null) {
            // The control-object tab is titled with the probe session's title.
            tabbedPane.addTab(probeCard.getProbeSession().getTitle(), controlObjectPanel);
        }
        if (hotSpotPanel != null) {
            tabbedPane.addTab("Hot Spots", hotSpotPanel);
        }
        contentPanel.add(tabbedPane, "grow");
        return contentPanel;
    }

    private void refreshSelection() {
        getSelectedPanel().notifySelectionChanged();
    }

    @Override
    protected String getInstructionText() {
        return "Select elements to be tracked:";
    }

    @Override
    protected String getViewId() {
        return VIEW_ID;
    }

    @Override
    protected boolean validateSelection() {
        // A null tracking info from the shown tab means nothing usable is selected. In that case
        // the user is warned and false is returned.
        if (getTrackingInfo() == null) {
            GuiHelper.showMessage(getParentComponent(), "Please select one or more elements to be tracked.", JOptionPane.WARNING_MESSAGE);
            return false;
        } else {
            return true;
        }
    }

    public TrackingInfo getTrackingInfo() {
        return getSelectedPanel().getTrackingInfo();
    }

    private TrackingInfoSource getSelectedPanel() {
        // The cast requires the selected tab to implement TrackingInfoSource, as
        // HotSpotSelectionPanel does.
        return (TrackingInfoSource) tabbedPane.getSelectedComponent();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Each time the dialog is shown, the OK state is recomputed and every existing panel
        // reloads its hot spots before the base class handles the visibility change.
        if (visible) {
            refreshSelection();
            if (controlObjectPanel != null) {
                controlObjectPanel.refreshHotSpots();
            }
            if (hotSpotPanel != null) {
                hotSpotPanel.refreshHotSpots();
            }
        }
        super.onVisibilityChanged(visible);
    }

    public void updateOkEnabled(TrackingInfoSource senderPane, boolean isEnabled) {
        // Reports from a tab that is not shown are ignored, so a hidden tab's selection can
        // neither enable nor disable OK.
        if (senderPane == getSelectedPanel()) {
            getOkButton().setEnabled(isEnabled);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
    }
}
