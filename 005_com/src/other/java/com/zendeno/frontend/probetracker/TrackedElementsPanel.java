/*
 * Provides the row above the tracker chart: a combo of the tracked items plus add and remove
 * buttons. Each of the three components reports to the single actionPerformed handler, which sends
 * additions to the view's dialog, removals to the view after confirmation, and selection changes
 * to the view's chart. The view also drives the panel directly, adding and selecting items,
 * disabling the buttons, or selecting an index from the command line. The button states depend on
 * whether the event bus is offline and whether the combo holds any items.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackedElementsPanel extends JPanel implements ActionListener {

    public static final String ADD_FEED_NAME = "addFeed";
    public static final String REMOVE_FEED_NAME = "removeFeed";

    private ProbeTrackerView view;
    private GenericComboBox<TrackingInfo> trackingCombo;
    private JButton addButton;
    private JButton removeButton;

    public TrackedElementsPanel(ProbeTrackerView view) {
        this.view = view;

        createComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Dispatch is by event source, so each component needs exactly one registration with this
        // panel.
        if (source == addButton) {
            view.addTrackingFromDialog();
        } else if (source == removeButton) {
            deleteSelectedTracking();
        } else if (source == trackingCombo) {
            showSelectedTracking();
        }
    }

    public void setSelectedTracking(TrackingInfo ci) {
        trackingCombo.setSelectedItem(ci);
    }

    public TrackingInfo getSelectedTracking() {
        return (TrackingInfo)trackingCombo.getSelectedItem();
    }

    private void createComponents() {
        trackingCombo = new GenericComboBox<>();
        // The renderer gets the view so items can be shown with the view's styled descriptions.
        trackingCombo.setRenderer(new TrackingInfoRenderer(view, trackingCombo));

        addButton = new JButton(CommonIcons.addIcon);
        addButton.setToolTipText(ProbeMessages.getString("add.element.to.track.description"));
        // Adding is possible only while the event bus is not offline.
        addButton.setEnabled(!isSessionActive());
        addButton.setName(ADD_FEED_NAME);
        ToolbarAction.applySize(false, addButton);

        removeButton = new JButton(CommonIcons.removeIcon);
        removeButton.setToolTipText(ProbeMessages.getString("remove.tracked.element.description"));
        removeButton.setName(REMOVE_FEED_NAME);
        ToolbarAction.applySize(false, removeButton);

        updateButtons();
    }

    private void layoutComponents() {
        setLayout(new MigLayout(SwingUtils.getInsetsConstraint(SwingUtils.Side.TOP) + ", hidemode 3", "[][grow][][]", "[]"));
        setBackground(SwingUtils.getPanelBackground());
        add(new JLabel(Messages2.getString("show.label")));
        add(trackingCombo, "growx, wmin 20");
        add(addButton, "aligny bottom");
        add(removeButton, "gapleft 0, aligny bottom");
    }

    private void registerListeners() {
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        trackingCombo.addActionListener(this);
    }

    private void deleteSelectedTracking() {
        // An empty combo means there is nothing to remove, so no confirmation dialog is shown.
        if (trackingCombo.getItemCount() == 0) {
            return;
        }

        if (Dialogs.showConfirm(view.getDockWindow2(),
                Messages2.getString("confirm.delete.alert"),
                ProbeMessages.getString("confirm.delete.tracking.message"),
                ConfirmChoice3.YES, ConfirmChoice3.NO, 3) == ConfirmChoice3.NO) {
            return;
        }

        TrackingInfo selectedTracking = (TrackingInfo)trackingCombo.getSelectedItem();
        // The view first sends the removal and drops the state; only then is the item taken out of
        // the combo.
        view.removeTracking(selectedTracking);

        // Removing the selected item may change the combo's selection, which reaches
        // showSelectedTracking through the action listener.
        trackingCombo.removeItem(selectedTracking);
        updateButtons();
    }

    private void showSelectedTracking() {
        view.showSelectedTracking();
    }

    private void updateButtons() {
        // Removal requires the event bus to be online and at least one item in the combo.
        removeButton.setEnabled(!isSessionActive() && trackingCombo.getItemCount() > 0);
    }

    private boolean isSessionActive() {
        EventBus eventBus = view.getContext().getEventBus();
        return eventBus.isOffline();
    }

    /**
     * The items are added as given, with no check for duplicates.
     */
    public void addTrackings(Collection<TrackingInfo> trackings) {
        for (TrackingInfo tracking : trackings) {
            trackingCombo.addItem(tracking);
        }
        updateButtons();
    }

    public void addAndSelectTracking(TrackingInfo tracking) {
        trackingCombo.addItem(tracking);
        // Selecting the new item fires the combo's action event, so the view shows the new
        // tracking right away.
        trackingCombo.setSelectedItem(tracking);
        updateButtons();
    }

    public void disableButtons() {
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

    public boolean selectIndex(int index) {
        // The index must lie within 0 and itemCount-1; for example, with 3 items, index 3 returns
        // false and the selection stays unchanged.
        if (index < 0 || index >= trackingCombo.getItemCount()) {
            return false;
        }

        trackingCombo.setSelectedIndex(index);
        return true;
    }
}
