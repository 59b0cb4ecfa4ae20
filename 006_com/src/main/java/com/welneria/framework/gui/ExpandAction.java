/*
 * Action that flips its owning ExpandableButton between the expanded and collapsed states.
 */
package com.welneria.framework.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExpandAction extends AbstractAction {
	final ExpandableButton owner;

	ExpandAction(ExpandableButton x) {
		owner = x;
	}

	public void actionPerformed(ActionEvent e) {
		owner.toggle();
	}
}
