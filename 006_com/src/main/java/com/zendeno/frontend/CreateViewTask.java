/*
 * Constructs a FrontendFrame with argument true on whatever thread runs the task. It returns the
 * frame in the first slot of the caller's array, which needs at least one element.
 */
package com.zendeno.frontend;

class CreateViewTask implements Runnable
{
    final FrontendFrame result[];
    final FrontendApplication application;

    CreateViewTask(FrontendApplication application, FrontendFrame result[])
    {
        this.application = application;
        this.result = result;
    }

    @Override
    public void run()
    {
        result[0] = new FrontendFrame(true);
    }
}
