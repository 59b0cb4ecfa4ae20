/*
 * Toolbar action that shows the owning TableView's selection summary through the view's chooser.
 * It is bound to the same accelerator as the tree's node-details action.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.widgets.DetailDialog;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowRowDetailsAction extends ToolbarAction {

	private TableView owner;
	
	public ShowRowDetailsAction(TableView owner) {
		this.owner = owner;
		
		putValue(Action.NAME, "Show Row Details");
		putValue(Action.SMALL_ICON, DetailDialog.windowIcon);
		putValue(Action.SHORT_DESCRIPTION, "Show row details in a separate window");
		putValue(Action.ACCELERATOR_KEY, ShowNodeDetailsAction.SHOW_DETAILS_KEY);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Reads the summary when the action fires, so it reflects the selection at that moment.
		owner.getChooser().showDetails(owner.getSelectionSummary());
	}
	
}
