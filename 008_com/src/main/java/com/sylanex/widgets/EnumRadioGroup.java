/*
 * Specializes the enum-to-button map for radio buttons: each enum constant gets a JRadioButton
 * whose label is a space followed by the constant's toString, and the two accessors are declared
 * public here and delegate to the superclass.
 */
package com.sylanex.widgets;

import java.util.Collection;

import javax.swing.JRadioButton;

public class EnumRadioGroup<E extends Enum<E>> extends EnumComponentMap<E, JRadioButton> {
    public EnumRadioGroup(E[] enums) {
        super(enums);
    }

    @Override
    protected Class<? extends JRadioButton> getButtonClass() {
        return JRadioButton.class;
    }

    public Collection<JRadioButton> getButtons() {
        return super.getButtons();
    }

    public JRadioButton getButton(E key) {return super.getButton(key);}

    @Override
    protected JRadioButton createButton(E key) {
        return new JRadioButton(" " + key.toString());
    }
}
