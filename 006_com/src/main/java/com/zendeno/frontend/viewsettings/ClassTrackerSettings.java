/*
 * Points the generic view settings dialog at the session's class tracker config and gives it the
 * help key and the name "Class tracker" for its title. getSettings returns the same config as
 * createTimeAxisPanel, so the time-axis fields and the grid lines edit one object.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.TimeAxisView;

public class ClassTrackerSettings extends AbstractViewSettings
{
	private static final String settingsKey = "zendeno.views.memory.classTracker.settings";
	
	public ClassTrackerSettings(FrontendFrame frame)
	{
		super(frame);
		buildDialog();
	}

	@Override
	protected GraphView createTimeAxisPanel()
	{
		return ((FrontendFrame) getSettingsHost()).getSession2().getClassTrackerConfig();
	}
	
	@Override
	protected String getTitleName()
	{
		return "Class tracker";
	}

	@Override
	protected String getHelpKey()
	{
		return settingsKey;
	}
	
	@Override
	protected TimeAxisView getSettings()
	{
		return createTimeAxisPanel();
	}
}
