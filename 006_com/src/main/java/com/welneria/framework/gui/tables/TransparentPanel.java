package com.welneria.framework.gui.tables;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.welneria.framework.gui.SwingLafUtils;

/**
 * A panel that lets the background of its container show through, together with the
 * components put into it. A nested panel follows the panel it is given.
 */
public class TransparentPanel extends JPanel {

    private final TransparentPanel parentPanel;

    public TransparentPanel() {
        this(null);
    }

    public TransparentPanel(TransparentPanel parentPanel) {
        this.parentPanel = parentPanel;
        setOpaque(false);
    }

    /**
     * Whether the components are made transparent: while this panel, or the panel it follows, is.
     */
    protected boolean isTransparent() {
        return parentPanel != null ? parentPanel.isTransparent() : !isOpaque();
    }

    /**
     * A component that only holds others, such as a label, check box or sub panel.
     */
    public <T extends JComponent> T makeWrapperTransparent(T component) {
        if (isTransparent()) {
            component.setOpaque(false);
        }
        return component;
    }

    public <T extends JComponent> T makeTransparent(T component) {
        return makeWrapperTransparent(component);
    }

    /**
     * A text field keeps its background unless the look and feel styles the panels.
     */
    public <T extends JTextField> T makeTextFieldTransparent(T textField) {
        if (isTransparent()) {
            SwingLafUtils.makeTransparentIfStyled(textField);
        }
        return textField;
    }

    public <T extends JComboBox<?>> T makeComboBoxTransparent(T comboBox) {
        if (isTransparent()) {
            SwingLafUtils.makeTransparentIfStyled(comboBox);
        }
        return comboBox;
    }

    public <T extends JButton> T makeButtonTransparent(T button) {
        if (isTransparent()) {
            button.setOpaque(false);
        }
        return button;
    }

    /**
     * The buttons of a group of radio buttons, or the components of a panel holding them.
     */
    public <T> T makeRadioGroupTransparent(T group) {
        if (isTransparent()) {
            if (group instanceof ButtonGroup) {
                java.util.Enumeration<AbstractButton> buttons = ((ButtonGroup) group).getElements();
                while (buttons.hasMoreElements()) {
                    buttons.nextElement().setOpaque(false);
                }
            } else if (group instanceof Container) {
                for (Component component : ((Container) group).getComponents()) {
                    if (component instanceof JComponent) {
                        ((JComponent) component).setOpaque(false);
                    }
                }
            }
        }
        return group;
    }
}
