/*
 * Panel with a label and a combo box from which the user picks the value type to track. The combo
 * lists AddToTrackerAction objects, shown by their names, and the selection is read back as that
 * action's value type.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.frontend.probe.tracker.actions.AddToTrackerAction;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackedValueSelectionPanel extends JPanel {
    private final JComboBox valueCombo;

    public TrackedValueSelectionPanel(
            List<AddToTrackerAction> addToTrackerActions) {
        valueCombo = new JComboBox(addToTrackerActions.toArray());
        setLayout(new MigLayout("", "[][]", "[]"));
        add(new JLabel("Select values to be tracked:"));
        add(valueCombo);
        SwingLafUtils.configure(this);
    }

    /**
     * Returns the value type currently selected.
     *
     * @return the currently selected value type
     */
    public ProbeValueType getSelectedValueType() {
        // With an empty action list there is no selected item, and the call below throws a
        // NullPointerException.
        AddToTrackerAction action = (AddToTrackerAction) valueCombo.getSelectedItem();
        return action.getValueType();
    }

}
