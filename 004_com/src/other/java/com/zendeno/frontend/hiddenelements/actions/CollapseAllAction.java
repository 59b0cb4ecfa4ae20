/*
 * Toolbar action that collapses every node of the hidden elements table in one call, whatever the
 * selection.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CollapseAllAction extends ToolbarAction {
	private HiddenElementsTable view;

	public CollapseAllAction(HiddenElementsTable view) {
		this.view = view;
        putValue(Action.NAME, FrontendMessages.getMessage("collapse.all.action"));
        // Uses the shared spacer icon in place of a dedicated image.
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("collapse.all.nodes.description"));
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		// Delegates entirely to the table; the selection is not read.
		view.collapseAll();
	}
}
