/*
 * Builds the menu for the call trace view from actions of the view, the table and the context,
 * grouped by priority with spacers between the groups. The view is assigned before execute2 is
 * called, so any populate call triggered there already sees it.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.InitializableMenu;

public class ExportTableModel extends InitializableMenu
{

	private CallTraceView view;

	public ExportTableModel(CallTraceView view)
	{
		this.view = view;
		execute2();
	}

	@Override
	protected void populate(MenuBuilder menuBuilder)
	{
		CallTraceTable table = view.getTraceTable();

		// Low-priority group: the stack trace and unhide actions.
		menuBuilder.addAction(view.getStackTraceAction(), MenuBuilder.PRIORITY_LOW);
		menuBuilder.addAction(view.getUnhideAction(), MenuBuilder.PRIORITY_LOW);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

		// These are the same action instances that CallTraceTable enables and disables in
		// updateActionStates, so their state follows the table selection.
		menuBuilder.addAction(table.getShowSourceAction(), MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(table.getShowBytecodeAction(), MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(table.getPreviousAction(), MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(table.getNextAction(), MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

		// High-priority groups: the table filter, then search, each followed by a spacer.
		menuBuilder.addAction(view.getTableFilter(), MenuBuilder.PRIORITY_HIGH);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);

		menuBuilder.addAction(view.getSearchAction(), MenuBuilder.PRIORITY_HIGH);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_HIGH);
		// The shared menu actions of the context get the highest priority.
		menuBuilder.addAction(((FrontendContext) view.getContext()).getMenuActions(), MenuBuilder.PRIORITY_HIGHEST);
	}

}
