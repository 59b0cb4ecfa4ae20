/*
 * Labeled combo box that lists probe charts, from which the value type to track is read.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.frontend.views2.probes.charts.model.ProbeChart;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ValueTypeSelector extends JPanel {

    private final JComboBox<ProbeChart> valueTypeBox;

    public ValueTypeSelector(List<ProbeChart> charts) {
        // The charts are copied into an array at construction, so later changes to the list are
        // not shown.
        valueTypeBox = new JComboBox<>(charts.toArray(new ProbeChart[charts.size()]));

        setLayout(new MigLayout(SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.TOP), "[][]", "[]"));

        add(new JLabel("Select values to be tracked:"));

        add(valueTypeBox);

        SwingLafUtils.makeTransparentRecursive(this);
    }

    public ProbeValueType selectedValueType() {
        // A selection is required: with no charts the selected item is null, and this call throws
        // NullPointerException.
        return ((ProbeChart)valueTypeBox.getSelectedItem()).getValueType();
    }

}
