/*
 * Base class for one attach mode: subclasses supply settings, source type, preparation,
 * availability, validation and attach target. The container, activation and refresh hooks do
 * nothing by default, and setShowing by default only calls refresh. Settings are read through the
 * AttachHost given at construction.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.JvmDescriptor;
import com.zendeno.frontend.session.SessionStartType;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;

import javax.swing.JPanel;

abstract public class AttachModePanel extends JPanel
{
	private AttachHost host;

	public AttachModePanel(AttachHost host)
	{
		this.host = host;
	}

	public abstract SessionConfig createSettings();

	public abstract SessionStartType getSourceType();

	public abstract void prepare();

	public abstract boolean isAvailable();

	public abstract boolean isInputValid();

	public abstract JvmDescriptor getAttachTarget();

	public void setContainer(JPanel buttonPanel)
	{
	}

	public void setActive(boolean visible)
	{
	}

	public void setShowing(boolean showing)
	{
		refresh();
	}

	public void refresh()
	{
	}

	protected SessionConfigHolder getSettings()
	{
		return host.getSettings();
	}

	protected AttachHost getHost()
	{
		return host;
	}
}
