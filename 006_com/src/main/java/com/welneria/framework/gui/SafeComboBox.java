/*
 * Combo box with a white background and black text. On Java versions starting with 1.3, its
 * setSelectedItem ignores the first selection made after each setModel.
 */
package com.welneria.framework.gui;

import java.awt.Color;

import javax.swing.ComboBoxModel;

class SafeComboBox extends WidePopupComboBox
{
    private boolean suppressNext = false;
    final PairedComboBox owner;

    public SafeComboBox(PairedComboBox owner)
    {
        super();
        this.owner = owner;
        setBackground(Color.WHITE);
        setForeground(Color.BLACK);
    }

    @Override
    public void setSelectedItem(Object value)
    {
        // on Java 1.3, ignore the selection that follows a model change
        if (!System.getProperty("java.version").startsWith("1.3") || !suppressNext)
        {
            super.setSelectedItem(value);
        }
        // Cleared on every call, so at most one selection after a model change is dropped, and
        // only on 1.3.
        suppressNext = false;
    }

    @Override
    public void setModel(ComboBoxModel aModel)
    {
        suppressNext = true;
        super.setModel(aModel);
    }
}
