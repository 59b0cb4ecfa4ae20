/*
 * Static helpers for host and port fields: a button that resets a port field to a default, and
 * validators that report the first problem through an ErrorHandler and return false.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.ErrorHandler;

import javax.swing.JButton;
import javax.swing.JTextField;

public class SshFieldUtil {

    public static JButton createResetButton(NumberTextField portField, int defaultPort) {
        JButton button = new JButton(SshMessages.getString("reset.default.action"));
        button.addActionListener(e -> portField.setText(String.valueOf(defaultPort)));
        return button;
    }

    public static boolean validateHostAndPort(JTextField hostField, NumberTextField portField, ProxyType type, ErrorHandler v) {
        // This short-circuits, so the port is checked only when the host is not blank and at most
        // one alert appears.
        return validateHost(hostField, type, v) && validatePort(portField, type, v);
    }

    public static boolean validateHost(JTextField hostField, ProxyType type, ErrorHandler v) {
        if (hostField.getText().trim().isEmpty()) {
            // The proxy type's int is passed as the message argument.
            v.invalidData(SshMessages.getString("enter.host.0", type.getPort()), hostField);
            return false;
        }
        return true;
    }

    public static boolean validatePort(NumberTextField portField, ProxyType type, ErrorHandler v) {
        try {
            // Surrounding spaces are trimmed before parsing. For SOCKS, "0" parses but fails the 1
            // to 65535 check and reports the range message naming the socks proxy, while "abc"
            // reports the numeric message.
            int port = Integer.parseInt(portField.getText().trim());
            if (port < 1 || port > 65535) {
                v.invalidData(SshMessages.buildText("enter.valid.port.value.for.0", "Please enter a value between 1 and 65535 for the\n" +
                        "port of the {0,choice,0#remote host|1#socks proxy}").format(type.getPort()), portField);
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            v.invalidData(SshMessages.buildText("enter.numeric.port.value.for.0", "Please enter a numerical value for the\n" +
                    "port of the {0,choice,0#remote host|1#socks proxy}").format(type.getPort()), portField);
            return false;
        }
    }

    private SshFieldUtil() {
    }
}
