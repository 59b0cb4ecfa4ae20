// Stand-in for the IDE's message dialogs, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class Messages {
    public static void showErrorDialog(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static int showOkCancelDialog(String message, String title, String okText, String cancelText, Icon icon) {
        Object[] options = {okText, cancelText};
        int choice = JOptionPane.showOptionDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, options, options[0]);
        return choice == 0 ? 0 : 1;
    }

    public static void showInfoMessage(Component component, String message, String title) {
        JOptionPane.showMessageDialog(component, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
