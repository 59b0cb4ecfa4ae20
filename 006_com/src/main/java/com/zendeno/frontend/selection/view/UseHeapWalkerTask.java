/*
 * Skip handler of SnapshotPendingPanel: it casts the heap walker's session to FrontendFrame and
 * closes its session controller's stream.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.frontend.FrontendFrame;

class UseHeapWalkerTask implements Runnable
{
    final SnapshotPendingPanel panel;

    UseHeapWalkerTask(SnapshotPendingPanel s)
    {
        panel = s;
    }

    @Override
	public void run()
    {
        ((FrontendFrame)panel.getHeapWalker().getSession()).getSessionControl().closeStream();
    }
}
