package com.zendeno.core.protocol.recording;

import com.zendeno.core.recording.ExitMode;
import com.zendeno.settings.ProfilingSessionConfig;

/**
 * Everything the agent gets when a session starts: the licence key, the profiling settings, the
 * whole config XML, the session id, the recording request and what happens when the VM exits.
 */
public class SessionRequest {
    private String licenseKey;
    private boolean licenseKeyFromUi;
    private ProfilingSessionConfig profilingSettings;
    private String configXml;
    private int sessionId;
    private RecordingRequest recordingRequest;
    private ExitMode vmExitHandling = ExitMode.NONE;

    /**
     * Key and UI flag are set together.
     */
    public void setLicense(String licenseKey, boolean licenseKeyFromUi) {
        this.licenseKey = licenseKey;
        this.licenseKeyFromUi = licenseKeyFromUi;
    }

    public void setProfilingSettings(ProfilingSessionConfig profilingSettings) {
        this.profilingSettings = profilingSettings;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setRecordingRequest(RecordingRequest recordingRequest) {
        this.recordingRequest = recordingRequest;
    }

    public void setVmExitHandling(ExitMode vmExitHandling) {
        this.vmExitHandling = vmExitHandling;
    }
}
