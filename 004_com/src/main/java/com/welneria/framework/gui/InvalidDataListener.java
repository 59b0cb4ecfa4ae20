package com.welneria.framework.gui;

import javax.swing.JComponent;

/**
 * Notified when a component holds invalid data.
 */
public interface InvalidDataListener {
	/**
	 * Called when the specified component has invalid data.
	 */
	void invalidData(String name, JComponent component);
}
