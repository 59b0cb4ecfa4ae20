/*
 * Lets one thread block until the user clicks, with a state of pending (wants a node), waiting
 * (wants any click) or ready. getClickedNode and awaitClick set the state and wait on this
 * object's monitor; onLeftPress records the press point, and a release near it sets the state back
 * to ready and calls notifyAll. The blocking methods must run on a thread other than the one
 * delivering the mouse calls, since they return only after onLeftRelease has reset the state.
 */
package com.welneria.obf.diagram;

public class ClickWaiter extends InteractionTool
    {
    double x, y;
    com.welneria.obf.graph.model.Node2 clickedNode;
    boolean dirty;
    private static final int STATE_PENDING = 0;
    private static final int STATE_WAITING = 1;
    private static final int STATE_READY = 2;

    private int state = STATE_READY;

    public void onLeftPress(final double x, final double y)
        {
        this.x = x;
        this.y = y;
        }

    // A release closer than two units to the press counts as a click.
    private boolean isNear(final double x, final double y)
        {
        final double dx = this.x - x;
        final double dy = this.y - y;
        final double dx2 = dx * dx;
        final double dy2 = dy * dy;

        // Example: press at (10, 10) and release at (11, 11) is about 1.41 apart, a click; release
        // at (12, 10) is exactly 2 apart, not a click.
        return (dx2 + dy2 <= 0) || (Math.sqrt(dx2 + dy2) < 2);
        }

    private synchronized void resetState()
        {
        try
            {
            state = STATE_READY;
            notifyAll();
            }
        catch (Exception e)
            {
            e.printStackTrace(System.err);
            }
        }

    /**
     * Only a near release acts: while pending it hit-tests the point in the active view and wakes
     * the waiter only if a node was hit; while waiting it always wakes the waiter; when ready it
     * does nothing.
     */
    public synchronized void onLeftRelease(final double x, final double y)
        {
        if (isNear(x, y))
            {
            switch (state)
                {
                case STATE_PENDING:
                    break;

                case STATE_WAITING:
                    resetState();
                    if (NodeRealizer.DEBUG_FLAG)
                        {
                        break;
                        }
                    return;
                default:
                    return;
                }
            clickedNode = (new HitInfo(activeView, x, y, true, 4).getNode());
            if (clickedNode != null)
                resetState();
            }
        }

    /**
     * Blocks until a click has hit a node and returns that node.
     */
    public synchronized com.welneria.obf.graph.model.Node2 getClickedNode()
        {
        // A miss leaves the state pending, so the wait goes on until a node is hit; an
        // interruption is printed and the loop waits again.
        state = STATE_PENDING;
        while (state != STATE_READY)
            {
            try
                {
                wait();
                }
            catch (Exception e)
                {
                System.out.println("bummer! getClickedNode. " + e);
                }
            }
        return clickedNode;
        }

    /**
     * Blocks until the next click.
     */
    public synchronized void awaitClick()
        {
        // Any near release ends this wait, whether or not a node is under it.
        state = STATE_WAITING;
        while (state != STATE_READY)
            {
            try
                {
                wait();
                }
            catch (Exception e)
                {
                e.printStackTrace(System.err);
                }
            }
        }
}
