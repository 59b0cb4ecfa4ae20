/*
 * Parses a load record from the stream: the Java version, flags for session modifiability, attach
 * and no-wait, and then optional ignore rules and session parameters, each guarded by a presence
 * flag.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.messages.SessionParameters;

import java.io.IOException;

public class LoadInfo extends ProfilingData {

    private String javaVersion;
    private boolean attach;
    private boolean nowait;
    private SessionParameters sessionParameters;
    private IgnoreRules retransformInfo;
    private boolean sessionModifiable;

    @Override
    public boolean hasResult()
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        // The stream order is fixed: version string, modifiable flag, attach, nowait, then the two
        // optional blocks; reading them in another order would misalign every later field.
        javaVersion = in.readUTF();
        sessionModifiable = in.readBoolean();
        attach = in.readBoolean();
        nowait = in.readBoolean();
        if (in.readBoolean()) {
            retransformInfo = new IgnoreRules();
            retransformInfo.readFrom(in);
        }
        if (in.readBoolean()) {
            sessionParameters = new SessionParameters();
            sessionParameters.read(in, version);
            // Parameters without settings are treated as absent, which in turn makes
            // isSessionModifiable return true.
            if (sessionParameters.getSettings() == null) {
                sessionParameters = null;
            }
        }
    }

    public IgnoreRules getRetransformInfo()
    {
        return retransformInfo;
    }

    public boolean isSessionModifiable() {
        // True when the remote side allows changes or when no usable session parameters arrived,
        // whatever the received flag says.
        return sessionModifiable || sessionParameters == null;
    }

    public boolean isAttach()
    {
        return attach;
    }

    public boolean isNowait()
    {
        return nowait;
    }

    public String getJavaVersion()
    {
        return javaVersion;
    }

    public SessionParameters getSessionParameters()
    {
        return sessionParameters;
    }

    @Override
    public String toString()
    {
        return "LoadInfo{" +
                "javaVersion='" + javaVersion + '\'' +
                ", attach=" + attach +
                ", nowait=" + nowait +
                ", configuredSessionParameters=" + sessionParameters +
                ", retransformInfo=" + retransformInfo +
                ", configuredSessionModifiable=" + sessionModifiable +
                '}';
    }

}
