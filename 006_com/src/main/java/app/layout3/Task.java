package app.layout3;

/**
 * A task may push further tasks, and those finish before it resumes.
 */
interface Task
{
   /**
   * Runs the task until it has completed or the search buffer has been filled.
   *
   * @return true if the task has completed and can be removed.
   */
   public
   boolean run();
}
