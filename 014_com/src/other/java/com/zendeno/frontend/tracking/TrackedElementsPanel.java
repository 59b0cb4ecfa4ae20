/*
 * Strip shown above the tracker graph that picks which tracked element is displayed and lets the
 * user add or remove elements. A combo box holds the TrackingInfo entries. The add button
 * delegates to the view's startRecording. The remove button asks for confirmation, then has the
 * view stop tracking the element before the item leaves the list. Picking an item makes the view
 * refresh its selection. The panel itself is the single ActionListener for all three widgets and
 * tells them apart by event source.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.StandardIcons;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackedElementsPanel extends JPanel implements ActionListener {

    public static final String ADD_FEED_ACTION = "addFeed";
    public static final String REMOVE_FEED_ACTION = "removeFeed";

    private TrackerView view;
    private ComboBoxBase<TrackingInfo> combo;
    private JButton addButton;
    private JButton removeButton;

    public TrackedElementsPanel(TrackerView view) {
        this.view = view;

        createWidgets();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();
        if (source == addButton) {
            view.startRecording();
        } else if (source == removeButton) {
            confirmRemove();
        } else if (source == combo) {
            onRefresh();
        }
    }

    public void setSelected(TrackingInfo trackingInfo) {
        combo.setSelectedItem(trackingInfo);
    }

    public TrackingInfo getSelected() {
        return (TrackingInfo) combo.getSelectedItem();
    }

    private void createWidgets() {
        combo = SwingLafUtils.applyComboBoxStyle(new ComboBoxBase());
        combo.setRenderer(new TrackingInfoRenderer(view, combo));

        addButton = new JButton(StandardIcons.addIcon);
        addButton.setToolTipText("Add a new element to track");
        // Adding is disabled while the controller reports an open snapshot. This state is read
        // only once, at construction.
        addButton.setEnabled(!isTrackingActive());
        addButton.setName(ADD_FEED_ACTION);
        ToolbarAction.applyButtonSize(false, addButton);

        removeButton = new JButton(StandardIcons.removeIcon);
        removeButton.setToolTipText("Remove the currently tracked element");
        removeButton.setName(REMOVE_FEED_ACTION);
        ToolbarAction.applyButtonSize(false, removeButton);
        updateRemoveEnabled();
    }

    private void layoutComponents() {
        final String insets = SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.TOP);
        setLayout(new MigLayout(insets + ", hidemode 3", "[][grow][][]", "[]"));
        setBackground(Color.WHITE);

        add(new JLabel("Show:"));
        add(combo, "growx, wmin 20");
        add(addButton, "aligny bottom");
        add(removeButton, "gapleft 0, aligny bottom");
    }

    private void addListeners() {
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        combo.addActionListener(this);
    }

    private void confirmRemove() {
        // An empty list has nothing to remove, so no dialog is shown.
        if (combo.getItemCount() == 0) return;
        final YesNo result = IconLoader.showEnumOption(view.getDialogParent(), "Confirm delete", "Really stop tracking the current selection?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
        // Only NO aborts; any other returned value goes on with the removal.
        if (result == YesNo.NO) return;

        final TrackingInfo info = (TrackingInfo) combo.getSelectedItem();
        // The view sends the stop request and drops its data before the item is taken out of the
        // list.
        view.removeEntry(info);
        combo.removeItem(info);

        updateRemoveEnabled();
    }

    private void onRefresh() {
        view.refreshSelection();
    }

    private void updateRemoveEnabled() {
        // Remove is enabled only while no snapshot is open and at least one element is listed. For
        // example, an empty list during a live session keeps it disabled.
        removeButton.setEnabled(!isTrackingActive() && combo.getItemCount() > 0);
    }

    private boolean isTrackingActive() {
        return ((SessionFrame) view.getFrame()).getController().isSnapshotOpen();
    }

    /**
     * Bulk load used by the view when it restores session data. Unlike addInfo, it does not change
     * the selection.
     */
    public void addInfos(Collection<TrackingInfo> trackingInfos) {
        for (TrackingInfo info : trackingInfos) {
            combo.addItem(info);
        }
        updateRemoveEnabled();
    }

    /**
     * Unlike addInfos, the added item also becomes the selected one.
     */
    public void addInfo(TrackingInfo info) {
        combo.addItem(info);
        combo.setSelectedItem(info);
        updateRemoveEnabled();
    }

    /**
     * Disables both buttons and leaves the combo as it is. Remove can be re-enabled later through
     * updateRemoveEnabled, but add is only ever enabled in createWidgets.
     */
    public void disableButtons() {
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

    public boolean selectIndex(int index) {
        // The index is zero-based. Out-of-range values change nothing and return false; for
        // example, index 3 with three items.
        if (index < 0 || index >= combo.getItemCount()) {
            return false;
        }

        combo.setSelectedIndex(index);
        return true;
    }
}
