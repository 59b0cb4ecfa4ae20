package com.zendeno.core.session;

import com.zendeno.core.telemetry.ChartHost;

/**
 * The connection a session store is filled from; the store's charts take it as their host.
 */
public interface SessionSource extends ChartHost {
}
