/*
 * Adds nothing to MonitorCollection, reusing its capped, streamed monitor-record reading
 * unchanged.
 */
package com.zendeno.core.comm.response;

public class SimpleMonitorCollection extends MonitorCollection
{
}
