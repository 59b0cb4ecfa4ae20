/*
 * Routes probe notifications from a key to the accumulators registered for it. Each key maps to a
 * single accumulator or, once a second one arrives, to an array of them, and both notifiers handle
 * either shape. register and unregister also move a depth counter, and notifications are dropped
 * unless it is above zero. PayloadRegistry keys by payload description, CallSiteRegistry by the
 * control object's descriptor text, and IntKeyedCallSiteRegistry by the control object's integer
 * id, converting string keys with Integer.valueOf.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unchecked"})
public abstract class TrackingRegistry {
    protected ConcurrentHashMap<Object, Object> listeners = new ConcurrentHashMap<>();
    // Net count of register calls minus unregister calls since the last reset.
    private int depth = 0;

    protected void addListener(Object key, ProbeAccumulator listener) {
        Object existing = listeners.get(key);
        if (existing == null) {
            listeners.put(key, listener);
        } else if (existing instanceof ProbeAccumulator) {
            // A second listener for a key turns the single entry into a two-slot array.
            ProbeAccumulator[] pair = new ProbeAccumulator[2];
            pair[0] = (ProbeAccumulator) existing;
            pair[1] = listener;
            listeners.put(key, pair);
        } else if (existing instanceof ProbeAccumulator[]) {
            ProbeAccumulator[] arr = (ProbeAccumulator[]) existing;
            // Slots emptied by removeListener are reused before the array grows by one.
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == null) {
                    arr[i] = listener;
                    return;
                }
            }
            ProbeAccumulator[] grown = new ProbeAccumulator[arr.length + 1];
            System.arraycopy(arr, 0, grown, 0, arr.length);
            grown[arr.length] = listener;
            listeners.put(key, grown);
        }
    }

    protected void removeListener(Object key, ProbeAccumulator listener) {
        Object existing = listeners.get(key);
        // A lone listener is removed together with its key; in an array its slots are only set to
        // null, so the array stays in place even when every slot is empty.
        if (existing == listener) {
            listeners.remove(key);
        } else if (existing instanceof ProbeAccumulator[]) {
            ProbeAccumulator[] arr = (ProbeAccumulator[]) existing;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == listener) {
                    arr[i] = null;
                }
            }
        }
    }

    public void register(String[] keys, ProbeAccumulator listener) {
        depth++;
        for (String key : keys) {
            addListener(key, listener);
        }
    }

    public void unregister(String[] keys, ProbeAccumulator listener) {
        depth--;
        for (String key : keys) {
            removeListener(key, listener);
        }
    }

    public boolean isActive() {
        return depth > 0;
    }

    // Drops every listener and makes the registry inactive, whatever registrations are still
    // outstanding.
    public void reset() {
        this.depth = 0;
        listeners.clear();
    }

    public static class PayloadRegistry extends TrackingRegistry {

        @SuppressWarnings({"SuspiciousMethodCalls"})
        public void notifyPayload(BasePayloadInfo info) {
            if (isActive()) {
                Object existing = listeners.get(info.getDescription());
                if (existing != null) {
                    if (existing instanceof ProbeAccumulator) {
                        ((ProbeAccumulator) existing).accumulate(info);
                    } else {

                        for (ProbeAccumulator listener : (ProbeAccumulator[]) existing) {
                            if (listener != null) {
                                listener.accumulate(info);
                            }
                        }
                    }
                }
            }
        }
    }

    public static class CallSiteRegistry extends TrackingRegistry {

        @SuppressWarnings({"SuspiciousMethodCalls"})
        public void notifyEvent(ControlObjectInfo control, int hash, BaseProbeEvent event) {
            if (isActive()) {
                Object existing = listeners.get(keyOf(control));
                if (existing != null) {
                    if (existing instanceof ProbeAccumulator) {
                        ((ProbeAccumulator) existing).accumulateEvent(hash, event);
                    } else {

                        for (ProbeAccumulator listener : (ProbeAccumulator[]) existing) {
                            if (listener != null) {
                                listener.accumulateEvent(hash, event);
                            }
                        }
                    }
                }
            }
        }

        protected Object keyOf(ControlObjectInfo control) {
            // A control object without a descriptor yields a null key, which ConcurrentHashMap.get
            // rejects with NullPointerException.
            return control.getDescriptor() != null ? control.getDescriptor().toString() : null;
        }
    }

    public static class IntKeyedCallSiteRegistry extends CallSiteRegistry {

        @Override
        protected void addListener(Object key, ProbeAccumulator listener) {
            // Keys must be decimal integer strings; anything else throws NumberFormatException
            // here.
            super.addListener(Integer.valueOf((String) key), listener);
        }

        @Override
        protected void removeListener(Object key, ProbeAccumulator listener) {
            super.removeListener(Integer.valueOf((String) key), listener);
        }

        @Override
        protected Object keyOf(ControlObjectInfo control) {
            return control.getId();
        }
    }
}
