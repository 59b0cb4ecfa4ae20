/*
 * Shared base for the time-valued thread columns. Subclasses choose the value and two flags. This
 * class passes those flags to a TimeCellRenderer, together with the frontend, its show-as-time
 * setting and milliseconds as the unit. The three time columns also share the width of 75 and the
 * CUSTOM type.
 */
package com.zendeno.frontend.threads.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.frontend.ui.table.ExportUnits;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.renderers.TimeCellRenderer;
import com.zendeno.frontend.views.threads.ThreadColumnContext;

public abstract class ThreadTimeColumn extends ThreadColumn
{
	protected ThreadTimeColumn(String name, ThreadColumnContext context)
	{
		super(name, context);
	}

	protected abstract boolean isRelative();

	protected abstract boolean isEndBased();

	@Override
	public ColumnType getType()
	{
		return ColumnType.CUSTOM;
	}

	@Override
	protected QuickSearchCellRenderer createRenderer()
	{
		// The flags go to the renderer as isEndBased first and isRelative second, the reverse of
		// the order in which they are declared.
		return new TimeCellRenderer(getContext().getFrontend(), isEndBased(), isRelative(), false,
				getContext().getFrontend().isShowAsTime(), ExportUnits.TimeUnit.MILLISECONDS);
	}

	@Override
	protected int getDefaultWidth()
	{
		return 75;
	}

	@Override
	protected int getRowCount()
	{
		return 2;
	}
}
