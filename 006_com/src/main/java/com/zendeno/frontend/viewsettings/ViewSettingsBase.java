package com.zendeno.frontend.viewsettings;

import com.zendeno.core.stats.model.StatsSeries;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Keeps the StatsSeries that subclasses use to pick their view and title.
 */
public abstract class ViewSettingsBase extends AbstractViewSettings
{
	private StatsSeries viewSettings;

	protected ViewSettingsBase(BaseFrame frame, StatsSeries viewSettings)
	{
		super(frame);
		// Stored after super returns; subclasses therefore call buildDialog only after this
		// constructor has finished.
		this.viewSettings = viewSettings;
	}

	protected StatsSeries getViewSettings()
	{
		return viewSettings;
	}
}
