/*
 * Toolbar action that asks the locking graph panel to show the currently selected entry. It starts
 * disabled, so some other code must enable it.
 */
package com.zendeno.frontend.j.history.locking.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.history.locking.LockingGraphPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInLockingGraphAction extends ToolbarAction {

	private static final Icon smallGraphIcon = IconLoader.load(
			"create_graph_selected_16.png");
	private static final Icon largeGraphIcon = IconLoader.load(
			"create_graph_selected_24.png");

	private LockingGraphPanel panel;

	public ShowInLockingGraphAction(LockingGraphPanel panel) {
	    this.panel = panel;
	    
		putValue(Action.NAME, "Show Selection In Locking History Graph");
		putValue(Action.SHORT_DESCRIPTION, "Show the currently selected entry in the locking history graph");
		putValue(Action.SMALL_ICON, smallGraphIcon);
		// Uses string keys for the large icon and the toolbar caption, which the toolbar framework
		// reads in addition to the standard Action keys.
		putValue("largeIcon", largeGraphIcon);
		// Gives the caption as two separate pieces, "Show In" and "Graph".
		putValue("toolbarText", new String[] { "Show In", "Graph" });

		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		panel.showSelectedEntry();
	}

}
