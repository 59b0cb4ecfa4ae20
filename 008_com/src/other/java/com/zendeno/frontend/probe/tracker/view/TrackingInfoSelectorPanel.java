/*
 * Toolbar row of the probe tracker view, holding a combo of tracked elements plus add and remove
 * buttons. All three controls report to one actionPerformed, which dispatches on the event source
 * to the tracker view. The view pushes trackers in through the add methods, and combo action
 * events ask the view to refresh the tracking it shows. The constructor creates the components
 * first, lays them out next and registers listeners last, because each step uses the fields the
 * earlier one assigned.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.frontend.GuiHelper;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ButtonUtils;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackingInfoSelectorPanel extends JPanel implements ActionListener {

    private ProbeTrackerView controller;
    private JComboBox trackingCombo;
    private JButton addButton;
    private JButton removeButton;

    public TrackingInfoSelectorPanel(ProbeTrackerView controller) {
        this.controller = controller;

        createComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == addButton) {
            controller.startNewTracking();
        } else if (source == removeButton) {
            removeSelectedTracker();
        } else if (source == trackingCombo) {
            onTrackerSelected();
        }
    }

    public void setSelectedTracker(TrackingInfo trackingInfo) {
        trackingCombo.setSelectedItem(trackingInfo);
    }

    public TrackingInfo getSelectedTracker() {
        return (TrackingInfo) trackingCombo.getSelectedItem();
    }

    private void createComponents() {
        trackingCombo = SwingLafUtils.applyComboBoxStyle(new JComboBox());
        // The renderer needs the view to build each item's description.
        trackingCombo.setRenderer(new TrackingInfoRenderer(controller, trackingCombo));

        addButton = new JButton(ButtonIcons.ADD);
        addButton.setToolTipText("Add a new element to track");
        // The add button's state is taken from the settings only here at construction. Later
        // updates touch just the remove button.
        addButton.setEnabled(!isTrackingDisabled());
        addButton.setName("addFeed");
        ButtonUtils.configureToolButton(false, addButton);

        removeButton = new JButton(ButtonIcons.REMOVE);
        removeButton.setToolTipText("Remove the currently tracked element");
        removeButton.setName("removeFeed");
        ButtonUtils.configureToolButton(false, removeButton);
        updateRemoveButton();
    }

    private void layoutComponents() {
        // With hidemode 3, hidden components take no space. The columns hold the label, the
        // growing combo and then the two buttons, and gapleft 0 keeps remove flush against add.
        setLayout(new MigLayout("insets 5, hidemode 3", "[][grow][][]", "[]"));
        add(new JLabel("Show:"), "newline");
        add(trackingCombo, "growx");
        add(addButton, "aligny bottom");
        add(removeButton, "gapleft 0, aligny bottom");
    }

    private void registerListeners() {
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        trackingCombo.addActionListener(this);
    }

    private void removeSelectedTracker() {
        // With an empty combo there is nothing to remove, so no prompt appears.
        if (trackingCombo.getItemCount() == 0) {
            return;
        }
        YesNo result = GuiHelper.selectEnum(controller.getOwner(), "Really stop tracking the current selection?",
                YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
        // Only an explicit NO cancels the removal, so any other result from selectEnum goes ahead.
        if (result == YesNo.NO) {
            return;
        }

        TrackingInfo selectedItem = (TrackingInfo) trackingCombo.getSelectedItem();
        // The view stops tracking before the item leaves the combo, so the item passed is still
        // the selected one.
        controller.stopTracking(selectedItem);
        trackingCombo.removeItem(selectedItem);
        updateRemoveButton();
    }

    private void onTrackerSelected() {
        // Runs on every combo action event, including the programmatic setSelectedItem calls made
        // by setSelectedTracker and addTrackingInfo.
        controller.refreshTrackingSelection();
    }

    private void updateRemoveButton() {
        // Remove requires tracking to be enabled in the settings and at least one item in the
        // combo. It is recomputed after each add or remove.
        removeButton.setEnabled(!isTrackingDisabled() && trackingCombo.getItemCount() > 0);
    }

    private boolean isTrackingDisabled() {
        return controller.getWindow().getSettings().isDisabled();
    }

    public void addTrackingInfos(Collection<TrackingInfo> trackingInfos) {
        // Items are appended without choosing a selection, and only the remove button is refreshed
        // afterwards.
        for (TrackingInfo trackingInfo : trackingInfos) {
            trackingCombo.addItem(trackingInfo);
        }
        updateRemoveButton();
    }

    public void addTrackingInfo(TrackingInfo trackingInfo) {
        trackingCombo.addItem(trackingInfo);
        // Selecting the new item fires the combo's action event, so the view refreshes to show it.
        trackingCombo.setSelectedItem(trackingInfo);
        updateRemoveButton();
    }

    /**
     * Both buttons are turned off. A later add or remove recomputes only the remove button, from
     * the settings and the item count.
     */
    public void disableButtons() {
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

    public boolean selectIndex(int index) {
        // Out-of-range indices leave the selection unchanged and return false. For example, index
        // 2 with two items returns false.
        if (index >= 0 && index < trackingCombo.getItemCount()) {
            trackingCombo.setSelectedIndex(index);
            return true;
        }
        return false;
    }
}
