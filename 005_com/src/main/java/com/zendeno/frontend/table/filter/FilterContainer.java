/*
 * Holds the ordered list of active row filters for a filterable table. Adding a filter replaces
 * any equivalent one, and removing a filter runs its callback. After each change, the filter panel
 * refreshes its tags and the table is refreshed. The table model serves as the selector, the
 * sortable model and the filter model. During loadRows, the filter being reloaded can be read
 * through getPendingFilter.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.b.grid.MenuBuilder;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.filter.Filter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"CloneableImplementsClone", "rawtypes"})
public abstract class FilterContainer<F extends ActiveViewHolder, T, M extends ColumnValueFilter<T>, S extends RowFilterSelector<T>> extends FilterTableBase
{
	// Returned as is by getFilters, so callers see later additions and removals.
	private List<Filter<T>> filters = new ArrayList<>();

	// transient
	private Filter<T> pendingFilter;

	protected FilterContainer(FilterSectionPanel layout)
	{
		super(layout);
	}

	protected FilterContainer(FilterSectionPanel layout, DetailColumn detailColumn)
	{
		super(layout, detailColumn);
	}

	public List<Filter<T>> getFilters()
	{
		return filters;
	}

	// Copy of the filters without any equivalent to the given one; a null argument yields a plain
	// copy.
	public List<Filter<T>> filtersExcluding(Filter<T> filter)
	{
		List<Filter<T>> result = new ArrayList<>(filters);
		if (filter != null)
		{
			result.removeIf(f -> f.isEquivalent(filter));
		}
		return result;
	}

	/**
	 * @return the filter causing the reload or {@code null} if not currently reloading
	 */
	protected Filter<T> getPendingFilter()
	{
		return pendingFilter;
	}

	public M getSelector()
	{
		return (M) super.getModel();
	}

	@Override
	protected void addHtmlExportParameters(List helperMethodCalls)
	{
		super.addHtmlExportParameters(helperMethodCalls);
		for (Filter<T> filter : filters)
		{
			helperMethodCalls.add(filter.createHtmlExportParameter());
		}
	}

	// If an active filter is equivalent to the given one, rows come from the model's row source
	// while pendingFilter is set. The finally block clears it, so getPendingFilter is non-null
	// only during that call. Otherwise the model's current rows are returned.
	public List<? extends T> loadRows(Filter<T> pendingFilter)
	{
		for (Filter<T> filter : filters)
		{
			if (filter.isEquivalent(pendingFilter))
			{
				this.pendingFilter = pendingFilter;
				try
				{
					return ((ColumnValueFilter) getTable().getModel()).getRowsSource();
				}
				finally
				{
					this.pendingFilter = null;
				}
			}
		}
		return ((ColumnValueFilter) getTable().getModel()).getRows();
	}

	public void clearFilters()
	{
		filters.clear();
		((RowFilterSelector) getFilterPanel()).refreshActiveFilters();
	}

	public void addFilter(Filter<T> filter)
	{
		// Equivalents are dropped without refreshing, so an add causes only one refresh.
		removeEquivalent(filter, false);
		filters.add(filter);
		refresh();
	}

	public void removeFilter(Filter<T> filter)
	{
		// Removal matches by equals, not equivalence; the callback runs only if the filter was
		// present, but the view refreshes either way.
		if (filters.remove(filter))
		{
			filter.runCallback();
		}
		refresh();
	}

	public <RF extends Filter<T>> RF findFilter(RF filterProto, Class<RF> filterClass)
	{
		// First filter that is both equivalent to the prototype and an instance of the requested
		// class, or null if none matches.
		return filterClass.cast(filters.stream().filter(filter -> filter.isEquivalent(filterProto)
			&& filterClass.isInstance(filter)).findFirst().orElse(null));
	}

	public void removeEquivalentFilter(Filter<T> filter)
	{
		removeEquivalent(filter, true);
	}

	private void removeEquivalent(Filter<T> filter, boolean refresh)
	{
		if (filters.removeIf(f -> f.isEquivalent(filter)) && refresh)
		{
			refresh();
		}
	}

	private void refresh()
	{
		((RowFilterSelector) getFilterPanel()).refreshActiveFilters();
		refreshTable();
	}

	protected SelectionFilterMenu createRowHandler()
	{
		return new SelectionFilterMenu<>(this);
	}

	@Override
	protected boolean supportsFiltering()
	{
		return true;
	}

	@Override
	public FilterModelBase getModel()
	{
		return getSelector();
	}

	@Override
	protected MenuBuilder createMenuBuilder()
	{
		return createRowHandler();
	}

	@Override
	public SortableTableModel2 getSortableModel()
	{
		return getSelector();
	}

}
