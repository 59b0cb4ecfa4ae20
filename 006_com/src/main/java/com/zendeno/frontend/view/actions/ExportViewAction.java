/*
 * Toolbar action that exports one export view when triggered, and takes its keyboard shortcut from
 * the same-named action in the actions2 package.
 */
package com.zendeno.frontend.view.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.ExportView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ExportViewAction extends ToolbarAction {

	private static final Icon exportIcon = FrontendUtil.loadImage("export_16.png");

	private ExportView view;
	
	public ExportViewAction(ExportView view) {
		this.view = view;
		
		putValue(NAME, "Export View");
		putValue(SMALL_ICON, exportIcon);
		putValue(SHORT_DESCRIPTION, "Export view or its data to an external format like HTML or XML");
		// Fully qualified because that class has the same simple name as this one.
		putValue(ACCELERATOR_KEY, com.zendeno.frontend.actions2.ExportViewAction.accelerator);
	}
	
	public void actionPerformed(ActionEvent e) {
		view.export();
	}

}
