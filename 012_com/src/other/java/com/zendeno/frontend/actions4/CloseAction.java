/*
 * Toolbar action named "Close", shown with the remove icon, that calls onClose on the comparison
 * tab it was built for.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.ToolButtons;
import com.zendeno.frontend.comparison.view.ComparisonTab;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CloseAction extends ToolbarAction {

	public CloseAction(ComparisonTab owner) {
		this.owner = owner;
		putValue(NAME, "Close");
		putValue(SMALL_ICON, closeIcon);
	}

	public void actionPerformed(ActionEvent e) {
        owner.onClose();
    }
	
	/**
	 * One icon instance is shared by all close actions.
	 */
	private static final Icon closeIcon = ToolButtons.REMOVE_ICON;

	private ComparisonTab owner;
}
