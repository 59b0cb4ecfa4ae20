/*
 * Shows JOptionPane-style message and option dialogs with a "Don't show this dialog again"
 * checkbox placed under the message. Each call builds a new checkbox and keeps it in a static
 * field, so isDontShowAgainSelected reports the checkbox of the most recently shown dialog. Call
 * it after showOptionDialog returns.
 */
package com.zendeno.integrations.util;

import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DontShowAgainDialog extends JOptionPane {
    /**
     * Shared by every dialog shown through this class and replaced on each show; it is null until
     * the first dialog is created.
     */
    private static JCheckBox dontShowAgainBox;

    public static void showMessageDialog(Component parentComponent, Object message, String title,
                                         int messageType, Icon icon) {
        showOptionDialog(parentComponent, message, title, DEFAULT_OPTION, messageType,
                         icon, null, null);
    }

    public static int showOptionDialog(Component parentComponent, Object message, String title,
                                       int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
        // JOptionPane lays out the elements of an Object[] message one below the other, so the
        // checkbox appears under the caller's message.
        Object[] messageComponents = new Object[] {message, createDontShowAgainBox()};
        JOptionPane optionPane = new JOptionPane(messageComponents, messageType, optionType,
                                                 icon, options, initialValue);
        optionPane.setInitialValue(initialValue);

        // A nested component is swapped for its enclosing Window; if none is found, the original
        // component is kept as the parent.
        if (parentComponent != null && !(parentComponent instanceof Window)) {
            // Use the enclosing window as the dialog parent
            Window parentWindow = (Window)SwingUtilities.getAncestorOfClass(Window.class, parentComponent);
            if (parentWindow != null) {
                parentComponent = parentWindow;
            }
        }

        JDialog dialog = optionPane.createDialog(parentComponent, title);
        dialog.setBackground(UIManager.getColor("control"));
        // On macOS an 11-pixel bottom border is added to the content pane.
        if (ZendeNoLocator.isMac()) {
            ((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
        dialog.pack();
        optionPane.selectInitialValue();
        // The dialog from createDialog is modal, so this blocks until the user closes it, and
        // getValue then holds the choice.
        dialog.setVisible(true);

        Object selectedValue = optionPane.getValue();

        if (selectedValue == null) {
            return CLOSED_OPTION;
        }
        // Without custom options the pane's value is an Integer option constant such as OK_OPTION,
        // which is returned as it is.
        if (options == null) {
            if (selectedValue instanceof Integer) {
                return (Integer)selectedValue;
            }
            return CLOSED_OPTION;
        }
        // Maps the chosen object to its index, e.g. options {"Yes","No"} with "No" chosen returns
        // 1; a value not found in the array gives CLOSED_OPTION.
        int counter = 0;
        for (int maxCounter = options.length; counter < maxCounter; counter++) {
            if (options[counter].equals(selectedValue)) {
                return counter;
            }
        }

        return CLOSED_OPTION;
    }

    public static boolean isDontShowAgainSelected() {
        // Returns false before any dialog has been shown.
        return dontShowAgainBox != null && dontShowAgainBox.isSelected();
    }

    private static JCheckBox createDontShowAgainBox() {
        dontShowAgainBox = new JCheckBox("Don't show this dialog again");
        dontShowAgainBox.setSelected(false);
        dontShowAgainBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return dontShowAgainBox;
    }
}
