/*
 * Callback contract for code that configures a given Swing component.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;

public interface ComponentInitializer
{
	public void apply(JComponent panel);
}
