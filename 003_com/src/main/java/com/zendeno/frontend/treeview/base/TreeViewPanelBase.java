/*
 * Base for column definitions over TreeRowData that keep the ViewHost they were built with and
 * reach the frontend session through the host's application. isAutoInitialized returns false, and
 * the constructor calls initialize itself once the host field is set.
 */
package com.zendeno.frontend.treeview.base;

import com.zendeno.core.model.TreeRowData;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.view.profiling.statistics.ViewHost;

public abstract class TreeViewPanelBase extends ColumnDefinition<TreeRowData>
{
	private ViewHost host;

	protected TreeViewPanelBase(String name, ViewHost host)
	{
		super(name);
		this.host = host;
		this.initialize();
	}

	@Override
	protected boolean isAutoInitialized()
	{
		return false;
	}

	protected FrontendSession getFrontend()
	{
		return (FrontendSession)this.host.getApp().getSession();
	}

	protected ViewHost getHost()
	{
		return this.host;
	}
}
