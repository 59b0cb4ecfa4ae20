/*
 * A callback that receives a parent Swing component to initialize.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;

public interface ComponentInitializer {
    void initialize(JComponent parent);
}
