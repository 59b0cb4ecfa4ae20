package com.welneria.framework.gui;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Lets the user pick one constant of an enum with a row of radio buttons, one per constant, in
 * the order of the constants. The first constant starts selected. Subclasses may give the label
 * and tool tip of each button.
 */
public class SegmentedSelector<E extends Enum<E>> {

    /**
     * A state of the selector that components can follow, see {@link #selectedCondition}.
     */
    public interface Condition {
        boolean isMet();

        /**
         * The listener runs whenever the selection changes.
         */
        void addListener(Runnable listener);
    }

    private final Map<E, JRadioButton> buttons = new LinkedHashMap<>();
    private String constraints;
    private final ButtonGroup group = new ButtonGroup();

    public SegmentedSelector(E[] values) {
        this(Arrays.asList(values));
    }

    public SegmentedSelector(Collection<E> values) {
        for (E value : values) {
            JRadioButton button = new JRadioButton(getLabel(value));
            String toolTip = getToolTip(value);
            if (toolTip != null) {
                button.setToolTipText(toolTip);
            }
            buttons.put(value, button);
            group.add(button);
        }
        if (!buttons.isEmpty()) {
            buttons.values().iterator().next().setSelected(true);
        }
    }

    /**
     * The text of the button of the constant: its toString() unless a subclass says otherwise.
     */
    protected String getLabel(E value) {
        return value.toString();
    }

    /**
     * The tool tip of the button of the constant, or null for none.
     */
    protected String getToolTip(Enum value) {
        return null;
    }

    // ---- selection

    public E getSelected() {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    public E getSelectedValue() {
        return getSelected();
    }

    public E getSelectedItem() {
        return getSelected();
    }

    public void setSelected(E value) {
        JRadioButton button = buttons.get(value);
        if (button != null) {
            button.setSelected(true);
        }
    }

    public void setSelectedValue(E value) {
        setSelected(value);
    }

    public void setSelectedItem(E value) {
        setSelected(value);
    }

    public void select(E value) {
        setSelected(value);
    }

    public boolean isSelected(E value) {
        JRadioButton button = buttons.get(value);
        return button != null && button.isSelected();
    }

    // ---- buttons

    public JRadioButton getButton(E value) {
        return buttons.get(value);
    }

    public List<JRadioButton> getButtons() {
        return new ArrayList<>(buttons.values());
    }

    /**
     * Lets the decorator adjust each button, for example bind its enabled state.
     */
    public void setButtonDecorator(KeyBindingMap.ComponentDecorator decorator) {
        for (JRadioButton button : buttons.values()) {
            decorator.decorate(button);
        }
    }

    /**
     * The constant whose button the given object is, or null.
     */
    public E getValueFor(Object button) {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue() == button) {
                return entry.getKey();
            }
        }
        return null;
    }

    public E getValue(Object button) {
        return getValueFor(button);
    }

    /**
     * Whether the source of an event is one of the buttons.
     */
    public boolean isEventSource(Object source) {
        return getValueFor(source) != null;
    }

    public void setItemEnabled(E value, boolean enabled) {
        JRadioButton button = buttons.get(value);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        for (JRadioButton button : buttons.values()) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Puts the text in front of the buttons' own labels; an empty text leaves them as they are.
     */
    public void setLabelText(String text) {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            entry.getValue().setText(text == null || text.isEmpty() ? getLabel(entry.getKey()) : text + " " + getLabel(entry.getKey()));
        }
    }

    // ---- adding to a panel

    /**
     * Adds the buttons to the panel; its layout places them.
     */
    public void addTo(JComponent panel) {
        for (JRadioButton button : buttons.values()) {
            if (constraints == null) {
                panel.add(button);
            } else {
                panel.add(button, constraints);
            }
        }
    }

    /**
     * The layout constraints with which {@link #addTo} adds each button.
     */
    public void setConstraints(String constraints) {
        this.constraints = constraints;
    }

    public void addButton(JComponent panel, E value) {
        panel.add(buttons.get(value));
    }

    public void addConstrainedButton(JComponent panel, E value, String constraints) {
        panel.add(buttons.get(value), constraints);
    }

    /**
     * Adds the buttons with the layout constraints of the first one and of all others.
     */
    public void addButtons(JComponent panel, String firstConstraints, String otherConstraints) {
        addButtonsTo(panel, firstConstraints, otherConstraints, otherConstraints);
    }

    /**
     * Adds the buttons with the layout constraints of the first one, the ones in between and the
     * last one; a null constraint adds the button without any.
     */
    public void addButtonsTo(JComponent panel, String firstConstraints, String middleConstraints, String lastConstraints) {
        int index = 0;
        int last = buttons.size() - 1;
        for (JRadioButton button : buttons.values()) {
            String constraints = index == 0 ? firstConstraints : index == last ? lastConstraints : middleConstraints;
            if (constraints != null && constraints.indexOf('|') >= 0) {
                // of a constraint "button|label" the button part applies; the buttons have no label groups
                constraints = constraints.substring(0, constraints.indexOf('|'));
            }
            if (constraints == null) {
                panel.add(button);
            } else {
                panel.add(button, constraints);
            }
            index++;
        }
    }

    public void addAllButtons(JComponent panel, String firstConstraints, String middleConstraints, String lastConstraints) {
        addButtonsTo(panel, firstConstraints, middleConstraints, lastConstraints);
    }

    // ---- listeners

    /**
     * Tells the listener whenever the user picks a button.
     */
    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values()) {
            button.addActionListener(listener);
        }
    }

    public void addItemListener(ItemListener listener) {
        for (JRadioButton button : buttons.values()) {
            button.addItemListener(listener);
        }
    }

    /**
     * Holds while the constant is selected.
     */
    public Condition selectedCondition(E value) {
        return condition(value, true);
    }

    /**
     * Holds while the constant is not selected.
     */
    public Condition deselectedCondition(E value) {
        return condition(value, false);
    }

    private Condition condition(E value, boolean selected) {
        return new Condition() {
            @Override
            public boolean isMet() {
                return isSelected(value) == selected;
            }

            @Override
            public void addListener(Runnable listener) {
                addItemListener(e -> listener.run());
            }
        };
    }
}
