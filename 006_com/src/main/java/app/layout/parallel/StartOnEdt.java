/*
 * Opens an update on the runner's session and reselects everything, for TaskRunner to run on the
 * event dispatch thread.
 */
package app.layout.parallel;

class StartOnEdt implements Runnable
{

    private final TaskRunner runner;

    StartOnEdt(TaskRunner runner)
    {
        this.runner = runner;
    }

    @Override
    public void run()
    {
        TaskRunner.sessionOf(runner).beginUpdate();
        TaskRunner.sessionOf(runner).reselectAll();
    }

}
