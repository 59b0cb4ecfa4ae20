/*
 * Holds, in final fields, the agent settings that AgentArgumentBuilder reads, plus the home
 * directory kept by HomeConfig. validate enforces the rules that link the flags to each other.
 */
package com.zendeno.buildtools;

import java.io.File;
import java.util.List;

public class ProfileOptions extends HomeConfig {
    private final int port;
    private final boolean nowait;
    private final boolean offline;
    private final File configFile;
    private final int sessionId;
    private final List<String> debugOptions;

    public ProfileOptions (File zendenoHome, int port, boolean nowait, boolean offline, File configFile,
                           int sessionId, List<String> debugOptions) {
        super(zendenoHome);
        this.port = port;
        this.nowait = nowait;
        this.offline = offline;
        this.configFile = configFile;
        this.sessionId = sessionId;
        this.debugOptions = debugOptions;
    }

    public int getPort () {
        return port;
    }

    public boolean isNowait () {
        return nowait;
    }

    public boolean isOffline () {
        return offline;
    }

    public File getConfigFile () {
        return configFile;
    }

    public int getSessionId () {
        return sessionId;
    }

    public List<String> getDebugOptions () {
        return debugOptions;
    }

    /**
     * offline and nowait are mutually exclusive, and either one needs a non-zero session id. For
     * example, nowait with id 0 fails and nowait with id 5 passes, while with neither flag any id,
     * including 0, is accepted. The port is not checked here.
     */
    public void validate () throws InvalidConfigException {
        if (offline && nowait)
            throw new InvalidConfigException("offline and nowait cannot be specified together.");
        if ((offline || nowait) && sessionId == 0)
            throw new InvalidConfigException("a session id must be specified if offline or nowait is specified.");
    }
}
