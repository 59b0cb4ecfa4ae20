package com.zendeno.frontend.calltree;

import com.zendeno.frontend.common.tree.events.TreeEvent;

/**
 * Receives tree events and requests to refresh or drop cached data.
 */
public interface TreeUpdateListener
{
	public void accept(TreeEvent e);
	public void refresh();
	public void clearCache();
}
