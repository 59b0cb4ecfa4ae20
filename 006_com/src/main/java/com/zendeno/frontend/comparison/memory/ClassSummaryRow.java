package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.view.diff.CostValue;
import com.zendeno.frontend.history.table.ColumnInfo;
import com.zendeno.settings.SessionConfig2;

/**
 * One class row holding both a count cell and a size cell. ClassTableModel decides which of the
 * two is primary.
 */
public class ClassSummaryRow implements ColumnInfo
{
	private String className;
	private SessionConfig2 rowMetric;
	private CostValue instanceCells;
	private CostValue sizeCells;

	public ClassSummaryRow(String className, SessionConfig2 config, CostValue count, CostValue size)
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

	public CostValue getInstanceCountCell()
	{
		return instanceCells;
	}

	public CostValue getSizeCell()
	{
		return sizeCells;
	}

	@Override
	public SessionConfig2 getValueType()
	{
		return rowMetric;
	}

	@Override
	public String getLabel()
	{
		// The class name doubles as the row label. There is no hint and no unit.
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
