/*
 * Calls refresh on the given RefreshHandler each time the reference type combo box fires an action
 * event, such as when a new entry is chosen.
 */
package com.zendeno.frontend.inspection.combo;

import com.zendeno.frontend.heapwalker2.RefreshHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReferenceTypeActionListener implements ActionListener {
	final RefreshHandler owner;
	final ReferenceTypeComboPanel2 panel;

	ReferenceTypeActionListener(ReferenceTypeComboPanel2 panel, RefreshHandler owner) {
		this.panel = panel;
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.refresh();
	}
}
