package com.welneria.framework.gui;

import java.util.Collection;
import java.util.EnumSet;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

/**
 * Creates a group of radio buttons corresponding to an {@link Enum}. Use
 * {@link #getButton(Enum)} to fetch a button before adding it to the
 * parent component.
 * 
 * @param <E>
 *            an enum to base the button selection states on
 */
@SuppressWarnings ("serial")
public class EnumRadioButtonGroup<E extends Enum<E>> extends EnumButtonGroup<E, JRadioButton> {

    public EnumRadioButtonGroup(EnumSet selected) {

        super((E[]) selected.toArray(new Enum[0]));
    }

    public EnumRadioButtonGroup(E[] selected) {

        super(selected);
    }

    @Override
    protected Class<? extends JRadioButton> getButtonClass() {

        return JRadioButton.class;
    }

    /**
     * @return all of the buttons for the Enum values
     */
    public Collection<JRadioButton> getButtons() {

        return super.getButtons();
    }

    /**
     * @param value the enum value
     * @return the JRadioButton for the given enum value
     */
    public JRadioButton getButton(E value) {

        // The cast relies on createButton returning JRadioButton instances. Subclasses overriding
        // createRadioButton must keep that type.
        return super.getButton(value);
    }

    public boolean isSelected(E value) {

        return isKeySelected(value);
    }

    protected JRadioButton createRadioButton() {

        return new JRadioButton();
    }

    // Creation goes through createRadioButton so subclasses can customize each button.
    @Override
    protected JRadioButton createButton() {

        return createRadioButton();
    }
}
