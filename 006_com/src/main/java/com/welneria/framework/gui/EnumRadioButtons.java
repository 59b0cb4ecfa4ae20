package com.welneria.framework.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * One radio button for each value of an enum, in one button group; a button shows its value's
 * text. The first value is selected at the start.
 */
public class EnumRadioButtons<E extends Enum<E>> {

  private final Map<E, JRadioButton> buttons = new LinkedHashMap<>();
  private final ButtonGroup group = new ButtonGroup();

  public EnumRadioButtons(E[] values) {
    for (E value : values) {
      JRadioButton button = new JRadioButton(value.toString());
      button.setName(value.name());
      group.add(button);
      buttons.put(value, button);
    }
    if (values.length > 0) {
      setSelected(values[0]);
    }
  }

  public JRadioButton getButton(E value) {
    return buttons.get(value);
  }

  public ButtonModel getButtonModel(E value) {
    return getButton(value).getModel();
  }

  public List<JRadioButton> getButtons() {
    return new ArrayList<>(buttons.values());
  }

  /** The value whose button is selected, or null when none is. */
  public E getSelected() {
    for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
      if (entry.getValue().isSelected()) {
        return entry.getKey();
      }
    }
    return null;
  }

  public E getSelectedValue() {
    return getSelected();
  }

  public void setSelected(E value) {
    JRadioButton button = buttons.get(value);
    if (button != null) {
      button.setSelected(true);
    }
  }

  public void setSelectedValue(E value) {
    setSelected(value);
  }

  public boolean isValueSelected(E value) {
    return getSelected() == value;
  }

  /** Adds the value's button to the panel. */
  public JRadioButton addButton(JComponent panel, E value) {
    JRadioButton button = getButton(value);
    panel.add(button);
    return button;
  }

  /**
   * Adds all buttons to the panel, the first with the first layout constraints and the others with
   * the second.
   */
  public void addTo(JComponent panel, Object firstConstraints, Object otherConstraints) {
    boolean first = true;
    for (JRadioButton button : buttons.values()) {
      panel.add(button, first ? firstConstraints : otherConstraints);
      first = false;
    }
  }
}
