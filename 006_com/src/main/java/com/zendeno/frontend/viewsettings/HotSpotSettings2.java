/*
 * Supplies the session's hotspots view as the node settings of the CPU hot spot dialog, with its
 * own help key. It sets its own title after the parent lays out the content, so this title
 * replaces any title the parent sets.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.Metric;

@SuppressWarnings("serial")
public class HotSpotSettings2 extends CpuHotSpotSettings
{
	private static final String settingsKey = "zendeno.views.cpu.hotspots.settings";
	
	public HotSpotSettings2(FrontendFrame frontend)
	{
		super(frontend);
	}
	
	@Override
	protected String getHelpKey()
	{
		return settingsKey;
	}

	@Override
	protected Metric getNodeSettings()
	{
		return ((FrontendFrame) getSettingsHost()).getSession2().getHotspotsView();
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		// Comes after super.layoutContent so this title is the last one set.
		setTitle("Hot Spot View Settings");
	}	
}
