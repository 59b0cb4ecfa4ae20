/*
 * Table model for the classes allocated at one call stack, whose rows are ClassRef objects
 * filtered against the class selection held by the owning view's filter panel. It returns 0 as the
 * numeric value of any row and asks for a preferred size of 400 by 200.
 */
package com.zendeno.frontend.j.allocationview;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.views.analysis.objects.ObjectTableView;
import com.zendeno.frontend.j.allocationdiff.NameColumn;

import java.util.ArrayList;

public class AllocationClassTable extends ObjectTableView
{
	public AllocationClassTable(AllocationClassesView view)
	{
		super(view);
	}

	@Override
	public long getNumericValue(Object rawItem)
	{
		return 0;
	}

	@Override
	public int getPreferredWidth()
	{
		return 400;
	}

	@Override
	public int getPreferredHeight()
	{
		return 200;
	}

	public AllocationClassesView getAllocationView()
	{
		return (AllocationClassesView) super.getView();
	}

	@Override
	protected ArrayList<?> prepareData(ArrayList<?> data)
	{
		// The incoming list is copied into a new ArrayList before the superclass prepares it, so
		// the caller's own list is not the one passed on.
		return super.prepareData(new ArrayList<Object>(data));
	}

	@Override
	protected ColumnDefinition<ObjectStats> createNameColumn()
	{
		return new NameColumn(this);
	}

	@Override
	protected boolean isFilteredOut(ObjectStats mi)
	{
		ClassRef cls = (ClassRef) mi;
		ClassSelection selection = getAllocationView().createRootElement().commitModelItems();
		// An empty selection lets every row through. Otherwise a row is hidden when its display
		// name starts with "<unknown" or the selection does not accept that name. The selection is
		// fetched again for each row checked.
		if (!selection.getEntries().isEmpty())
		{
			String name = cls.getDisplayName(((SessionFrame) getAllocationView().getFrame()).getDisplaySettings().getNameFormat());
			return name.startsWith("<unknown") || !selection.accepts(name);
		}
		else
			return false;
	}

	@Override
	public TableView getView()
	{
		return getAllocationView();
	}
}
