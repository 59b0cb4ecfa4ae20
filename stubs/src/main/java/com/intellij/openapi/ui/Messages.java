// Stand-in for the IDE's message dialogs, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui;

import javax.swing.JOptionPane;

public class Messages {
    public static void showErrorDialog(String message, String title) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
