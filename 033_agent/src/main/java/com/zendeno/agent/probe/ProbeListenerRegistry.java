package com.zendeno.agent.probe;

import com.zendeno.agent.probe.recording.ProbeListener;

/**
 * The probe listeners that ProbeCallee dispatches to, by the registry number compiled into the
 * instrumented code.
 */
public class ProbeListenerRegistry {
    private static volatile ProbeListener[] listeners = new ProbeListener[0];

    private ProbeListenerRegistry() {
    }

    /**
     * Adds a listener and returns its registry number.
     */
    public static synchronized int register(ProbeListener listener) {
        ProbeListener[] newListeners = new ProbeListener[listeners.length + 1];
        System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
        newListeners[listeners.length] = listener;
        listeners = newListeners;
        return listeners.length - 1;
    }

    /**
     * Null for a number that was never handed out.
     */
    public static ProbeListener getProbe(int number) {
        ProbeListener[] current = listeners;
        return number >= 0 && number < current.length ? current[number] : null;
    }
}
