/*
 * A filter panel for the telemetry view: it casts its context back to the AbstractTelemetryView it
 * was built with and hands every result refresh to that host.
 */
package com.zendeno.frontend.telemetry.view;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.d.display.ViewPanel;

public class TelemetriesView extends FilterPanel<RowType>
{
	public TelemetriesView(AbstractTelemetryView host)
	{
		super(host);

		setBackground(SwingUtils.getControlBackgroundColor());
	}
	
	protected AbstractTelemetryView getHost()
	{
		return (AbstractTelemetryView)super.getContext();
	}

	@Override
	public String getFilterLabel()
	{
		return "telemetries";
	}

	@Override
	public String getHint()
	{
		return null;
	}

	@Override
	protected void refreshResults()
	{
		// No filtering happens here; the host rebuilds its results through applyChanges.
		getHost().applyChanges();
	}

	@Override
	public String getTitle()
	{
		return "showTelemetries";
	}

	@Override
	protected ViewPanel getContext()
	{
		return getHost();
	}
}
