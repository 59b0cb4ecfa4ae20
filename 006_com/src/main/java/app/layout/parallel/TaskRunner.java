package app.layout.parallel;

import app.layout3.Graph;

import javax.swing.SwingUtilities;

/**
 * Background body of BackgroundTask: brackets runTask with session updates, sent to the EDT when
 * the task was started from it.
 */
class TaskRunner implements Runnable
{

    private final boolean enabled;
    private final boolean onEdt;
    private final Graph session;
    private final BackgroundTask task;

    public TaskRunner(BackgroundTask task, boolean enabled, boolean onEdt)
    {
        this.task = task;
        this.enabled = enabled;
        this.onEdt = onEdt;
        // Fixed at construction, so a later setSession on the task does not affect this run.
        this.session = task.getSession();
    }

    /**
     * Does nothing when the task was disabled at start; endOffOrOnEdt checks the same flag, so
     * begin and end stay paired.
     */
    private void beginOffOrOnEdt()
    {
        if(!enabled)
            return;

        if(onEdt)
        {
            /*
             * Don't allow any exceptions to be thrown from the INVOKE
             * if we're running asynchronously.
             */
            
            try
            {
                // invokeAndWait blocks this thread until the EDT has run the begin step, so work
                // never starts before it.
                SwingUtilities.invokeAndWait(new StartOnEdt(this));
                return;
            }
            catch(Exception e)
            {
                // When asynchronous, a failed EDT call skips beginUpdate entirely, and
                // endOffOrOnEdt may still call endUpdate.
                if(!BackgroundTask.synchronous)
                    return;
            }
        }

        /* 
         * If we get here, we're either not executing on the EDT or the
         * invocation on the EDT failed while running synchronously.
         */
        session.beginUpdate();
        session.reselectAll();
    }
    
    private void endOffOrOnEdt()
    {
        if(!enabled)
            return;

        if(onEdt)
        {
            /*
             * Don't allow any exceptions to be thrown from the INVOKE
             * if we're running asynchronously.
             */
            
            try
            {
                SwingUtilities.invokeAndWait(new StopOnEdt(this));
                return;
            }
            catch(Exception e)
            {
                if(!BackgroundTask.synchronous)
                    return;
            }
        }

        /* 
         * If we get here, we're either not executing on the EDT or the
         * invocation on the EDT failed while running synchronously.
         */
        session.endUpdate();
    }

    @Override
    public void run()
    {
        beginOffOrOnEdt();
        try
        {
            task.runTask();
        }
        finally
        {
            // Runs even if runTask throws, so the update is always closed.
            endOffOrOnEdt();
        }
    }

    /**
     * Static accessor letting the EDT runnables reach the private session.
     */
    static Graph sessionOf(TaskRunner runner)
    {
        return runner.session;
    }

}
