package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * An interface that provides a a generic way to return a {@link JComponent}
 */
public interface ComponentProvider {
    /**
     * Returns the actual component
     * 
     * @return provides the component created
     */
    JComponent getComponent();
}
