/*
 * Adds a row type combo box to the filter row, placed ahead of the column combo. Subclasses build
 * it in createToolbar, which runs during the superclass constructor; the Runnable they receive
 * refreshes the table and then focuses the container.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.d.display.RowTypeComboBox;

@SuppressWarnings({"unused"})
public abstract class ToolbarRowFilterSelector<T, S extends RowType> extends RowFilterSelector<T>
{

	private RowTypeComboBox<S> toolbar;

	public ToolbarRowFilterSelector(FilterContainer<?, T, ?, ?> container)
	{
		super(container);
	}

	@SuppressWarnings({"unchecked", "WeakerAccess"})
	public RowTypeComboBox<S> getToolbar()
	{
		return toolbar;
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();
		toolbar = createToolbar(this::refreshAndFocus);
	}

	@Override
	protected void addExtras()
	{
		super.addExtras();
		add(toolbar);
	}

	protected abstract RowTypeComboBox<S> createToolbar(Runnable onRowTypeChanged);

}
