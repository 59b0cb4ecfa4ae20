/*
 * Supplies a Swing component through its single getter.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;

public interface ComponentProvider {

	JComponent getComponent();
}
