package com.sylanex.widgets;

import java.util.Collection;

import javax.swing.JRadioButton;

public class EnumRadioGroup<E extends Enum<E>> extends EnumComponentMap<E, JRadioButton> {
    public EnumRadioGroup(E[] enums) {
        super(enums);
    }

    @Override
    protected Class<? extends JRadioButton> getComponentType() {
        return JRadioButton.class;
    }

    public Collection<JRadioButton> getButtons() {
        return getAllComponents();
    }

    public JRadioButton getButton(E key) {return getComponentFor(key);}

    @Override
    protected JRadioButton createButton(E key) {
        // The leading space puts a gap between the radio circle and the label text.
        return new JRadioButton(" " + key.toString());
    }
}
