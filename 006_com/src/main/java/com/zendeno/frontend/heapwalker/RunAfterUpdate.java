/*
 * Applies cached labels to the given items on the view, then runs the callback while holding the
 * view's lock.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import java.util.List;
import java.util.Map;

public class RunAfterUpdate implements Runnable
{
	final List items;

	final HeapWalkerView view;
	final Map cache;
	final Runnable callback;

	public RunAfterUpdate(final HeapWalkerView heapWalkerView, List items, Map cache,
			Runnable callback)
	{
		this.view = heapWalkerView;
		this.items = items;
		this.cache = cache;
		this.callback = callback;
	}

	@Override
	public void run()
    {
        // Labels are applied before the lock is taken, so only the callback runs under it.
        this.view.applyLabels(this.items, this.cache);
		synchronized (this.view.getLock())
		{
			this.callback.run();
		}
    }
}
