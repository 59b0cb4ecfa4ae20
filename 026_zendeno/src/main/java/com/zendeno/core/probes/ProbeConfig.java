package com.zendeno.core.probes;

/**
 * The settings of one built-in probe in a session: whether it is enabled, whether it records
 * single events and whether it annotates its payloads into the call tree. The id is the agent's
 * probe name (com.zendeno.core.Probe.getId()). A new configuration is enabled and records neither
 * events nor annotations.
 */
public class ProbeConfig {

    private final String id;
    private boolean enabled = true;
    private boolean recordEvents = false;
    private boolean annotatePayloads = false;

    public ProbeConfig(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public void setRecordEvents(boolean recordEvents) {
        this.recordEvents = recordEvents;
    }

    public boolean isAnnotatePayloads() {
        return annotatePayloads;
    }

    public void setAnnotatePayloads(boolean annotatePayloads) {
        this.annotatePayloads = annotatePayloads;
    }
}
