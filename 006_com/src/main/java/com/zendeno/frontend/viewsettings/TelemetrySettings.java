/*
 * Binds the view settings dialog to one telemetry type, fixed at construction. createTimeAxisPanel
 * asks the session for the graph view of that type, and getSettings returns the same view. The
 * title name is the type's display name. buildDialog runs only after ViewSettingsBase has stored
 * the type, which the lookups here read.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.TimeAxisView;

@SuppressWarnings("serial")
public class TelemetrySettings extends ViewSettingsBase
{
	private static final String settingsKey = "zendeno.views.telemetry.settings";
	
	public TelemetrySettings(FrontendFrame frontend, TelemetryType viewSettings)
	{
		super(frontend, viewSettings);
		// Called after super so that getViewSettings already returns the type when the dialog is
		// built.
		buildDialog();
	}

	@Override
	protected String getHelpKey()
	{
		return settingsKey;
	}

	@Override
	protected GraphView createTimeAxisPanel()
	{
		return ((FrontendFrame) getSettingsHost()).getSession2().getGraphView(getViewSettings());
	}

	@Override
	protected String getTitleName()
	{
		return getViewSettings().getDisplayName();
	}

	@Override
	protected TimeAxisView getSettings()
	{
		return createTimeAxisPanel();
	}	
}
