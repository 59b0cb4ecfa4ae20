/*
 * Toolbar action that asks its MonitorList to open the selected entry in the locking history
 * graph. Both icons are loaded once into static fields shared by every instance. The action starts
 * disabled, so other code has to enable it when a selection exists.
 */
package com.zendeno.frontend.monitors.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.monitor2.MonitorList;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowInLockingGraphAction extends ToolbarAction {

	private static final Icon smallIcon = GuiHelper.loadIcon("create_graph_selected_16.png");
	private static final Icon largeIcon = GuiHelper.loadIcon("create_graph_selected_24.png");
	private MonitorList historyView;

	public ShowInLockingGraphAction(MonitorList list) {
		this.historyView = list;
		putValue(Action.NAME, "Show Selection In Locking History Graph");
		putValue(Action.SHORT_DESCRIPTION, "Show the currently selected entry in the locking history graph");
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		// The two strings give the toolbar button a two-line label.
		putValue("toolbarText", new String [] {"Show In", "Graph"});
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// All the work is delegated to the list, which must not be null.
		historyView.openSelectedHistory();
	}

}
