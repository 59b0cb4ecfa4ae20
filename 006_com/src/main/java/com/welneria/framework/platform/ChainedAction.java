/*
 * Wraps a main Swing Action so that optional before and after actions run around it on every
 * actionPerformed call, optionally holding a shared monitor. All Action state, meaning values,
 * enabled flag and listeners, is delegated to main, so before and after add behavior only.
 */
package com.welneria.framework.platform;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

////////////////
//
// A chain of actions to be executed in a certain order.
///////////////

public class ChainedAction implements Action {

    /**
     * main must be non-null because every delegating method dereferences it. before, after and
     * lock may each be null.
     */
    public ChainedAction(Action main, Action before, Action after, Object lock) {
        this.main = main;
        this.before = before;
        this.after = after;
        this.lock = lock;
    }

    /**
     * With a lock, the whole before-main-after sequence runs inside one synchronized block, so
     * chains sharing that lock never interleave.
     */
    public void actionPerformed(final ActionEvent e) {
        if (lock == null)
            performChain(e);
        else
            performSynchronized(e);
    }

    public Action getMain() {
        return main;
    }

    public Action getBefore() {
        return before;
    }

    public Action getAfter() {
        return after;
    }

    public Object getValue(String key) {
        return main.getValue(key);
    }

    public void putValue(String key, Object value) {
        main.putValue(key, value);
    }

    public boolean isEnabled() {
        return main.isEnabled();
    }

    public void setEnabled(boolean b) {
        main.setEnabled(b);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        main.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        main.removePropertyChangeListener(listener);
    }

    /**
     * The same event goes to all three actions. An exception from before stops main and after from
     * running.
     */
    private void performChain(ActionEvent e) {
        if (before != null) before.actionPerformed(e);
        main.actionPerformed(e);
        if (after != null) after.actionPerformed(e);
    }

    private void performSynchronized(final ActionEvent e) {
        synchronized (lock) {
            performChain(e);
        }
    }

    private Action main;
    private Action before;
    private Action after;
    private final Object lock;
}
