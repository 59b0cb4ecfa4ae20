/*
 * Holds the fixed values from which AgentPathBuilder builds the agent options, while BaseTask
 * keeps the base dir. validate enforces the cross-field rules, and AgentPathBuilder.build calls it
 * before any option is written.
 */
package com.zendeno.buildtools;

import java.io.File;
import java.util.List;

/**
 * Settings for the agent startup.
 * <p/>
 */
public class AgentSettings extends BaseTask
{

    private final int port;
    private final boolean nowait;
    private final boolean offline;
    private final File configFile;
    private final int sessionId;
    private final List<String> extraOptions;

    public AgentSettings(File baseDir, int port, boolean nowait, boolean offline, File configFile,
                         int sessionId, List<String> extraOptions)
    {
        super(baseDir);
        this.port = port;
        this.nowait = nowait;
        this.offline = offline;
        this.configFile = configFile;
        this.sessionId = sessionId;
        this.extraOptions = extraOptions;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isNowait()
    {
        return nowait;
    }

    public boolean isOffline()
    {
        return offline;
    }

    public File getConfigFile()
    {
        return configFile;
    }

    public int getSessionId()
    {
        return sessionId;
    }

    public List<String> getExtraOptions()
    {
        return extraOptions;
    }

    /**
     * offline and nowait cannot both be set. Either one needs a nonzero session id, because
     * AgentPathBuilder then writes that id as "id=". A session id of 0 is accepted when neither
     * flag is set.
     */
    public void validate() throws InvalidConfigException
    {
        if (offline && nowait)
            throw new InvalidConfigException("offline and nowait cannot be specified together.");
        if ((offline || nowait) && sessionId == 0)
            throw new InvalidConfigException("a session id must be specified if offline or nowait is specified.");
    }

}
