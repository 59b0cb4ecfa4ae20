package com.zendeno.core.protocol.recording;

import java.util.List;

/**
 * What the agent records from the start: one flag per recording kind, the included and excluded
 * filters, and one entry per probe of the recording profile.
 */
public class RecordingRequest {
    private boolean cpuEnabled;
    private boolean methodStatisticsEnabled;
    private boolean callTracerEnabled;
    private boolean allocEnabled;
    private boolean monitorsEnabled;
    private boolean complexityEnabled;
    private List<String> inclusions;
    private List<String> exclusions;
    private List<ProbeEntry> probeEntries;
    private int monitorBlockingThreshold;
    private int monitorWaitingThreshold;
    private int callTracerCap;
    private boolean callTracerRecordFiltered;

    public void setCpuEnabled(boolean cpuEnabled) {
        this.cpuEnabled = cpuEnabled;
    }

    public void setMethodStatisticsEnabled(boolean methodStatisticsEnabled) {
        this.methodStatisticsEnabled = methodStatisticsEnabled;
    }

    public void setCallTracerEnabled(boolean callTracerEnabled) {
        this.callTracerEnabled = callTracerEnabled;
    }

    public void setAllocEnabled(boolean allocEnabled) {
        this.allocEnabled = allocEnabled;
    }

    public void setMonitorsEnabled(boolean monitorsEnabled) {
        this.monitorsEnabled = monitorsEnabled;
    }

    public void setComplexityEnabled(boolean complexityEnabled) {
        this.complexityEnabled = complexityEnabled;
    }

    public void setInclusions(List<String> inclusions) {
        this.inclusions = inclusions;
    }

    public void setExclusions(List<String> exclusions) {
        this.exclusions = exclusions;
    }

    public void setMonitorBlockingThreshold(int monitorBlockingThreshold) {
        this.monitorBlockingThreshold = monitorBlockingThreshold;
    }

    public void setMonitorWaitingThreshold(int monitorWaitingThreshold) {
        this.monitorWaitingThreshold = monitorWaitingThreshold;
    }

    public void setCallTracerCap(int callTracerCap) {
        this.callTracerCap = callTracerCap;
    }

    public void setCallTracerRecordFiltered(boolean callTracerRecordFiltered) {
        this.callTracerRecordFiltered = callTracerRecordFiltered;
    }

    public void setProbeEntries(List<ProbeEntry> probeEntries) {
        this.probeEntries = probeEntries;
    }

    /**
     * One probe of the recording profile: its name, whether it records events, and its special
     * recording flags (null when the probe has no configuration).
     */
    public static class ProbeEntry {
        private final String name;
        private final boolean recordEvents;
        private final boolean[] recordSpecial;

        public ProbeEntry(String name, boolean recordEvents, boolean[] recordSpecial) {
            this.name = name;
            this.recordEvents = recordEvents;
            this.recordSpecial = recordSpecial;
        }
    }
}
