/*
 * A metric tab over package rows: its view is a `PackageTable` built with this tab's primary and
 * secondary metrics. The data-source constructor passes `showTree` on to the superclass.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.framework.view.data.DataSource;
import com.zendeno.frontend.framework.view.data.MetricKind;
import com.zendeno.frontend.framework.view.data.filter.ObjectFilter;
import com.zendeno.frontend.ui.ViewContext;

public class PackagesPanel extends MetricObjectTab<PackageTable>
{
	public PackagesPanel(DataSource<ProfilingSession> source, ObjectFilter filter, MetricKind primaryType, MetricKind secondaryType, boolean showTree)
	{
		super(source, filter, primaryType, secondaryType, showTree);
	}

	public PackagesPanel(ViewContext owner, MetricKind primaryType, MetricKind secondaryType)
	{
		super(owner, primaryType, secondaryType);
	}

	protected PackageTable createView()
	{
		return new PackageTable(this, getPrimaryMetric(), getSecondaryMetric());
	}

	protected String getItemLabel()
	{
		return "Packages";
	}
}
