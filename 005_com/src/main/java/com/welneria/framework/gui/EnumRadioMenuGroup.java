package com.welneria.framework.gui;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Creates a group of radio button menu items corresponding to an {@link Enum}.
 * Use {@link #addTo(JPopupMenu)} to populate a menu with the items for the
 * Enum's entries.
 * 
 * @param <E>
 *            an enum to base the button selection states on
 */
@SuppressWarnings ("serial")
public class EnumRadioMenuGroup<E extends Enum<E>> extends EnumButtonGroup {

    public EnumRadioMenuGroup(Enum[] selected) {

        super(selected);
    }

    @Override
    protected Class<? extends JRadioButtonMenuItem> getButtonClass() {

        return JRadioButtonMenuItem.class;
    }

    /**
     * Creates a JRadioButtonMenuItem.
     */
    protected JRadioButtonMenuItem createMenuItem() {

        return new JRadioButtonMenuItem();
    }

    /**
     * Adds all radio button menu items to a menu.
     */
    public void addTo(JPopupMenu menu) {

        // Every button is cast, so createButton must return JRadioButtonMenuItem instances.
        for (AbstractButton jcb : buttons) {
            menu.add((JRadioButtonMenuItem) jcb);
        }
    }

    // Creation goes through createMenuItem so subclasses can change the item built for each enum
    // value.
    @Override
    protected AbstractButton createButton() {

        return createMenuItem();
    }
}
