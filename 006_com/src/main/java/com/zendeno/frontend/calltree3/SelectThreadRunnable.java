/*
 * Runnable that resets the CPU views and then selects the thread with the given id.
 * handleInvocationResponse runs it for a nonzero thread id.
 */
package com.zendeno.frontend.calltree3;

class SelectThreadRunnable implements Runnable
{
    final long threadId;
    final InvocationTreeView owner;

    SelectThreadRunnable(InvocationTreeView owner, long threadId)
    {
        this.owner = owner;
        this.threadId = threadId;
    }

    @Override
    public void run()
    {
        owner.getFrontendView().resetViews();
        owner.selectThread(threadId);
    }
}
