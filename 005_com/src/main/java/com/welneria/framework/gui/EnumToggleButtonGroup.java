package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 * Creates a group of toggle buttons corresponding to an {@link Enum}. Use
 * {@link #getAllButtons()} to fetch all of the buttons for adding them to a
 * parent component.
 * 
 * @param <E>
 *            an enum to base the button selection states on
 */
@SuppressWarnings ("serial")
public class EnumToggleButtonGroup<E extends Enum<E>> extends EnumButtonGroup<E, JToggleButton> {

    public EnumToggleButtonGroup(Enum[] selected) {

        super((E[]) selected);
    }

    @Override
    protected Class<? extends JToggleButton> getButtonClass() {

        return JToggleButton.class;
    }

    protected JToggleButton createToggleButton() {

        return new JToggleButton();
    }

    // Creation goes through createToggleButton so subclasses can customize each button. The
    // returned type should match getButtonClass.
    @Override
    protected JToggleButton createButton() {

        return createToggleButton();
    }

    public boolean isSelected(E value) {

        return isKeySelected(value);
    }

    public JToggleButton getToggleButton(E value) {

        return getButton(value);
    }
}
