package com.zendeno.core.protocol.recording;

import com.zendeno.core.recording.ExitMode;
import com.zendeno.settings.ProfilingSessionConfig;

import java.util.HashMap;
import java.util.Map;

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
     * The compiled script classes of the session, encoded as one string.
     */
    private String classesList;
    /**
     * Modifications of the session config that the agent reports back, setting key to value.
     */
    private final Map<String, String> parameterMap = new HashMap<>();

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

    public String getConfigXml() {
        return configXml;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setClassesList(String classesList) {
        this.classesList = classesList;
    }

    public Map<String, String> getParameterMap() {
        return parameterMap;
    }

    public void setRecordingRequest(RecordingRequest recordingRequest) {
        this.recordingRequest = recordingRequest;
    }

    public void setVmExitHandling(ExitMode vmExitHandling) {
        this.vmExitHandling = vmExitHandling;
    }
}
