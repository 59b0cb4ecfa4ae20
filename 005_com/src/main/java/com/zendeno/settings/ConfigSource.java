package com.zendeno.settings;

/**
 * Gives access to the session configuration that a panel or dialog edits or reads.
 */
public interface ConfigSource {
    SessionConfig2 getSessionConf();
}
