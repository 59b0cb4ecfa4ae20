package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Something that shows itself through one Swing component, such as a field with its own logic.
 */
public interface ComponentWrapper {
	JComponent getComponent();
}
