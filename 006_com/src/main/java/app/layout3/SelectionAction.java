package app.layout3;

/**
 * Notifies the animation listener that a node was added or removed
 */
class SelectionAction implements Lifecycle
{
    private final NodeRealizer n;
    private final MoveAnimation m;

    /** constructor */
    SelectionAction(final MoveAnimation m, NodeRealizer n)
    {
        this.m = m;
        this.n = n;
    }

    public void start()
    {
        // The listener is optional, and both notifications are skipped when it is null.
        if (m.listener != null) 
            m.listener.added(n);
    }

    public void stop()
    {
        if (m.listener != null) 
            m.listener.removed(n);
    }
}
