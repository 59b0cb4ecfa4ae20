/*
 * Carries session configuration between sides as a ProfilingData message that expects no response
 * and is not a request. Reading fills the properties, the session id and a configuration string.
 * Writing has a layout of its own, driven by keyOnly and containsConfig, and can include the
 * license key, the trigger flag and optional RecordingParameters. The remaining fields are set and
 * read through plain accessors.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoadInfo extends ProfilingData {
    /**
     * When true, writeTo sends only the license key part and skips the session id, the
     * configuration text and the recording parameters.
     */
    private boolean keyOnly = false;
    /**
     * Written after keyOnly in both branches. When it is false, nothing else follows it.
     */
    private boolean containsConfig = true;
    private String configString;
    private int sessionId;
    private String licenseKey;
    private boolean licenseKeyFromUi;
    private RecordingParameters recordingParameters;
    private VmExitHandling vmExitHandling = VmExitHandling.NONE;
    private boolean enableTriggersOnStartup;
    /**
     * Filled by readFields through readProperties, which clears it first. The three-argument
     * constructor stores the caller's map here, so that same map is the one cleared and refilled
     * on a later read.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    private AllocationSettings sessionInfo;

    public LoadInfo() {
    }

    public LoadInfo(boolean containsConfig) {
        this.containsConfig = containsConfig;
    }

    public LoadInfo(String configString, int sessionId, Map<String, String> properties) {
        this.configString = configString;
        this.sessionId = sessionId;
        this.properties = properties;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        readFields(event, version);
    }

    /**
     * Reads in this order: properties, session id, then a length-prefixed UTF-8 configuration
     * string. A length of 0 or less yields the empty string, not null. For example, a length of 3
     * followed by three bytes decodes those three UTF-8 bytes into the string.
     */
    public void readFields(AgentEvent event, int version) throws IOException {
        readProperties(properties, event, version);
        sessionId = event.readInt();
        int len = event.readInt();
        if (len > 0) {
            byte[] bs = new byte[len];
            event.readFully(bs);
            configString = new String(bs, StandardCharsets.UTF_8);
        } else {
            configString = "";
        }
    }

    /**
     * Before version 61 nothing is read and the map stays empty. From version 61 on, a true
     * boolean precedes each key and value pair and a false boolean ends the list. A repeated key
     * keeps the last value read.
     */
    public static void readProperties(Map<String, String> properties, AgentEvent event, int version) throws IOException {
        properties.clear();
        if (version >= 61) {
            while (event.readBoolean()) {
                properties.put(event.readUTF(), event.readString());
            }
        }
    }

    @Override
    public synchronized void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeBoolean(keyOnly);
        if (keyOnly) {
            dataCursor.writeBoolean(containsConfig);
            if (containsConfig) {
                dataCursor.writeUTF(licenseKey);
                dataCursor.writeBoolean(licenseKeyFromUi);
            }
        } else {
            dataCursor.writeBoolean(containsConfig);
            if (containsConfig) {
                dataCursor.writeInt(sessionId);
                // The length written is the UTF-8 byte count, not the character count, so a
                // character such as é adds 2 to it.
                byte[] buf = configString.getBytes(StandardCharsets.UTF_8);
                dataCursor.writeInt(buf.length);
                dataCursor.write(buf);
                dataCursor.writeUTF(licenseKey);
                dataCursor.writeBoolean(licenseKeyFromUi);
                dataCursor.writeBoolean(enableTriggersOnStartup);
                // A presence boolean precedes the block, so a null value costs one boolean on the
                // wire.
                if (recordingParameters != null) {
                    dataCursor.writeBoolean(true);
                    recordingParameters.writeTo(dataCursor, version);
                } else {
                    dataCursor.writeBoolean(false);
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

    public Map<String, String> getProperties() {
        // Returns a read-only view over the live map, so later reads into the map show through it.
        return Collections.unmodifiableMap(properties);
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Set together because writeTo always writes them as a pair.
     */
    public void setLicenseKey(String licenseKey, boolean licenseKeyFromUi) {
        this.licenseKey = licenseKey;
        this.licenseKeyFromUi = licenseKeyFromUi;
    }

    public void setRecordingParameters(RecordingParameters recordingParameters) {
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

    public void setSessionInfo(AllocationSettings sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public AllocationSettings getSessionInfo() {
        return sessionInfo;
    }
}
