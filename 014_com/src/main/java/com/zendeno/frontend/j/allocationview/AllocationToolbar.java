/*
 * Context menu builder for the allocation classes view that adds that view's source and bytecode
 * actions after the superclass actions. checkInitialized and buildItems both return the superclass
 * buildItems result cast to AllocationClassesView, so that result must be of this type or the cast
 * fails.
 */
package com.zendeno.frontend.j.allocationview;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.actions2.ShowBytecodeAction;
import com.zendeno.frontend.actions2.ShowSourceAction;

public class AllocationToolbar extends ContextMenuBuilder
{
	public AllocationToolbar(AllocationClassesView owner)
	{
		super(owner);
		initialize();
	}

	protected AllocationClassesView checkInitialized()
	{
		return (AllocationClassesView) super.buildItems();
	}

	@Override
	protected void addActions(MenuBuilder builder)
	{
		super.addActions(builder);
		AllocationClassesView view = checkInitialized();
		ShowSourceAction sourceAction = view.showExportDialog();
		ShowBytecodeAction inspectAction = view.getInspectAction();

		builder.add(sourceAction, MenuBuilder.PRIORITY_NORMAL);
		builder.add(inspectAction, MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected TableView buildItems()
	{
		return checkInitialized();
	}
}
