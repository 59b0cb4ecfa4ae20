/*
 * Combo box popup that builds a ComboBoxJidePopup instead of a plain JIDE popup, attached and
 * fixed in size, with an empty border and a "comboBox" popupType client property.
 */
package com.welneria.framework.gui.laf;

import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;

class FlatComboBoxPopup extends ExComboBoxPopup {

    FlatComboBoxPopup(JComboBox comboBox) {
        super(comboBox);
    }

    protected JidePopup createPopupWindow() {
        JidePopup popup = new ComboBoxJidePopup(this);
        int popupType = JidePopupFactory.getPopupType();
        // A factory type of -1 is skipped, leaving the popup's own type.
        if (popupType != -1)
            popup.setPopupType(popupType);
        popup.setDetached(false);
        popup.setResizable(false);
        popup.putClientProperty("popupType", "comboBox");
        // force empty border
        popup.setPopupBorder(BorderFactory.createEmptyBorder());
        return popup;
    }
}
