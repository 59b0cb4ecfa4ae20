/*
 * Builds and shows modal JOptionPane dialogs through showDialogCore, which the other show methods
 * wrap. Before showing, it records the parent's CascadeFrame as BaseDialog's owner frame and can
 * add a "don't show again" checkbox row, whose state callers read afterwards through
 * isDontShowAgainSelected. The result is the index of the chosen option, JOptionPane's own Integer
 * result, or CLOSED_OPTION, and the enum variant maps the index back to a constant. The checkbox,
 * the override flag and its value are static and shared by all dialogs.
 */
package com.app.ui;

import com.app.core.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.sf.retrotranslator.runtime.java.lang.Enum_;
import net.sf.retrotranslator.runtime.java.lang._Class;

/**
 * Wrapper for message dialogs with support for "don't show again" checkbox.
 */
public class MessageDialogs extends JOptionPane {

    /**
     * Ready-made options for callers; a choice of "Yes" yields index 0.
     */
    public static final String[] YES_NO_OPTIONS = { "Yes", "No" };

    private static boolean checkboxOverride = false;
    private static boolean checkboxValue = false;

    /**
     * Holds the checkbox of the most recent dialog that showed one; each new one replaces it.
     */
    private static JCheckBox dontShowAgainBox;

    /**
     * Returns false again after any dialog is shown, because showDialogCore clears the flag.
     */
    public static boolean isCheckboxOverride() {
        return checkboxOverride;
    }

    // when set, isDontShowAgainSelected() reports the preset checkbox value
    public static void setCheckboxOverride(boolean checkboxOverride) {
        MessageDialogs.checkboxOverride = checkboxOverride;
    }

    public static boolean isCheckboxValue() {
        return checkboxValue;
    }

    public static void setCheckboxValue(boolean checkboxValue) {
        MessageDialogs.checkboxValue = checkboxValue;
    }

    /**
     * Shows a message with only a default button and ignores the result.
     */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType, Icon icon) {
        showMessageWithOption(parent, message, title, messageType, icon, false);
    }

    public static void showMessageWithOption(
        Component parent,
        Object message,
        String title,
        int messageType,
        Icon icon,
        boolean showDontAskAgain) {
        showDialogCore(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon, null, null, showDontAskAgain);
    }

    public static int showOptionDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        Object[] options,
        Object initialValue) {
        return showDialogCore(parent, message, title, optionType, messageType, icon, options, initialValue, false);
    }

    /**
     * The options are all constants of initialValue's class in declaration order, so initialValue
     * must not be null. Example: closing the dialog returns cancelValue, and a choice of index 2
     * returns the third constant.
     */
    public static <E extends Enum_<E>> E showEnumOptionDialog(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        E initialValue,
        E cancelValue,
        boolean showDontAskAgain) {
        Enum_[] options = (Enum_[]) _Class.getEnumConstants(initialValue.getClass());

        int choice = showDialogCore(parent, message, title, optionType, messageType, icon, options, initialValue, showDontAskAgain);
        if (choice == JOptionPane.CLOSED_OPTION) {
            return cancelValue;
        } else {
            // The index is valid here, because showDialogCore returns either an index into options
            // or CLOSED_OPTION.
            return (E) options[choice];
        }
    }

    public static int showDialogCore(
        Component parent,
        Object message,
        String title,
        int optionType,
        int messageType,
        Icon icon,
        Object[] options,
        Object initialValue,
        boolean showDontAskAgain) {
        // Cleared for each dialog, so an override set before a call lasts only until the next
        // dialog is shown.
        checkboxOverride = false;

        // A parent that is not a CascadeFrame contributes its nearest CascadeFrame ancestor, which
        // can be null.
        if (parent != null) {
            if (parent instanceof CascadeFrame) {
                BaseDialog.setOwnerFrame((CascadeFrame) parent);
            } else {
                BaseDialog.setOwnerFrame((CascadeFrame) SwingUtilities.getAncestorOfClass(CascadeFrame.class, parent));
            }
        }

        JOptionPane pane = new JOptionPane(message, messageType, optionType, icon, options, initialValue);
        pane.setInitialValue(initialValue);

        // createDialog gets the enclosing window, so the dialog is owned by it; a component
        // without a window ancestor is passed unchanged.
        if (parent != null && !(parent instanceof Window)) {
            Window window = (Window) SwingUtilities.getAncestorOfClass(Window.class, parent);
            if (window != null) {
                parent = window;
            }
        }

        JDialog dialog = pane.createDialog(parent, title);
        if (showDontAskAgain) {
            dialog.getContentPane().add(createDontShowAgainRow(), BorderLayout.SOUTH);
        }
        dialog.setBackground(UIManager.getColor("control"));

        if (PlatformInfo.isAquaLookAndFeel()) {
            // extra empty space at the bottom under Aqua
            ((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }

        // Packs after the checkbox row and the Aqua border are added, so the size includes them.
        dialog.pack();

        // setVisible blocks until the modal dialog closes, after which pane.getValue holds the
        // choice.
        pane.selectInitialValue();
        dialog.setVisible(true);

        Object selectedValue = pane.getValue();
        // Null when the dialog was closed without a choice.
        if (selectedValue == null) {
            return JOptionPane.CLOSED_OPTION;
        }

        // without options the value is the Integer result
        if (options == null) {
            if (selectedValue instanceof Integer) {
                return ((Integer) selectedValue);
            }
            // Any value other than an Integer is reported as closed.
            return JOptionPane.CLOSED_OPTION;
        }

        // map the selected value to its index in the options
        int numOptions = options.length;
        // Example: with YES_NO_OPTIONS, choosing "No" returns 1; a value equal to no option
        // returns CLOSED_OPTION.
        for (int i = 0; i < numOptions; i++) {
            if (options[i].equals(selectedValue)) {
                return i;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * With the override on, returns the preset value; otherwise returns the latest checkbox's
     * state, or false if no checkbox was ever created.
     */
    public static boolean isDontShowAgainSelected() {
        if (checkboxOverride) {
            return checkboxValue;
        }
        return (dontShowAgainBox != null && dontShowAgainBox.isSelected());
    }

    /**
     * A 5-pixel strut indents the checkbox, and the trailing glue keeps it against the left edge.
     */
    private static Box createDontShowAgainRow() {
        dontShowAgainBox = new JCheckBox("Don't show this dialog again");
        dontShowAgainBox.setSelected(false);

        Box dontAskAgainRow = Box.createHorizontalBox();
        dontAskAgainRow.add(Box.createHorizontalStrut(5));
        dontAskAgainRow.add(dontShowAgainBox);
        dontAskAgainRow.add(Box.createHorizontalGlue());
        return dontAskAgainRow;
    }
}
