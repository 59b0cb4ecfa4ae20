/*
 * Check-box list combo box built from the elements of the given list, with ProbeType passed to the
 * Jide base class.
 */
package com.zendeno.frontend.recordingprofile;

import com.jidesoft.combobox.CheckBoxListComboBox;
import com.zendeno.session.ProbeType;

import java.util.List;

public class ProbeCheckBoxComboBox extends CheckBoxListComboBox {
  public ProbeCheckBoxComboBox(List proCategs) {
    super(proCategs.toArray(), ProbeType.class);
  }
}
