package com.zendeno.core;

import com.zendeno.config.SessionConfig;

/**
 * Gives the session configuration an editor works on.
 */
public interface SessionConfigSource {

    SessionConfig getSessionConfig();

    /**
     * @return the session configuration scripts are compiled against
     */
    default SessionConfig getScriptEnvironment() {
        return getSessionConfig();
    }
}
