package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.recording.ExitMode;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The session configuration the agent reports on its own: the parameter map, the session id and
 * the configuration text. It answers no request, so a connection waiting for a reply skips it.
 */
public class SessionParameters extends ProfilingData {

    private final Map<String, String> parameterMap = new HashMap<>();
    private int sessionId;
    private String configString;
    private ExitMode exitHandling;
    private boolean attach;
    private boolean triggers;
    private ProfileSerializable allocationSettings;
    private ProfileSerializable recordings;

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Expected order: the parameter map (each entry preceded by a true flag, protocol 61 and up),
     * the session id, then a byte length followed by the UTF-8 config text.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        parameterMap.clear();
        read(parameterMap, in, version);
        sessionId = in.readInt();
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
     * Reads the parameter map alone, as it leads the message (protocol 61 and up).
     */
    public static void read(Map<String, String> parameterMap, DataReader in, int version) throws IOException {
        if (version >= 61) {
            while (in.readBoolean()) {
                String key = in.readUTF();
                parameterMap.put(key, in.readString());
            }
        }
    }

    /**
     * Sent with SET_CONNECTION_PARAMETERS: the read fields in their order, then the attach and the
     * trigger flags, then the recordings, each preceded by a presence flag.
     */
    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        if (version >= 61) {
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeString(entry.getValue());
            }
            out.writeBoolean(false);
        }
        out.writeInt(sessionId);
        byte[] buf = configString.getBytes(StandardCharsets.UTF_8);
        out.writeInt(buf.length);
        out.write(buf);
        out.writeBoolean(attach);
        out.writeBoolean(triggers);
        out.writeBoolean(recordings != null);
        if (recordings != null) {
            recordings.write(out, version);
        }
    }

    public String getSettings() {
        return configString;
    }

    /**
     * What the agent does when the profiled VM exits; null leaves the agent's default.
     */
    public ExitMode getExitHandling() {
        return exitHandling;
    }

    /**
     * Set when the frontend attaches to an agent that is already running.
     */
    public void setAttach(boolean attach) {
        this.attach = attach;
    }

    /**
     * Whether the triggers are enabled on startup.
     */
    public boolean getTriggers() {
        return triggers;
    }

    public ProfileSerializable getAllocationSettings() {
        return allocationSettings;
    }

    public ProfileSerializable getRecordings() {
        return recordings;
    }
}
