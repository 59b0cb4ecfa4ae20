package com.welneria.framework.platform;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>A <code>Trigger</code> notifies its registered listeners when it is fired.</p>
 *
 * <p>Firing an already fired trigger has no effect until the trigger is reset.</p>
 */
public class Trigger implements ListenerRegistry {
    /**
     * Listeners are held in a set, so adding the same panel twice registers it once, and removal
     * takes it out entirely.
     */
    private final Set listeners = new HashSet();
    public boolean fired = false;

    public Trigger() {
    }

    public boolean getFired() {
        return fired;
    }

    /** Fires the trigger */
    public void fire() {
        // Only the first fire after a reset notifies; further calls do nothing until reset clears
        // the flag.
        if (!fired) {
            fired = true;
            notifyListeners();
        }
    }

    /** Resets the trigger */
    public void reset() {
        fired = false;
    }

    private void notifyListeners() {
        // Add and remove lock the same set, so they wait until a notification pass has finished.
        synchronized (listeners) {
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                HelpPanel l = (HelpPanel) it.next();
                l.triggerFired();
            }
        }
    }

    @Override
    public void addListener(HelpPanel listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(HelpPanel listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
