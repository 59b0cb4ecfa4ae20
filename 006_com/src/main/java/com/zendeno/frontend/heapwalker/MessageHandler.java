/*
 * Applies one profiling response to the heap walker view while holding the view's lock. The
 * content is refreshed first, then the message is routed by type. Object-set and set-collection
 * responses are shown directly and flag a pending selection. Any other message is dispatched, and
 * if loads and a selection are both pending, their processing is queued via DelayedRefresh to run
 * later on the Swing event thread.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.response.ProfilingData;

import javax.swing.SwingUtilities;

public class MessageHandler implements Runnable
{
	final com.zendeno.core.comm.response.ProfilingData msg;
	final HeapWalkerView view;

	public MessageHandler(final HeapWalkerView heapWalkerView,
			ProfilingData acknowledgeOperation)
	{
		this.view = heapWalkerView;
		this.msg = acknowledgeOperation;
	}

	@Override
	public void run()
	{
		synchronized (this.view.getLock())
		{
			this.view.viewPanel.refreshCurrentContent();
			if (this.msg instanceof com.zendeno.core.comm.response.HeapDumpSetData)
			{
				this.view.onObjectSetReadyFromResponse((com.zendeno.core.comm.response.HeapDumpSetData) this.msg);
				this.view.pendingSelection = true;
			}
			else if (this.msg instanceof com.zendeno.core.comm.response.HeapDumpSetCollection)
			{
				this.view.showObjectGroups((com.zendeno.core.comm.response.HeapDumpSetCollection) this.msg);
				this.view.pendingSelection = true;
			}
			else
			{
				this.view.dispatchMessage(this.msg);
				if (this.view.pendingLoads != null && this.view.pendingSelection)
				{
					SwingUtilities.invokeLater(new DelayedRefresh(this));
				}
			}
		}
	}
}
