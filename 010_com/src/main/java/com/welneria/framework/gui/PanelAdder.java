package com.welneria.framework.gui;

import javax.swing.JPanel;

/**
 * Allows a JPanel to be built from a set of sub-panels
 */
public interface PanelAdder {

	/**
	 * Adds components to master panel
	 *
	 * @param masterPanel panel to which to add components
	 */
	public void add(JPanel masterPanel);

	/**
	 * Refreshes the components added to the master panel; does nothing by default.
	 *
	 * @param masterPanel panel to which UI was added
	 */
	public default void refreshComponents(JPanel masterPanel) {
	}
}
