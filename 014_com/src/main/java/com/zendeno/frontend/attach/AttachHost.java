/*
 * Lets attach mode panels read the host's session settings and report a busy state.
 */
package com.zendeno.frontend.attach;

import com.zendeno.settings.SessionConfigHolder;

public interface AttachHost
{
	public SessionConfigHolder getSettings();

	public void setBusy(boolean busy);

	public void onSettingsChanged();
}
