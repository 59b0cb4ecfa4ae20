package com.welneria.framework.gui;

import com.welneria.framework.util.OptionDescriptor;

import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * One radio button per constant of an enum, in one button group. The owner places each button with
 * {@link #addTo(JComponent, Enum, String)}; a constant that is an {@link OptionDescriptor} with a
 * description gets that text in a label below its button.
 */
public class ModeSelector<M extends Enum<M>> {

    private final Map<M, JRadioButton> buttons = new LinkedHashMap<>();
    private final ButtonGroup group = new ButtonGroup();

    public ModeSelector(M[] modes) {
        for (M mode : modes) {
            JRadioButton button = new JRadioButton(mode.toString());
            group.add(button);
            buttons.put(mode, button);
        }
    }

    /**
     * Adds the button of a mode to the panel. The constraints are "button|description": the part before
     * "|" is for the button, the part after it for the description label, which goes on a new line.
     */
    public void addTo(JComponent panel, M mode, String constraints) {
        String buttonConstraints = constraints;
        String descriptionConstraints = "";
        int index = constraints.indexOf('|');
        if (index >= 0) {
            buttonConstraints = constraints.substring(0, index);
            descriptionConstraints = constraints.substring(index + 1);
        }
        panel.add(buttons.get(mode), buttonConstraints);
        if (mode instanceof OptionDescriptor descriptor && descriptor.getDescription() != null) {
            panel.add(new JLabel(descriptor.getDescription()),
                    "newline, spanx, gapleft 20" + (descriptionConstraints.isEmpty() ? "" : ", " + descriptionConstraints));
        }
    }

    public M getMode() {
        for (Map.Entry<M, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void setMode(M mode) {
        JRadioButton button = buttons.get(mode);
        if (button != null) {
            button.setSelected(true);
        } else {
            group.clearSelection();
        }
    }

    /** @return whether the source of an event is one of the buttons. */
    public boolean isModeSource(Object source) {
        return buttons.containsValue(source);
    }

    public void addActionListener(ActionListener listener) {
        for (JRadioButton button : buttons.values()) {
            button.addActionListener(listener);
        }
    }
}
