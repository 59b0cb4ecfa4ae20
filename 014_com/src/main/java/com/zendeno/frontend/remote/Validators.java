/*
 * Static helpers for the remote connection pages. They create a "Default" button that fills a port
 * field, and check host and port text fields. On the first problem, each check reports through the
 * ErrorReporter with the field to focus, then returns false.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.DigitTextField;
import com.zendeno.frontend.session2.ErrorReporter;

import javax.swing.JButton;
import javax.swing.JTextField;

public class Validators {
    private Validators() {
    }

    public static JButton createDefaultButton(final DigitTextField portField, final int defaultPort) {
        JButton button = new JButton("Default");
        button.addActionListener(event -> {
            portField.setText(String.valueOf(defaultPort));
        });
        return button;
    }

    public static boolean validateHostAndPort(JTextField hostField, DigitTextField portField, String name, ErrorReporter notifier) {
        // The host is checked first, and the port only if the host passes, so at most one error is
        // shown.
        return validateHost(hostField, name, notifier) && validatePort(portField, name, notifier);
    }

    public static boolean validateHost(JTextField hostField, String name, ErrorReporter reporter) {
        // Whitespace-only text counts as empty.
        if(hostField.getText().trim().length() == 0) {
            reporter.showError("Please enter the " + name, hostField);
            return false;
        } else {
            return true;
        }
    }

    public static boolean validatePort(DigitTextField portField, String name, ErrorReporter reporter) {
        try {
            // The text is trimmed first. For example, "0" or "70000" gives the range message,
            // while "" throws NumberFormatException and gives the numeric message.
            int port = Integer.parseInt(portField.getText().trim());
            if(port >= 1 && port <= 65535) {
                return true;
            } else {
                reporter.showError("Please enter a value between 1 and 65535 for the\nport of the " + name, portField);
                return false;
            }
        } catch (NumberFormatException e) {
            reporter.showError("Please enter a numerical value for the\nport of the " + name, portField);
            return false;
        }
    }
}
