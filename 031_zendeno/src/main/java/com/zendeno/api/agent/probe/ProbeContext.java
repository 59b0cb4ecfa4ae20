package com.zendeno.api.agent.probe;

/**
 * What every probe context offers: whether the probe records now, and adding an event.
 */
public interface ProbeContext {

    boolean isRecording();

    void addEvent(ProbeEvent event);
}
