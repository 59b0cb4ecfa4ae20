package com.zendeno.core.telemetry;

import java.util.EventListener;

/**
 * Told when the series of a statistics container have changed.
 */
public interface StatsListener extends EventListener {
    void statsChanged(StatsEvent event);
}
