/*
 * Seeds a reverse search: the predecessor task is pushed last, so it runs before the root's link
 * task.
 */
package app.layout3;

final class ForwardStartTask implements Task
{
    private final ForwardSearch search;


    ForwardStartTask(final ForwardSearch search)
    {
        this.search = search;
    }


    public boolean run()
    {
        search.tasks.add(new ForwardLinkTask(search, ForwardSearch.startNode(search)));
        search.tasks.add(new ForwardNeighborTask(search));
        return true;
    }
}
