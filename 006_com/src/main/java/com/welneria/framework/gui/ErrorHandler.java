package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Tells the user that the data in a component is not valid, and leads to the component.
 */
@FunctionalInterface
public interface ErrorHandler {

    void invalidData(String message, JComponent source);
}
