/*
 * Fans probe callbacks out to the listener arrays registered per method id in an int-keyed map.
 * Entry callbacks run listeners in registration order, and exit and exception callbacks run them
 * in reverse, so nesting unwinds like a stack. save swaps in an empty map and restore puts the
 * saved one back, which suspends and resumes dispatch. reset drops all listeners.
 */
package com.zendeno.agent.probe.dispatch;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.agent.probe.structures.InterceptionMethod;

public class CompositeProbe extends AbstractProbe implements ProbeListener {
    private IntMap<ProbeListener[]> listeners = new IntHashMap<>();
    private IntMap<ProbeListener[]> savedListeners;

    public void setListeners(IntMap<ProbeListener[]> listeners) {
        this.listeners = listeners;
    }

    public void reset() {
        this.listeners = new IntHashMap<>();
    }

    public void save() {
        this.savedListeners = this.listeners;
        this.listeners = new IntHashMap<>();
    }

    /**
     * Does nothing unless save was called since the last restore, so a second restore is a no-op.
     */
    public void restore() {
        if (this.savedListeners != null) {
            this.listeners = this.savedListeners;
            this.savedListeners = null;
        }
    }

    /**
     * Builds a new array one element longer and stores it back, so an array already handed to a
     * dispatch loop is never modified. Duplicates are kept: two adds for id 7 give [first,
     * second].
     */
    public static void addListener(IntMap<ProbeListener[]> listeners, int id, ProbeListener listener) {
        ProbeListener[] existing = listeners.get(id);
        if (existing == null) {
            existing = new ProbeListener[1];
        } else {
            ProbeListener[] tmp = new ProbeListener[existing.length + 1];
            System.arraycopy(existing, 0, tmp, 0, existing.length);
            existing = tmp;
        }

        existing[existing.length - 1] = listener;
        listeners.put(id, existing);
    }

    public void methodEnter(Class clazz, Object thisObject, Object[] params, int id) throws Exception {
        ProbeListener[] existing = this.listeners.get(id);
        if (existing != null) {
            ProbeListener[] array = existing;
            int length = existing.length;

            for (int i = 0; i < length; ++i) {
                ProbeListener listener = array[i];
                listener.methodEnter(clazz, thisObject, params, id);
            }
        }

    }

    public void methodExit(Object thisObject, Class clazz, int id) throws Exception {
        ProbeListener[] existing = this.listeners.get(id);
        if (existing != null) {
            for (int i = existing.length - 1; i >= 0; --i) {
                existing[i].methodExit(thisObject, clazz, id);
            }
        }

    }

    public void methodException(Throwable e, Class clazz, int id) throws Exception {
        ProbeListener[] existing = this.listeners.get(id);
        if (existing != null) {
            for (int i = existing.length - 1; i >= 0; --i) {
                existing[i].methodException(e, clazz, id);
            }
        }

    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }
}
