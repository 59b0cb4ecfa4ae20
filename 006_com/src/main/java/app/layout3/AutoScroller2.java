/*
 * Scrolls the host component automatically on a timer while the mouse is dragged near its edges.
 * mouseDragged measures how far the pointer has gone into the host's autoscroll insets and passes
 * that offset to startAutoscroll. startAutoscroll stores the offset and event in a shared
 * NodeIndex that the Swing timer fires. A zero offset, or any exit, click, press or release, stops
 * the timer; after dispose, startAutoscroll does nothing.
 */
package app.layout3;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.Autoscroll;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

public class AutoScroller2 extends AbstractTool2 {

    private Timer timer;
    private NodeIndex scroller;

    /**
     * A static switch read and written only through isEnabled and setEnabled; nothing else in this
     * class reads it.
     */
    private static boolean enabled;
    static {
        enabled = false;
    }

    public AutoScroller2() {
        setAutoscroll(false);
        scroller = new NodeIndex(this);
    }

    /**
     * Assumes the host component implements Autoscroll; otherwise the cast throws
     * ClassCastException.
     */
    Autoscroll autoscroll() {
        return (Autoscroll) this.host.getComponent();
    }

    public void dispose() {
        if (host != null) {
            host = null;
            scroller = null;
        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    public void startAutoscroll(int dx, int dy, MouseEvent e) {
        if (scroller == null) return;
        boolean b = (!(dx == 0 && dy == 0));
        scroller.dx = dx;
        scroller.dy = dy;
        scroller.event = e;
        if (b) {
            if (timer == null) {
                // The timer is created once and reused: it ticks every 100 ms after a 200 ms
                // initial delay, and coalescing is off so queued ticks are not merged.
                timer = new Timer(100, this.scroller);
                timer.setCoalesce(false);
                timer.setInitialDelay(200);
            }
            // While the timer is running, further drags only update the stored offsets, so the
            // initial delay is not reset on every mouse move.
            if (timer.isRunning()) {
                return;
            }
            timer.restart();

            if (!NodeRealizer.debugFlag) return;
        }

        if (timer != null) {
            if (timer.isRunning()) {
                this.timer.stop();
            }
        }
    }

    public void mouseExited(MouseEvent e) {
        this.startAutoscroll(0, 0, null);
    }

    public void mouseClicked(MouseEvent e) {
        this.startAutoscroll(0, 0, null);
    }

    public void mousePressed(MouseEvent e) {
        this.startAutoscroll(0, 0, null);
    }

    public void mouseReleased(MouseEvent e) {
        this.startAutoscroll(0, 0, null);
    }

    public void mouseDragged(MouseEvent ae) {
        boolean debug = NodeRealizer.debugFlag;

        int x = ae.getX(), y = ae.getY();
        Dimension hostSize = host.getSize();

        int dx = 0, dy = 0;

        Insets insets = autoscroll().getAutoscrollInsets();

        horizontal:
        {
            // Example: a left inset of 15 and x = 5 give dx = -10; a width of 500, right inset of
            // 20 and x = 490 give dx = 490 - 480 = 10.
            if (x < insets.left) {
                dx = x - insets.left;
                if (!debug) {
                    break horizontal;
                }
            }
            if (x > hostSize.width - insets.right) {
                dx = x - (hostSize.width - insets.right);
            }
        }

        vertical:
        {
            if (y < insets.top) {
                dy = y - insets.top;
                if (!debug) {
                    break vertical;
                }
            }
            if (y > hostSize.height - insets.bottom) {
                dy = y - (hostSize.height - insets.bottom);
            }
        }
        this.startAutoscroll(dx, dy, ae);
    }

    static boolean isEnabled() {return (enabled);     }
    /**
     * Returns the value just assigned.
     */
    static boolean setEnabled(boolean b) {return (enabled = b);    }
}
