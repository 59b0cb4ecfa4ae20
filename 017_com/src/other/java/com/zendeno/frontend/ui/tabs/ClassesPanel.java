/*
 * A metric tab over class rows: its view is a `ClassTable` built with this tab's primary and
 * secondary metrics.
 */
package com.zendeno.frontend.ui.tabs;

import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.framework.view.data.DataSource;
import com.zendeno.frontend.framework.view.data.MetricKind;
import com.zendeno.frontend.framework.view.data.filter.ObjectFilter;
import com.zendeno.frontend.ui.ViewContext;

public class ClassesPanel extends MetricObjectTab<ClassTable>
{
	public ClassesPanel(DataSource<ProfilingSession> source, ObjectFilter filter, MetricKind primaryType, MetricKind secondaryType)
	{
		// False is always passed as the last flag here, while `PackagesPanel` forwards its
		// `showTree` argument in the same position.
		super(source, filter, primaryType, secondaryType, false);
	}

	public ClassesPanel(ViewContext owner, MetricKind primaryType, MetricKind secondaryType)
	{
		super(owner, primaryType, secondaryType);
	}

	protected ClassTable createView()
	{
		return new ClassTable(this, getPrimaryMetric(), getSecondaryMetric());
	}

	protected String getItemLabel()
	{
		return "Classes";
	}
}
