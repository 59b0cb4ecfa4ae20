/*
 * Points the generic view settings dialog at the session's heap walker chrono view. It returns a
 * null help key and an empty title name. getSettings returns the same view as createTimeAxisPanel,
 * so the time-axis fields and grid lines are stored on one object.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.TimeAxisView;

@SuppressWarnings("serial")
public class DefaultViewSettings extends AbstractViewSettings
{
	public DefaultViewSettings(FrontendFrame frame)
	{
		super(frame);
		buildDialog();
	}

	@Override
	public String getHelpKey()
	{
		return null;
	}

	@Override
	protected GraphView createTimeAxisPanel()
	{
		return ((FrontendFrame) getSettingsHost()).getSession2().getHeapWalkerChronoView();
	}
	
	@Override
	protected String getTitleName()
	{
		return "";
	}
	
	@Override
	protected TimeAxisView getSettings()
	{
		return createTimeAxisPanel();
	}
}
