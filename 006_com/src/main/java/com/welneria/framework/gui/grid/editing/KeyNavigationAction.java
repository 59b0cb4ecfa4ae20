package com.welneria.framework.gui.grid.editing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that does nothing, used to disable cell navigation keys.
 */
class KeyNavigationAction extends AbstractAction {
	
	final ConfigurableTreeTable table;
	
	KeyNavigationAction(ConfigurableTreeTable table) {
		this.table = table;
	}

	/**
	 * Deliberately empty, so the keys bound to it do nothing.
	 */
	public void actionPerformed(ActionEvent e) {
	}
}
