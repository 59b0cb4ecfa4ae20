/*
 * Shows a label and a combo box of tracker actions, and reports the value type of the chosen
 * action so a tracker panel can build tracking for it.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerAction;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackedValueTypePanel extends JPanel {
    private final JComboBox<AddToTrackerAction> valueTypeCombo;

    public TrackedValueTypePanel(List<AddToTrackerAction> actions) {
        // The list is copied into an array once, so later changes to the list do not reach the
        // combo.
        valueTypeCombo = new JComboBox<AddToTrackerAction>(actions.toArray(new AddToTrackerAction[0]));
        setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP), "[][]", "[]"));
        add(new JLabel(ProbeMessages.getString("select.tracked.values.label")));
        add(valueTypeCombo);
        SwingUtils.makeTransparentRecursive(this);
    }

    public ProbeValueType getSelectedValueType() {
        AddToTrackerAction selectedItem = (AddToTrackerAction) valueTypeCombo.getSelectedItem();
        // A combo built from a non-empty array selects its first item, so a selection exists here
        // unless the action list was empty.
        assert selectedItem!=null;
        return selectedItem.getValueType();
    }
}
