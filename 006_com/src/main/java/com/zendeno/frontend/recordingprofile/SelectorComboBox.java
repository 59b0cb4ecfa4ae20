/*
 * Check-box list combo box used by ProbeSelector whose button is a DropDownButton. Since
 * ProbeSelector sets button-only mode, that button is the visible control.
 */
package com.zendeno.frontend.recordingprofile;

import com.welneria.framework.gui.DropDownButton;
import com.jidesoft.combobox.CheckBoxListComboBox;

import javax.swing.AbstractButton;

class SelectorComboBox extends CheckBoxListComboBox {
  final ProbeSelector owner;

  SelectorComboBox(ProbeSelector owner, Object[] data, Class<?> clazz) {
    super(data, clazz);
    this.owner = owner;
  }

  @Override
  public AbstractButton createButtonComponent() {
    return new DropDownButton(this);
  }
}
