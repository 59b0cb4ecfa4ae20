/*
 * Gives TelemetryPaths a node's open type and name, for validation and path building.
 */
package com.zendeno.telemetry2;

import javax.management.openmbean.OpenType;

public interface NamedValue {
    OpenType getOpenType();

    String getName();
}
