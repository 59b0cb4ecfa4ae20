/*
 * Closes the runner's session update, for TaskRunner to run on the event dispatch thread.
 */
package app.layout.parallel;

class StopOnEdt implements Runnable
{

    private final TaskRunner runner;

    StopOnEdt(TaskRunner runner)
    {
        this.runner = runner;
    }

    @Override
    public void run()
    {
        TaskRunner.sessionOf(runner).endUpdate();
    }

}
