package app.layout3;

/**
 * Registers an element with the animation's graph and listener on start and
 * removes it again on stop
 */
class LinkedAction implements Lifecycle
{
    private final RotatedNode n;
    private final MoveAnimation m;

    /** constructor */
    LinkedAction(final MoveAnimation m, final RotatedNode n)
    {
        this.m = m;
        this.n = n;
    }

    public void start()
    {
        // start tracks the node before notifying, and stop notifies before untracking. In both
        // cases the listener sees the node while it is tracked.
        MoveAnimation.graphOf(m).track(n);
        if (m.listener != null) 
            m.listener.added(n);
    }

    public void stop()
    {
        if (m.listener != null) 
            m.listener.removed(n);
        MoveAnimation.graphOf(m).untrack(n);
    }
}
