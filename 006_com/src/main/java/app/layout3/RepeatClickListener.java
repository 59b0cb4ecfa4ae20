package app.layout3;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.Timer;

/**
 * the actual repeat click listener to be attached to regular
 * JButton listening to the delay properties of the navigation component
 */
class RepeatClickListener implements MouseListener {
    /**
     * Repeats the action while the mouse button is held, starting after the initial delay and then
     * at the chosen delay; the timer is stopped on release.
     */
    Timer timer;
    private final int delay;
    private final Action action;
    private final int initialDelay;
    private final String delayKey;
    private final String initialDelayKey;
    private final pj owner;
    
    /**
     * Create a new RepeatClickListener
     */
    public RepeatClickListener(pj owner, Action action) {
        // Without keys, the delays stay at 60 ms repeat and 300 ms initial.
        this(owner,action,null,null);
    }

    /**
     * Create a new RepeatClickListener. When the mouse is pressed, the
     * delays are read from the client properties of the navigation
     * component stored under delayKey and initialDelayKey.
     *
     */
    public RepeatClickListener(pj owner, Action action, String delayKey, String initialDelayKey) {
        super();
        
		this.owner = owner;
		
        // set the initial values
        this.delay = 60;
        this.initialDelay = 300;
        this.action = action;
        // Remember these keys
        this.delayKey = delayKey;
        this.initialDelayKey = initialDelayKey;
        this.timer = new Timer(delay,action);
        this.timer.setInitialDelay(initialDelay);
    }

    /**
     * MouseListener Interface doNothing implementation.
     *
     * @param evt is ignored
     */
    public void mouseEntered(MouseEvent evt) {
    }

    /**
     * MouseListener Interface doNothing implementation
     *
     * @param evt is ignored
     */
    public void mouseExited(MouseEvent evt) {
    }

    /**
     * MouseListener Interface method for reading the delays and initial
     * delays form the navigation component. The Timer is started afterwards.
     *
     * @param evt is ignored
     */
    public void mousePressed(MouseEvent evt) {
        Object value;
        // Null, blank or non-Number properties leave the previous delay in place, because values
        // once set persist across presses.
        if ( (delayKey != null) && (delayKey.trim().length() > 0) ) {
            value = owner.getClientProperty(delayKey);
            if ( (value != null) && (value instanceof Number) ) {
                timer.setDelay(((Number) value).intValue());
            }
        }

        if ( (initialDelayKey != null) && (initialDelayKey.trim().length() > 0) ) {
            value = owner.getClientProperty(initialDelayKey);
            if ( (value != null) && (value instanceof Number) ) {
                timer.setInitialDelay(((Number) value).intValue());
            }
        }
        timer.start();
    }

    /**
     * Performs the action once for a click
     *
     * @param evt is ignored
     */
    public void mouseClicked(MouseEvent evt) {
        // A null event is passed, so actions used here must not read the event; together with the
        // button's own click handling, a click runs the action twice.
        action.actionPerformed(null);
    }

    /**
     * MouseListener Interface implementation for stopping the repeat-timer
     *
     * @param evt is ignored
     */
    public void mouseReleased(MouseEvent evt) {
        timer.stop();
    }
} // class RepeatClickListener
