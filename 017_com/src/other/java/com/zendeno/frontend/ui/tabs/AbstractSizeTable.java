package com.zendeno.frontend.ui.tabs;

import com.zendeno.core.data.SizeEntry;
import com.zendeno.frontend.app.details.model.TotalValue;
import com.zendeno.frontend.framework.view.data.MetricKind;

/**
 * A table of `SizeEntry` rows whose primary value is the entry size and whose secondary and extra
 * values are always 0. A row counts as included when the owning session's heap data contains its
 * name. The first two columns have fixed widths.
 */
public abstract class AbstractSizeTable extends AbstractObjectTable
{
	private static final int COLUMN0_WIDTH = 400;
	private static final int COLUMN1_WIDTH = 200;

	private MetricObjectTab<?> model;

	private MetricKind primaryType;
	private MetricKind secondaryType;

	public AbstractSizeTable(MetricObjectTab<?> model, MetricKind primaryType, MetricKind secondaryType)
	{
		// `CountOrSizeTable` passes its `includeCheckBoxes` flag in this same argument of the
		// shared superclass; this table passes false.
		super(model, false);
		this.model = model;
		this.primaryType = primaryType;
		this.secondaryType = secondaryType;
	}

	protected TotalValue getPrimaryTotal()
	{
		return null;
	}

	protected TotalValue getSecondaryTotal()
	{
		return null;
	}

	public String getNameAt(int rowIndex)
	{
		// Every row object must be a `SizeEntry`, or this cast fails.
		return ((SizeEntry) getRowObject(rowIndex)).getName();
	}

	/**
	 * Scans linearly and returns the first row whose name equals `name`, or -1 if none does,
	 * including when the table is empty.
	 */
	public int indexOfName(String name)
	{
		int n = getRowCount();
		for (int i = 0; i < n; i++)
		{
			if (getNameAt(i).equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	protected MetricKind getPrimaryType()
	{
		return primaryType;
	}

	protected MetricKind getSecondaryType()
	{
		return secondaryType;
	}

	protected boolean isIncluded(Object row)
	{
		return model.getOwnerSession().getHeapData().contains(getNameOf(row));
	}

	protected String getNameOf(Object row)
	{
		return ((SizeEntry) row).getName();
	}

	protected long getPrimaryValue(Object row)
	{
		return ((SizeEntry) row).getSize();
	}

	protected long getSecondaryValue(Object row)
	{
		return 0;
	}

	protected long getExtraValue(Object row)
	{
		return 0;
	}

	/**
	 * Column 0 is 400 and column 1 is 200; any other index gets the inherited width.
	 */
	protected int getColumnWidth(int i)
	{
		switch (i)
		{
			case 0:
				return COLUMN0_WIDTH;
			case 1:
				return COLUMN1_WIDTH;
			default:
				return super.getColumnWidth(i);
		}
	}

	protected String getPrimaryHeader()
	{
		return primaryType.toString();
	}

	protected String getSecondaryHeader()
	{
		return "Size";
	}
}
