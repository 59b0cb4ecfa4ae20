/*
 * Base for tables that show an instance count and a size for each row, either one as the primary
 * column. `isCountPrimary` decides which one per call, from the session and the summary model's
 * sort metric. Headers, metric kinds, values and totals all swap together on that decision, and
 * subclasses supply only `getCount` and `getSize`.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.app.details.MetricDetailSource;
import com.zendeno.frontend.app.details.model.MetricType;
import com.zendeno.frontend.app.details.model.TotalValue;
import com.zendeno.frontend.framework.view.data.MetricKind;
import com.zendeno.frontend.framework.view.tree.TreeTab;

public abstract class CountOrSizeTable extends AbstractObjectTable
{
	public CountOrSizeTable(TreeTab model, boolean includeCheckBoxes)
	{
		super(model, includeCheckBoxes);
	}

	protected abstract long getCount(Object row);

	protected abstract long getSize(Object row);

	/**
	 * The total is always attached to the size column. If count is primary the total goes to the
	 * secondary slot; otherwise it goes to the primary slot.
	 */
	protected TotalValue getPrimaryTotal()
	{
		return isCountPrimary() ? null : getSummaryModel().getTotal();
	}

	protected TotalValue getSecondaryTotal()
	{
		return isCountPrimary() ? getSummaryModel().getTotal() : null;
	}

	protected String getNameHeader()
	{
		return "Name";
	}

	protected final String getPrimaryHeader()
	{
		return isCountPrimary() ? getCountHeader() : getSizeHeader();
	}

	protected final String getSecondaryHeader()
	{
		return isCountPrimary() ? getSizeHeader() : getCountHeader();
	}

	protected MetricKind getPrimaryType()
	{
		return isCountPrimary() ? MetricKind.COUNT : MetricKind.SIZE;
	}

	protected MetricKind getSecondaryType()
	{
		return isCountPrimary() ? MetricKind.SIZE : MetricKind.COUNT;
	}

	protected String getCountHeader()
	{
		return "Instance count";
	}

	protected String getSizeHeader()
	{
		return "Size";
	}

	protected long getPrimaryValue(Object row)
	{
		return isCountPrimary() ? getCount(row) : getSize(row);
	}

	protected long getSecondaryValue(Object row)
	{
		return isCountPrimary() ? getSize(row) : getCount(row);
	}

	/**
	 * Count is primary whenever the session has no size data. Otherwise it is primary only when
	 * the summary sorts by `COUNT`, so sorting by any other metric makes size primary.
	 */
	protected boolean isCountPrimary()
	{
		if (!getObjectTab().getOwnerSession().isSizeAvailable())
			return true;
		return getSummaryModel().getSortMetric() == MetricType.COUNT;
	}

	/**
	 * The tab's detail source must be a `MetricDetailSource`; `AbstractObjectTab`'s own
	 * `getDetailSource` returns null.
	 */
	protected MetricDetailSource getSummaryModel()
	{
		return (MetricDetailSource) getObjectTab().getDetailSource();
	}
}
