/*
 * Toolbar action that asks the application to show bytecode for the item in a TableItemInfo. It
 * passes the label as the name, along with the description, tooltip and value. It starts disabled.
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

public class ShowBytecodeAction extends ToolbarAction {

	private static final Icon bytecodeIcon = IconLoader.load("bytecode_16.png");

	private ProfilerWindow frontend;
	private TableItemInfo model;


	public ShowBytecodeAction(ProfilerWindow frontend, TableItemInfo model) {
		this.frontend = frontend;
		this.model = model;
		
		putValue(Action.NAME, "Show Bytecode");
		putValue(Action.SHORT_DESCRIPTION, "Show bytecode for the selected row");
		putValue(Action.SMALL_ICON, bytecodeIcon);
		
		setEnabled(false);
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		String name = model.getLabel();
		// Without a label there is nothing to open, so the action does nothing.
		if (name != null) {
			FrontendApplication.getInstance().showBytecode(frontend, name, model.getDescription2(), model.getTooltip(), model.getValue());							
		}
	}

}
