/*
 * Runnable that sets the owner's thread filter to all states, selects the execution site's thread
 * and then resets the CPU views. showCallSiteStack passes it to runRunnable.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.ExecutionSite;

class SelectThreadFromNodeRunnable implements Runnable
{
    final ExecutionSite node;
    final InvocationTreeView owner;
    SelectThreadFromNodeRunnable(InvocationTreeView owner, ExecutionSite node)
    {
        this.owner = owner;
        this.node = node;
    }
    @Override
    public void run()
    {
        owner.getThreadFilter().setStatus(ThreadState.ALL);
        owner.selectThread(node.getThreadId());
        owner.getFrontendView().resetViews();
    }

}
