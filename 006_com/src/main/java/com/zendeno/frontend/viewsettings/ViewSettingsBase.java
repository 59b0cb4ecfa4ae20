package com.zendeno.frontend.viewsettings;

import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Keeps the TelemetryType that subclasses use to pick their view and title.
 */
public abstract class ViewSettingsBase extends AbstractViewSettings
{
	private TelemetryType viewSettings;

	protected ViewSettingsBase(BaseFrame frame, TelemetryType viewSettings)
	{
		super(frame);
		// Stored after super returns; subclasses therefore call buildDialog only after this
		// constructor has finished.
		this.viewSettings = viewSettings;
	}

	protected TelemetryType getViewSettings()
	{
		return viewSettings;
	}
}
