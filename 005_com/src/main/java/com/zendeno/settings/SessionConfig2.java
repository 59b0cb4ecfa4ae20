package com.zendeno.settings;

/**
 * The frontend's session configuration: one saved session with its launch, connection and
 * profiling settings. The settings themselves are held by com.zendeno.config.SessionConfig.
 */
public class SessionConfig2 extends com.zendeno.config.SessionConfig {
}
