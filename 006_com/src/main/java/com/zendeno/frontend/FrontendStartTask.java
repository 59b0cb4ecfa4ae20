/*
 * Runnable wrapper that calls initEnvironment on the given application, so the initialization can
 * be handed to a queue or another thread.
 */
package com.zendeno.frontend;

class FrontendStartTask implements Runnable
{
    final FrontendApplication application;

    FrontendStartTask(FrontendApplication application)
    {
        this.application = application;
    }

    @Override
    public void run()
    {
        application.initEnvironment();
    }
}
