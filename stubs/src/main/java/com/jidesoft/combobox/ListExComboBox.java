// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.util.Vector;
import javax.swing.ComboBoxModel;

/** {@link ExComboBox} whose popup is the plain list of its items. */
public class ListExComboBox extends ExComboBox {
    public ListExComboBox() {
        super();
    }

    public ListExComboBox(Object[] items) {
        super(items);
    }

    public ListExComboBox(Vector<?> items) {
        super(items);
    }

    public ListExComboBox(ComboBoxModel<?> model) {
        super(model);
    }
}
