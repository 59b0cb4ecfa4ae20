/*
 * Toolbar action that asks the application to show source for the item in a TableItemInfo. It uses
 * the label as the fully qualified class name and passes the description, tooltip and value. It
 * starts disabled and shares its shortcut with the tree view's source action.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.table.TableItemInfo;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowSourceAction extends ToolbarAction {

	private static final Icon sourceIcon = IconLoader.load("source_16.png");
	
	private ProfilerWindow frontend;
	private TableItemInfo model;

	
	public ShowSourceAction(ProfilerWindow frontend, TableItemInfo model) {
		this.frontend = frontend;
		this.model = model;
		
		putValue(Action.NAME, "Show Source");
		putValue(Action.SHORT_DESCRIPTION, "Show source code for the selected row");
		putValue(Action.SMALL_ICON, sourceIcon);
		// The package must be written out because a class with the same simple name lives in this
		// package.
		putValue(Action.ACCELERATOR_KEY, com.zendeno.frontend.views.widgets.tree.action.ShowSourceAction.SHORTCUT_KEY);
		
		setEnabled(false);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String fullyQualifiedClassName = model.getLabel();
		// Without a label there is no class to look up, so the action does nothing.
		if (fullyQualifiedClassName != null) {
			FrontendApplication.getInstance().showSource(frontend, fullyQualifiedClassName, model.getDescription2(), model.getTooltip(), model.getValue());							
		}
	}

}
