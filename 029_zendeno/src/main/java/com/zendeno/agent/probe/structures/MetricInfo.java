/*
 * Read-only view of one metric's name, index, enabled flag, unit and description.
 */
package com.zendeno.agent.probe.structures;

public interface MetricInfo {

    String getName();

    int getIndex();

    boolean isEnabled();

    MetricUnit getUnit();

    String getDescription();
}
