/*
 * Response describing how the agent was started. It holds a Java version string; flags for attach,
 * nowait and whether the configured session can be modified; and optionally a Retransformer and
 * session parameters. Each optional part is preceded by a boolean saying whether it is present.
 * Only reading is supported, and writeTo throws.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.agent.protocol.ProtocolOutputStream;
import com.zendeno.core.request.SessionConfigParameters;

import java.io.IOException;

public class RetransformSource extends CommandResponse {
    private String javaVersion;
    private boolean attach, nowait, configuredSessionModifiable;
    private SessionConfigParameters configuredSessionParameters;
    /**
     * null when the stream flag said no retransform info follows.
     */
    private Retransformer retransformInfo;

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        javaVersion = iStream.readUTF();
        // The stream order differs from the field declarations: configuredSessionModifiable comes
        // before attach and nowait.
        configuredSessionModifiable = iStream.readBoolean();
        attach = iStream.readBoolean();
        nowait = iStream.readBoolean();
        if (iStream.readBoolean()) {
            retransformInfo = new Retransformer();
            retransformInfo.readFrom(iStream);
        }
        if (iStream.readBoolean()) {
            configuredSessionParameters = new SessionConfigParameters();
            configuredSessionParameters.readParameters(iStream, protocolVersion);
            // Parameters without a config string count as absent. getConfiguredSessionParameters
            // therefore returns null both when parameters are missing and when they carry no
            // config string.
            if (configuredSessionParameters.getConfigString() == null) {
                configuredSessionParameters = null;
            }
        }
    }

    public Retransformer getRetransformInfo() {
        return retransformInfo;
    }

    @Override
    public void writeTo(ProtocolOutputStream oStream, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isConfiguredSessionModifiable() {
        return configuredSessionModifiable;
    }

    public boolean isAttach() {
        return attach;
    }

    public boolean isNowait() {
        return nowait;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public SessionConfigParameters getConfiguredSessionParameters() {
        return configuredSessionParameters;
    }

    @Override
    public String toString() {
        return "LoadInfo{" +
                "javaVersion='" + javaVersion + '\'' +
                ", attach=" + attach +
                ", nowait=" + nowait +
                ", configuredSessionParameters=" + configuredSessionParameters +
                ", retransformInfo=" + retransformInfo +
                ", configuredSessionModifiable=" + configuredSessionModifiable +
                '}';
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}
