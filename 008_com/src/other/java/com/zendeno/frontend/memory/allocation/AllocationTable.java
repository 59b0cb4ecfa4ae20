package com.zendeno.frontend.memory.allocation;

import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.frontend.calltree.ThreadTreeTableRows;
import com.sylanex.ui.widgets.table.TableColumns;

import javax.swing.tree.TreeCellRenderer;

/**
 * Table for the allocation hot spots view.
 */
public class AllocationTable extends ThreadTreeTableRows
{
	/**
	 * Kept with its concrete type so the cell text and size delta can be read without casts.
	 */
	private AllocationHotSpotsView owner;

	/**
	 * Creates an instance.
	 *
	 * @param view a reference to the owner view.
	 * @param renderer the tree cell renderer.
	 */
	public AllocationTable(AllocationHotSpotsView view, TableColumns column, TreeCellRenderer renderer)
	{
		super(view, column, renderer);
		this.owner = view;
	}

	@Override protected String getExtraText(CallTreeEntry entry)
	{
		return owner.formatCell(entry);
	}

	/**
	 * The extra value is the owner's size delta for the entry.
	 */
	@Override protected long getExtraValue(CallTreeEntry entry)
	{
		return owner.getSizeDelta(entry);
	}
}
