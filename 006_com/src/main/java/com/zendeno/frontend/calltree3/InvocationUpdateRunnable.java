/*
 * Carries a response to InvocationTreeView.handleInvocationResponse when FrontendUtil.invokeSafely
 * runs it. The cast relies on onResponse creating this only for an InvocationResponse.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.comm.response.InvocationResponse;
import com.zendeno.core.comm.response.ProfilingData;

class InvocationUpdateRunnable implements Runnable
{
    final ProfilingData message;
    final InvocationTreeView owner;

    InvocationUpdateRunnable(InvocationTreeView owner, ProfilingData message)
    {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run()
    {
        owner.handleInvocationResponse((InvocationResponse) message);
    }
}
