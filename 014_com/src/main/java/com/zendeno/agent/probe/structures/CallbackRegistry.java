/*
 * Maps keys to one or more ValueTracker listeners and forwards payloads or probe samples to them,
 * but only while at least one registration is open. A key holds a bare tracker until a second
 * tracker arrives, which turns it into an array. Removal nulls array slots, and later additions
 * reuse those slots. The depth counter rises with each register call and falls with each
 * unregister call, and every dispatch returns at once when it is not positive. The nested
 * registries differ only in how they derive the lookup key: the payload description, the event
 * description as a string, or the event id matched against keys parsed as integers.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CallbackRegistry {
    /**
     * Each value is either a single ValueTracker or a ValueTracker[] that may contain null slots
     * left by removeListener, so every reader must handle both shapes.
     */
    protected ConcurrentHashMap<Object, Object /* single callback or array of callbacks */> listeners = new ConcurrentHashMap<Object, Object>();
    /**
     * This is the number of register calls minus the number of unregister calls; isActive reports
     * true only while it is above zero.
     */
    private int depth = 0;


    /**
     * Worked case: adding A, B and C to one key yields A, then [A,B], then [A,B,C]. Removing B
     * leaves [A,null,C], and adding D then fills that hole, giving [A,D,C] without growing the
     * array.
     */
    protected void addListener(Object key, ValueTracker tracker) {
        Object o = listeners.get(key);
        if (o == null) {
            listeners.put(key, tracker);
        } else if (o instanceof ValueTracker) {
            ValueTracker[] array = new ValueTracker[2];
            array[0] = (ValueTracker)o;
            array[1] = tracker;
            listeners.put(key, array);
        } else if (o instanceof ValueTracker[]) {
            ValueTracker[] array = (ValueTracker[])o;
            // reuse a slot freed by removeListener before growing the array
            for (int i = 0; i < array.length; i++) {
                if (array[i] == null) {
                    // The array is changed in place with no put, because the same array object is
                    // still the map value.
                    array[i] = tracker;
                    return;
                }
            }
            ValueTracker[] newArray = new ValueTracker[array.length + 1];
            System.arraycopy(array, 0, newArray, 0, array.length);
            newArray[array.length] = tracker;
            listeners.put(key, newArray);
        }
    }

    /**
     * A bare tracker is matched by identity and its key is dropped. In an array, every identical
     * slot is nulled, but the array stays mapped even when all its slots become null. A bare
     * tracker that does not match is left alone.
     */
    protected void removeListener(Object key, ValueTracker tracker) {
        Object o = listeners.get(key);
        if (o == tracker) {
            listeners.remove(key);
        } else if (o instanceof ValueTracker[]) {
            ValueTracker[] array = (ValueTracker[])o;
            for (int i = 0; i < array.length; i++) {
                if (array[i] == tracker) {
                    array[i] = null;
                }
            }
        }
    }

    /**
     * Depth goes up once per call, whatever the number of keys, so each register needs one
     * matching unregister to keep isActive accurate.
     */
    public void register(String[] keys, ValueTracker tracker) {
        depth++;
        for (String key : keys) {
            addListener(key, tracker);
        }
    }

    public void unregister(String[] keys, ValueTracker tracker) {
        depth--;
        for (String key : keys) {
            removeListener(key, tracker);
        }
    }

    public boolean isActive() {
        return depth > 0;
    }

    /**
     * Clears both the depth count and every listener, so all dispatches become no-ops until the
     * next register.
     */
    public void reset() {
        depth = 0;
        listeners.clear();
    }

    public static class PayloadRegistry extends CallbackRegistry {
        public void dispatch(BasePayloadInfo info) {
            if (!isActive()) return;
            Object o = listeners.get(info.getDescription());
            if (o == null) return;
            if (o instanceof ValueTracker) {
                ((ValueTracker)o).accumulate(info);
            } else {
                ValueTracker[] array = (ValueTracker[])o;
                // Null slots are skipped; they are what removeListener leaves behind in array
                // form.
                for (ValueTracker tracker : array) if (tracker != null) tracker.accumulate(info);
            }
        }
    }

    public static class ProbeRegistry extends CallbackRegistry {
        public void dispatch(ProbeEvent2 event, int eventNo, ProbeSample sample) {
            if (!isActive()) return;
            Object key = keyOf(event);
            if (key == null) return;
            Object o = listeners.get(key);
            if (o == null) return;
            if (o instanceof ValueTracker) {
                ((ValueTracker)o).accumulateSample(eventNo, sample);
            } else {
                ValueTracker[] array = (ValueTracker[])o;
                for (ValueTracker tracker : array) if (tracker != null) tracker.accumulateSample(eventNo, sample);
            }
        }

        protected Object keyOf(ProbeEvent2 event) {
            // The description is turned into a String so that it equals the String keys passed to
            // register.
            return event.getDescription() != null ? event.getDescription().toString() : null;
        }
    }

    /**
     * Keys are given as decimal strings and stored as Integer objects, so a non-numeric key throws
     * NumberFormatException from Integer.valueOf. Events are looked up by their id instead of
     * their description.
     */
    public static class IntKeyedRegistry extends ProbeRegistry {
        @Override
        protected void addListener(Object key, ValueTracker tracker) {
            // The cast to String holds because register only ever passes String keys.
            super.addListener(Integer.valueOf((String)key), tracker);
        }

        @Override
        protected void removeListener(Object key, ValueTracker tracker) {
            super.removeListener(Integer.valueOf((String)key), tracker);
        }

        @Override
        protected Object keyOf(ProbeEvent2 event) {
            return event.getId();
        }
    }
}
