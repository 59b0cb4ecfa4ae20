package com.zendeno.core.telemetry;

/**
 * The session side that telemetries and metrics belong to. Metrics keep it as their context and
 * hand it on to the series elements they create; connections register themselves as one.
 */
public interface ClassLoadObserver {
}
