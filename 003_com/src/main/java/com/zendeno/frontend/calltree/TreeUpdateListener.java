/*
 * Callbacks for call-tree updates: accept a thread selection, refresh, and clear a cache.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.d.b.thread.ThreadSelection;

public interface TreeUpdateListener
{
	public void accept(ThreadSelection e);
	public void refresh();
	public void clearCache();
}
