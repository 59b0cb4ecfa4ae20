// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf), written only with the members this project calls.
package com.jidesoft.plaf;

/** Marks a combo box UI made for an {@link com.jidesoft.combobox.ExComboBox}. */
public interface ExComboBoxUI {
}
