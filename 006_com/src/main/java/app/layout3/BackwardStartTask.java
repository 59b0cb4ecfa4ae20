/*
 * Seeds a backward search: the root's link task is pushed last, so it runs before the successor
 * task.
 */
package app.layout3;

final class BackwardStartTask implements Task
{
    private final BackwardSearch search;


    BackwardStartTask(final BackwardSearch search)
    {
        this.search = search;
    }


    public boolean run()
    {
        search.tasks.add(new BackwardNeighborTask(search));
        search.tasks.add(new BackwardLinkTask(search, BackwardSearch.startNode(search)));
        return true;
    }
}
