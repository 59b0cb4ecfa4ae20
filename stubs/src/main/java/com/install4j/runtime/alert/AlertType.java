// Stand-in for the installer runtime's com.install4j.runtime.alert.AlertType (not the real product): only the members this project calls.
package com.install4j.runtime.alert;

import javax.swing.JOptionPane;

/**
 * The kind of an alert, which decides its icon.
 */
public enum AlertType {
    INFORMATION(JOptionPane.INFORMATION_MESSAGE),
    WARNING(JOptionPane.WARNING_MESSAGE),
    QUESTION(JOptionPane.QUESTION_MESSAGE),
    ERROR(JOptionPane.ERROR_MESSAGE);

    private final int messageType;

    AlertType(int messageType) {
        this.messageType = messageType;
    }

    int getMessageType() {
        return messageType;
    }

    /**
     * The alert type for a JOptionPane message type; INFORMATION for any other value.
     */
    public static AlertType fromOptionType(int messageType) {
        return fromOptionType(messageType, INFORMATION);
    }

    /**
     * The alert type for a JOptionPane message type; the fallback for any other value.
     */
    public static AlertType fromOptionType(int messageType, AlertType fallback) {
        for (AlertType type : values()) {
            if (type.messageType == messageType) {
                return type;
            }
        }
        return fallback;
    }
}
