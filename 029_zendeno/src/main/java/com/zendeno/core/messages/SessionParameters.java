package com.zendeno.core.messages;

import com.zendeno.agent.io.DataReader;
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

    public String getSettings() {
        return configString;
    }
}
