/*
 * Shows a modal option dialog whose message area holds the given message followed by a fresh
 * "Don't show this dialog again" check box, and returns which option was chosen. Each dialog
 * replaces the shared static check box, so isDontShowAgainSelected reports the box of the most
 * recently created dialog.
 */
package com.zendeno.integrations.dialogs;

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

/**
 *  Utility class for showing option dialogs with a "Don't show this dialog again" check box.
 */
public class DialogHelper extends JOptionPane {

    private static JCheckBox dontShowAgainCheckBox;

    public static void showMessage(Component parent, Object message, String title, int messageType, Icon icon) {
        showOptionsDialog(parent, message, title, DEFAULT_OPTION, messageType, icon, null, null);
    }

    public static int showOptionsDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        Object[] options,
        Object defaultOption) {
        // Passing an array as the pane's message makes JOptionPane stack its elements vertically,
        // which puts the check box below the message.
        Object[] newOptions = new Object[2];
        newOptions[0] = message;
        newOptions[1] = createDontShowAgainCheckBox();
        JOptionPane pane = new JOptionPane(
            newOptions,
            messageType,
            optionType,
            icon,
            options,
            defaultOption);
        pane.setInitialValue(defaultOption);
        // A parent that is not a window is replaced by its enclosing window, if there is one, so
        // that window owns the dialog.
        if (!(parent instanceof Window) && (parent != null)) {
            Window window = (Window) SwingUtilities.getAncestorOfClass(Window.class, parent);
            if (window != null) parent = window;
        }
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setBackground(UIManager.getColor("control"));
        if (IntegrationSettings.isMac()) {
            ((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
        dialog.pack();
        pane.selectInitialValue();
        // The dialog is modal, so this call returns only after the user picks an option or closes
        // it.
        dialog.setVisible(true);
        Object value = pane.getValue();
        if (value == null) {
            return CLOSED_OPTION;
        } else if (options == null) {
            if (value instanceof Integer) {
                return (Integer) value;
            } else {
                return CLOSED_OPTION;
            }
        }
        // With options, the result is the index of the chosen one; for example, options {"Yes",
        // "No"} with "No" picked returns 1, and an unmatched value gives CLOSED_OPTION.
        int optionCount = options.length;
        for (int index = 0; index != optionCount; ++index) {
            if (options[index].equals(value)) {
                return index;
            }
        }
        return CLOSED_OPTION;
    }

    public static boolean isDontShowAgainSelected() {
        return dontShowAgainCheckBox != null && dontShowAgainCheckBox.isSelected();
    }

    private static JCheckBox createDontShowAgainCheckBox() {
        dontShowAgainCheckBox = new JCheckBox("Don't show this dialog again");
        dontShowAgainCheckBox.setSelected(false);
        dontShowAgainCheckBox.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return dontShowAgainCheckBox;
    }
}
