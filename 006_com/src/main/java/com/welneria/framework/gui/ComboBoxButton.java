package com.welneria.framework.gui;

import com.jidesoft.combobox.AbstractComboBox;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The drop-down arrow button of a JIDE combo box. It is enabled whenever the combo box is; the
 * combo box opens its popup when the button is pressed.
 */
public class ComboBoxButton extends BasicArrowButton {

    public ComboBoxButton(AbstractComboBox comboBox) {
        super(SOUTH);
        setEnabled(comboBox.isEnabled());
        comboBox.addPropertyChangeListener("enabled", e -> setEnabled(comboBox.isEnabled()));
    }
}
