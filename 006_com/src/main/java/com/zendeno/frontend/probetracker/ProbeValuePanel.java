/*
 * Offers a combo box of the given value choices under a fixed prompt and reports the chosen
 * ProbeValueType. Each list element must be a TrackProbeValueAction, because getSelectedValueType
 * casts the selected item to one.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.frontend.probe.actions.TrackProbeValueAction;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeValuePanel extends JPanel
{
    private final JComboBox valueBox;

    public ProbeValuePanel(List possibleValueTypes)
    {
        valueBox = new JComboBox(possibleValueTypes.toArray());
        setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP), "[][]", "[]"));
        add(new JLabel("Select values to be tracked:"));
        add(valueBox);
        SwingUtils.makeTransparentRecursive(this);
    }

    public ProbeValueType getSelectedValueType()
    {
        // With an empty list there is no selection, so this call throws NullPointerException.
        return ((TrackProbeValueAction)valueBox.getSelectedItem()).getValueType();
    }
}
