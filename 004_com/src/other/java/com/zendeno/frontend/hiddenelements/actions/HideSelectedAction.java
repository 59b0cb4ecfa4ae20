/*
 * Hides every selected row of the hidden elements table through its controller, bound to the
 * Delete key. Rows are hidden one by one and the view is refreshed once at the end.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsController;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsTable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class HideSelectedAction extends SelectedRowsAction {
	private static final Object deleteIcon16 = FrontendUtil.loadImage("element_delete_16.png");
	private static final Object deleteIcon24 = FrontendUtil.loadImage("element_delete_24.png");


	public HideSelectedAction(HiddenElementsTable view) {
		super(view);
        putValue(Action.NAME, FrontendMessages.getMessage("hide.selected.action"));
        putValue(Action.SMALL_ICON, deleteIcon16);
		// Stored under the "largeIcon" key alongside the small icon, as the 24-pixel variant.
		putValue("largeIcon", deleteIcon24);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("hide.selected.description"));
        // Delete with no modifiers triggers the action.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		setToolbarText(FrontendMessages.getMessage("hide.selected.toolbar"));
	}

	@Override
	protected void applyToRow(Row row) {
        getController().hide(row);
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		// The superclass applies the hide to each collected row; a single refresh follows, instead
		// of one per row.
		super.actionPerformed(e);
		getController().refreshView();
	}

	private HiddenElementsController getController() {
		// The controller is fetched from the table on each call.
		return getView().getController();
	}
}
