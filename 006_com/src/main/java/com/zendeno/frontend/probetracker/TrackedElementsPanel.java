/*
 * Row above the tracker chart with a "Show:" label, a drop-down of tracked TrackingInfo entries,
 * and add and remove buttons. All three controls send their action events to this panel, which
 * dispatches by source. Add opens the owner's selection dialog, remove asks for confirmation and
 * then stops tracking, and a drop-down change makes the owner show that element's result. The
 * remove button is recomputed after items are added or removed and is enabled only when the
 * session is not read-only and the drop-down is not empty.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackedElementsPanel extends JPanel implements ActionListener {

    private ProbeTrackerView owner;
    private JComboBox trackedCombo;
    private JButton addButton;
    private JButton removeButton;

    public TrackedElementsPanel(final ProbeTrackerView p_owner) {
        owner = p_owner;
        initComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Object source = e.getSource();
        if (source == addButton) {
            owner.showAddDialog();
        } else if (source == removeButton) {
            removeSelected();
        } else if (source == trackedCombo) {
            onSelectionChanged();
        }
    }

    public void setSelectedInfo(final TrackingInfo p_info) {
        trackedCombo.setSelectedItem(p_info);
    }

    public TrackingInfo getSelectedInfo() {
        return (TrackingInfo) trackedCombo.getSelectedItem();
    }

    private void initComponents() {
        // Entries are drawn by TrackingInfoRenderer; in a read-only session the add button starts
        // disabled.
        trackedCombo = SwingUtils.setMacPopDown(new JComboBox());
        trackedCombo.setRenderer(new TrackingInfoRenderer(owner, trackedCombo));
        addButton = new JButton(IconLoader.addIcon);
        addButton.setToolTipText("Add a new element to track");
        addButton.setEnabled(!isTrackingDisabled());
        addButton.setName("addFeed");
        ToolbarAction.applySize(false, addButton);
        removeButton = new JButton(IconLoader.removeIcon);
        removeButton.setToolTipText("Remove the currently tracked element");
        removeButton.setName("removeFeed");
        ToolbarAction.applySize(false, removeButton);
        updateRemoveButton();
    }

    private void layoutComponents() {
        // Columns hold the label, the combo that takes the spare width, and the two buttons;
        // hidemode 3 collapses hidden components.
        setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP) + ", hidemode 3", "[][grow][][]", "[]"));
        setBackground(Color.WHITE);
        add(new JLabel("Show:"));
        add(trackedCombo, "growx, wmin 20");
        add(addButton, "aligny bottom");
        add(removeButton, "gapleft 0, aligny bottom");
    }

    private void registerListeners() {
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        trackedCombo.addActionListener(this);
    }

    /**
     * An empty drop-down does nothing. Any answer other than NO goes ahead, and the owner stops
     * tracking before the entry leaves the drop-down.
     */
    private void removeSelected() {
        if (trackedCombo.getItemCount() == 0) {
            return;
        }
        if (FrontendUtil.askEnumOption(owner.getHostWindow(), "Really stop tracking the current selection?", YesNo.YES,
            YesNo.NO, 3) == YesNo.NO) {
            return;
        }
        final TrackingInfo t_info = (TrackingInfo) trackedCombo.getSelectedItem();
        owner.stopTracking(t_info);
        trackedCombo.removeItem(t_info);
        updateRemoveButton();
    }

    private void onSelectionChanged() {
        owner.showSelected();
    }

    private void updateRemoveButton() {
        removeButton.setEnabled(!isTrackingDisabled() && trackedCombo.getItemCount() > 0);
    }

    private boolean isTrackingDisabled() {
        return ((FrontendFrame) owner.getSession()).getSessionControl().isReadOnly();
    }

    /**
     * Adds entries in the collection's iteration order and then re-evaluates the remove button.
     */
    public void addTrackingInfos(final Collection p_infos) {
        for (final Iterator t_iter = p_infos.iterator(); t_iter.hasNext();) {
            trackedCombo.addItem((TrackingInfo) t_iter.next());
        }
        updateRemoveButton();
    }

    public void addAndSelect(final TrackingInfo p_info) {
        trackedCombo.addItem(p_info);
        trackedCombo.setSelectedItem(p_info);
        updateRemoveButton();
    }

    /**
     * Used on snapshot unload. A later updateRemoveButton call can enable the remove button again.
     */
    public void disableButtons() {
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

    /**
     * Returns false for an index out of range; for example, index 3 with three entries is rejected
     * and the selection is left unchanged.
     */
    public boolean selectIndex(final int p_index) {
        if (p_index >= 0 && p_index < trackedCombo.getItemCount()) {
            trackedCombo.setSelectedIndex(p_index);
            return true;
        }
        return false;
    }
}
