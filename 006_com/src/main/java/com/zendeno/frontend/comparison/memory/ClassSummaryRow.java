/*
 * Row of the class comparison table: a class or group label with diff values for instance count
 * and size, and a session exposed as the value type. Its label is the class name, and it has
 * neither hint nor unit.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.session.Session;

public class ClassSummaryRow implements ColumnInfo
{
	private String className;
	private Session rowMetric;
	private DiffValue instanceCells;
	private DiffValue sizeCells;

	public ClassSummaryRow(String className, Session config, DiffValue count, DiffValue size)
	{
		this.className = className;
		rowMetric = config;
		instanceCells = count;
		sizeCells = size;
	}

	public String getClassName()
	{
		return className;
	}

	public DiffValue getInstanceCountCell()
	{
		return instanceCells;
	}

	public DiffValue getSizeCell()
	{
		return sizeCells;
	}

	@Override
	public Session getValueType()
	{
		return rowMetric;
	}

	@Override
	public String getLabel()
	{
		return className;
	}

	@Override
	public String getHint()
	{
		return null;
	}

	@Override
	public String getUnit()
	{
		return null;
	}
}
