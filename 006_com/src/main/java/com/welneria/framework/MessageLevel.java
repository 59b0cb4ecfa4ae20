package com.welneria.framework;

/** The type of a non-gui-compatible message. */
public enum MessageLevel {
    /**
     * Converted to showMessage codes by MessageForwarder.
     */
    INFO, WARNING, ERROR;
}
