/*
 * Table model for the class comparison that shows either instance counts or sizes as its main
 * value column and the other as its secondary column, choosing on each call from the comparison
 * frame and the class settings. Headers, units and cell values all switch together through
 * showingCounts. It also supplies a footer row of totals.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.f.b.b.treecolumns.CostTableModel;
import com.zendeno.frontend.history.table.RowSource;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.session.views.comparison.MemoryObjectsComparison;
import com.zendeno.chart.options.SizeMetric;

public class ClassTableModel extends CostTableModel implements RowSource
{
	private ClassComparisonView owner;

	public ClassTableModel(ClassComparisonView panel)
	{
		super(panel);
		owner = panel;
	}

	@Override
	protected String getLabel(Object row)
	{
		return ((ClassSummaryRow) row).getClassName();
	}

	@Override
	protected String getNameHeader()
	{
		return "Name";
	}

	@Override
	protected final String getValueHeader()
	{
		return showingCounts() ? getCountLabel() : getSizeLabel();
	}

	@Override
	protected final String getPercentHeader()
	{
		return showingCounts() ? getSizeLabel() : getCountLabel();
	}

	@Override
	protected CallTree getValueUnit()
	{
		return showingCounts() ? CallTree.COUNT : CallTree.SIZE;
	}

	@Override
	protected CallTree getBaseUnit()
	{
		return showingCounts() ? CallTree.SIZE : CallTree.COUNT;
	}

	@Override
	protected DiffValue getCost(Object row)
	{
		return showingCounts() ? getInstanceCountCellOf(row) : getSizeCellOf(row);
	}

	@Override
	protected DiffValue getBaseCost(Object row)
	{
		return showingCounts() ? getSizeCellOf(row) : getInstanceCountCellOf(row);
	}

	private boolean showingCounts()
	{
		// A frame that is not multi-snapshot always shows counts first; otherwise counts lead when
		// there are no settings or the size metric is COUNT, and any other metric puts size first.
		if (!((SnapshotComparisonFrame) owner.getSession()).isMultiSnapshot()) return true;

		MemoryObjectsComparison metric = owner.getClassMetric();

		return metric == null || metric.getSizeMetric() == SizeMetric.COUNT;
	}

	private DiffValue getInstanceCountCellOf(Object row)
	{
		return ((ClassSummaryRow) row).getInstanceCountCell();
	}

	private DiffValue getSizeCellOf(Object row)
	{
		return ((ClassSummaryRow) row).getSizeCell();
	}

	private String getCountLabel()
	{
		return "Instance count";
	}

	private String getSizeLabel()
	{
		return "Size";
	}

	@Override
	public int getSpanColumn()
	{
		return 0;
	}

	@Override
	public Object getValueAtColumn(int columnIndex)
	{
		// Footer cells: 0 is the label, 1 the total of the main value and 2 the total of the
		// secondary value, each with its own renderer and unit; any other index gives the Integer
		// 0.
		switch (columnIndex)
		{
			case 0:
				return "Total:";
			case 1:
				return prepareCell(getSelfTotal(), getValueRenderer(), getValueUnit(), Boolean.FALSE);
			case 2:
				return prepareCell(getBaseTotal(), getPercentRenderer(), getBaseUnit(), Boolean.FALSE);
		}
		return 0;
	}
}
