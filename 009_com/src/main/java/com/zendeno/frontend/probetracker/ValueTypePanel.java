/*
 * Holds a label and a combo box of the given value types, and returns the ProbeValueType of the
 * chosen item.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.EdtRunner;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.sections.probe.common.types.ValueTypeItem;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ValueTypePanel extends JPanel {

  private final JComboBox<ValueTypeItem> valueTypeCombo;

  public ValueTypePanel(List<ValueTypeItem> valueTypes) {
    // The list is copied into an array for the combo, so later changes to the list do not show;
    // with a non-empty list the first item starts selected.
    valueTypeCombo = new JComboBox<ValueTypeItem>(valueTypes.toArray(new ValueTypeItem[0]));

    // Two columns in one row, with the label first and then the combo.
    this.setLayout(new MigLayout(EdtRunner.getDefaultInsets(Edge.TOP), "[][]", "[]"));
    add(new JLabel(ProbeMessages.getString("select.tracked.values.label")));
    add(valueTypeCombo);
    EdtRunner.initComponent(this);
  }

  public ProbeValueType getSelectedValueType() {
    ValueTypeItem valueTypeItem = (ValueTypeItem) valueTypeCombo.getSelectedItem();
    // The assert is only checked when assertions are enabled; otherwise an empty combo reaches
    // getValueType on null.
    assert valueTypeItem != null;
    return valueTypeItem.getValueType();
  }
}
