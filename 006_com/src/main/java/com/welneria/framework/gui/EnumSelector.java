package com.welneria.framework.gui;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Lets the user pick one constant of an enum: one radio button per constant, added to a panel in
 * the order of the constants. The first constant starts selected.
 */
public class EnumSelector<E extends Enum<E>> {
    private final Map<E, JRadioButton> buttons = new LinkedHashMap<>();
    private final ButtonGroup group = new ButtonGroup();

    public EnumSelector(E[] values) {
        this(Arrays.asList(values));
    }

    public EnumSelector(Collection<E> values) {
        for (E value : values) {
            JRadioButton button = new JRadioButton();
            buttons.put(value, button);
            group.add(button);
        }
        if (!buttons.isEmpty()) {
            buttons.values().iterator().next().setSelected(true);
        }
    }

    /** The text of the button of the constant; its toString() unless a subclass says otherwise. */
    protected String getLabel(E element) {
        return element.toString();
    }

    /** Whether the constant gets a button; all do unless a subclass says otherwise. */
    protected boolean isOptionShown(E option) {
        return true;
    }

    /** Adds the buttons of the shown constants to the panel; its layout places them. */
    public void addTo(JComponent panel) {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (!isOptionShown(entry.getKey())) {
                continue;
            }
            entry.getValue().setText(getLabel(entry.getKey()));
            panel.add(entry.getValue());
        }
    }

    public E getSelected() {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void setSelected(E value) {
        JRadioButton button = buttons.get(value);
        if (button != null) {
            button.setSelected(true);
        }
    }

    public boolean isSelected(E value) {
        JRadioButton button = buttons.get(value);
        return button != null && button.isSelected();
    }

    /** Tells the listener whenever the user picks a button. */
    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values()) {
            button.addActionListener(listener);
        }
    }
}
