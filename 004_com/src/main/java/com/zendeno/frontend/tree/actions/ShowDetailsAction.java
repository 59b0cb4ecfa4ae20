/*
 * A toolbar action that shows the owner view's currently selected row in that view's details
 * panel. The row and the panel are both fetched from the owner each time the action fires, so this
 * class caches no selection state.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ValueKind;
import com.zendeno.frontend.display.base.legend.actions.DetailsAction;
import com.zendeno.frontend.display.base.view.RowView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class ShowDetailsAction extends ToolbarAction {
	private RowView owner;

	public ShowDetailsAction(RowView owner) {
		this.owner = owner;
		putValue(Action.NAME, FrontendMessages.getMessage("row.details.action"));
		putValue(Action.SMALL_ICON, ValueKind.ROW_DETAILS_ICON);
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("row.details.description"));
		// Reusing the DetailsAction accelerator gives both actions the same key stroke.
		putValue(Action.ACCELERATOR_KEY, DetailsAction.ACCELERATOR);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.getDetailsPanel().showDetails(owner.getSelectedRow());
	}
}
