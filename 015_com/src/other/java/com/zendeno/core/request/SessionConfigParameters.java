/*
 * Carries session configuration as a CommandResponse that needs no answer and is not deferred.
 * Reading decodes the inherited fields, then a key-value parameter map, a session id and a
 * length-prefixed UTF-8 config string. Writing uses a layout chosen by keyOnly: either just the
 * license key, or the session id, config bytes, license key, trigger flag and optional recording
 * parameters, each guarded by containsConfig. The parameter map is exposed read-only, and the
 * other state is set through plain setters before write.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.comm.SessionFilter;
import com.zendeno.core.data.CommandResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionConfigParameters extends CommandResponse {
    
    public SessionConfigParameters() {
        this.parameterMap = new HashMap<>();
    }
    
    public SessionConfigParameters(boolean containsConfig) {
        this.parameterMap = new HashMap<>();
        this.containsConfig = containsConfig;
    }
    
    public SessionConfigParameters(String configString, int sessionId, Map<String, String> parameterMap) {
        this.parameterMap = new HashMap<>();
        this.configString = configString;
        this.sessionId = sessionId;
        // The map passed in replaces the fresh HashMap, so it is kept as given and a later read
        // clears and refills it.
        this.parameterMap = parameterMap;
    }
    
    @Override
    public boolean requiresAnswer() {
        return false;
    }
    
    @Override
    public boolean isDeferred() {
        return false;
    }
    
    @Override
    public void read(ProtocolInput in, int version) throws IOException {
        // Inherited fields come first in the stream, so super.read must run before the parameters
        // are decoded.
        super.read(in, version);
        readParameters(in, version);
    }
    
    public void readParameters(ProtocolInput in, int version) throws IOException {
        readParameterMap(parameterMap, in, version);
        sessionId = in.readInt();
        // n is a byte count, not a character count. A value of 5 reads five bytes, while 0 or a
        // negative value reads nothing and leaves an empty string.
        int n = in.readInt();
        if (n > 0) {
            byte[] buf = new byte[n];
            in.readFully(buf);
            configString = new String(buf, StandardCharsets.UTF_8);
        } else {
            configString = "";
        }
    }
    
    /**
     * Always clears the target first. Streams with a version below 61 carry no map, so for them
     * the result stays empty.
     */
    public static void readParameterMap(Map<String, String> outParameters, ProtocolInput in, int version) throws IOException {
        outParameters.clear();
        if (version >= 61) {
            while (in.readBoolean()) {  // each entry is preceded by a flag; false ends the map
                String key = in.readUTF();
                String v = in.readString();
                outParameters.put(key, v);
            }
        }
    }
    
    @Override
    public synchronized void write(ProtocolOutput out, int version) throws IOException {
        // The leading keyOnly flag selects which of the two layouts follows.
        out.writeBoolean(keyOnly);
        if (keyOnly) {
            out.writeBoolean(containsConfig);
            // When containsConfig is false, only the flags are sent.
            if (containsConfig) {
                out.writeUTF(licenseKey);
                out.writeBoolean(licenseKeyFromUi);
            }
        } else {
            out.writeBoolean(containsConfig);
            if (containsConfig) {
                out.writeInt(sessionId);
                // configString must be non-null here or getBytes throws. Its length is sent in
                // bytes, so "é" counts as 2.
                byte[] sessionData = configString.getBytes(StandardCharsets.UTF_8);
                out.writeInt(sessionData.length);
                out.write(sessionData);
                out.writeUTF(licenseKey);
                out.writeBoolean(licenseKeyFromUi);
                out.writeBoolean(enableTriggersOnStartup);
                // The presence flag lets absent recording parameters be sent as a single false.
                if (recordingParameters != null) {
                    out.writeBoolean(true);
                    recordingParameters.write(out, version);
                } else {
                    out.writeBoolean(false);
                }
            }
        }
    }
    
    public void setConfigString(String configString) {
        this.configString = configString;
    }
    
    public String getConfigString() {
        return configString;
    }
    
    public Map<String, String> getParameterMap() {
        // A read-only view over the live map, so values filled in by a later read show through it.
        return Collections.unmodifiableMap(parameterMap);
    }
    
    public int getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
    
    public void setLicenseKey(final String licenseKey, final boolean licenseKeyFromUi) {
        this.licenseKey = licenseKey;
        this.licenseKeyFromUi = licenseKeyFromUi;
    }
    
    public void setRecordingParameters(final RecordingParameters recordingParameters) {
        this.recordingParameters = recordingParameters;
    }
    
    public RecordingParameters getRecordingParameters() {
        return recordingParameters;
    }
    
    public void setEnableTriggersOnStartup(boolean enableTriggersOnStartup) {
        this.enableTriggersOnStartup = enableTriggersOnStartup;
    }
    
    public boolean isEnableTriggersOnStartup() {
        return enableTriggersOnStartup;
    }
    
    public void setKeyOnly(boolean keyOnly) {
        this.keyOnly = keyOnly;
    }
    
    public VmExitHandling getVmExitHandling() {
        return vmExitHandling;
    }
    
    public void setVmExitHandling(VmExitHandling vmExitHandling) {
        this.vmExitHandling = vmExitHandling;
    }
    
    @Override
    public String toString() {
        // Lists every field except the parameter map and the session filter, then appends the
        // inherited toString.
        return "SessionConfigParameters{" +
                "keyOnly=" + keyOnly +
                ", containsConfig=" + containsConfig +
                ", configString='" + configString + '\'' +
                ", sessionId=" + sessionId +
                ", licenseKey='" + licenseKey + '\'' +
                ", licenseKeyFromUi=" + licenseKeyFromUi +
                ", recordingParameters=" + recordingParameters +
                ", vmExitHandling=" + vmExitHandling +
                ", enableTriggersOnStartup=" + enableTriggersOnStartup +
                "} " + super.toString();
    }

    public void setSessionFilter(SessionFilter sessionFilter) {
        this.sessionFilter = sessionFilter;
    }

    public SessionFilter getSessionFilter() {
        return sessionFilter;
    }

    private Map<String, String> parameterMap;
    
    /**
     * False by default, which selects the full layout in write.
     */
    private boolean keyOnly = false;
    
    /**
     * Defaults to true, so an instance from the no-argument constructor writes the full config and
     * needs configString set first.
     */
    private boolean containsConfig = true;
    
    private String configString;
    
    private int sessionId;
    
    private String licenseKey;
    
    private boolean licenseKeyFromUi;
    
    private RecordingParameters recordingParameters;
    
    /**
     * Defaults to NONE.
     */
    private VmExitHandling vmExitHandling = VmExitHandling.NONE;
    
    private boolean enableTriggersOnStartup;

    private SessionFilter sessionFilter;
}
