package com.zendeno.core.data;

/**
 * A point of the profiled program that profiling refers to, as listed in a
 * ProfilingPointsResponse. The response only carries the points; nothing reads their contents yet.
 */
public class ProfilingPoint {
}
