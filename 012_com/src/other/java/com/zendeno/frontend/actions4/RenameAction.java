/*
 * Toolbar action named "Rename" that calls rename on the comparison tab it was built for; its
 * static icon is the spacer icon from FrontendUtil.
 */
package com.zendeno.frontend.actions4;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.comparison.view.ComparisonTab;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RenameAction extends ToolbarAction {

	public RenameAction(ComparisonTab owner) {
		this.owner = owner;
		
		putValue(NAME, "Rename");
		putValue(SMALL_ICON, renameIcon);
	}
	
	public void actionPerformed(ActionEvent e) {
		owner.rename();
	}

	private ComparisonTab owner;

	private static final Icon renameIcon = FrontendUtil.spacerIcon;
}
