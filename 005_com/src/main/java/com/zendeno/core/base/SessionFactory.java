/*
 * Holds static factories that build the ClientBase for each kind of session. openSnapshot reads
 * the file header with AgentType.detect and picks the loader class for that format. connectLive
 * builds a session from the configuration alone. connectRemote either builds settings from a host
 * and port or takes prepared settings, then builds a RemoteConnection.
 */
package com.zendeno.core.base;

import com.zendeno.core.base.client.ConnectionHook;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.client.HprofConnection;
import com.zendeno.core.client.OfflineConnection;
import com.zendeno.core.client.PhdConnection;
import com.zendeno.core.client.ProfileDatabase;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.base.client.RemoteConnection;
import com.zendeno.core.base.client.RemoteConnection.ConnectionSettings;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.model.events.LoadInfoHandler;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.profile.GcSnapshot;

import java.io.File;

import javax.net.SocketFactory;

public abstract class SessionFactory {

    /**
     * The flags are distinct powers of two, so they combine with bitwise OR. FLAG_ALL is 31, which
     * has all five bits set.
     */
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_ALL = 1 + 2 + 4 + 8 + 16;

    public static ClientBase openSnapshot(AgentConfig config, boolean processing, File file, TraceOptions options,
                                      GcSnapshot gcSnapshot, File tempFile, String configId, boolean useTelemetry, ObfuscatorType obfuscatorType, File jfrHprofFile)
    {
        // detect returns null for files that are too short, unreadable or unrecognized.
        // openSnapshot then returns null, so callers must check the result.
        AgentType type = AgentType.detect(file);
        if (type != null) {
            switch (type) {
                case HPROF:
                    return new HprofConnection(config, processing, file, options, gcSnapshot, tempFile,
                            configId, useTelemetry, obfuscatorType, jfrHprofFile);
                case ZENDENO:
                    return new ProfilerLoader(config, processing, file, options, gcSnapshot, tempFile,
                            configId, useTelemetry, obfuscatorType, jfrHprofFile);
                case JFR:
                    // Unlike the other formats, this constructor receives neither processing nor
                    // useTelemetry.
                    return new ProfileDatabase(config, file, options, gcSnapshot, tempFile, configId, obfuscatorType, jfrHprofFile);
                case PHD:
                    return new PhdConnection(config, processing, file, options, gcSnapshot, tempFile,
                            configId, useTelemetry, obfuscatorType, jfrHprofFile);
            }
        }
        return null;
    }

    public static ClientBase connectLive(AgentConfig config) {
        return new OfflineConnection(config);
    }

    public static ClientBase connectRemote(String host, int port, int timeout, LoadInfoHandler loadInfoHandler,
                                                AgentConfig config, boolean trace)
    {
        // The settings use the default plain SocketFactory and null as the last argument. The
        // overload below is then called with a null ConnectionHook.
        @SuppressWarnings("MagicConstant")
        ConnectionSettings connectionSettings = new ConnectionSettings(host,
                SocketFactory.getDefault(), port, null);
        return connectRemote(connectionSettings, timeout, loadInfoHandler, config, trace, null);
    }

    public static ClientBase connectRemote(ConnectionSettings settings, int timeout, LoadInfoHandler loadInfoHandler,
                                                AgentConfig config, boolean trace, ConnectionHook connectionHook)
    {
        return new RemoteConnection(settings, timeout, loadInfoHandler, config, trace, connectionHook);
    }
}
