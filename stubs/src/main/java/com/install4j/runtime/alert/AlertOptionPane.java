// Stand-in for the installer runtime's com.install4j.runtime.alert.AlertOptionPane (not the real product): only the members this project calls.
package com.install4j.runtime.alert;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

/**
 * Option pane dialogs whose buttons stand for values, for the project's own input dialogs.
 */
public class AlertOptionPane extends JOptionPane {
    private static final long serialVersionUID = 1L;

    public static String getDontShowAgainMessage() {
        return "Do not show this dialog again";
    }

    /**
     * Shows the message with one button per value and returns the value of the button pressed;
     * closing the dialog returns the cancel value. When the default value is an enum constant,
     * the buttons are the constants of its enum; otherwise they are the option type's standard
     * buttons, of which the first stands for the default value and the others for the cancel
     * value.
     *
     * @param suppressionShown whether a "do not show again" box is shown; its state is not
     *                         reported by this method
     */
    protected static Object selectOption(Component parent, Object message, String title, int optionType, int messageType,
                                         Icon icon, Object defaultValue, Object cancelValue, boolean suppressionShown) {
        if (GraphicsEnvironment.isHeadless()) {
            return cancelValue;
        }
        Object content = suppressionShown ? new Object[] {message, new JCheckBox(getDontShowAgainMessage())} : message;
        if (defaultValue instanceof Enum<?> constant) {
            Object[] values = constant.getDeclaringClass().getEnumConstants();
            int index = showOptionDialog(parent, content, title, optionType, messageType, icon, values, defaultValue);
            return index >= 0 && index < values.length ? values[index] : cancelValue;
        }
        int result = showConfirmDialog(parent, content, title, optionType, messageType, icon);
        return result == YES_OPTION ? defaultValue : cancelValue;
    }
}
