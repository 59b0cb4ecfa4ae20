/*
 * Pairs a key check with the shared string keys used for views. As interface fields, these
 * constants are implicitly public, static and final.
 */
package com.zendeno.frontend.views;

public interface ViewKeys
{
	/**
	 * Reports whether an implementation handles the given key.
	 */
	boolean accepts(String key);
	
	String THREADS_KEY = "threads";
	String JAVASCRIPT_KEY = "javaScript";
	String MONITOR_CURRENT_KEY = "monitorCurrent";
	String MONITOR_HISTORY_KEY = "monitorHistory";
	String CPU_KEY = "cpu";
	String HEAP_USAGE_KEY = "heapUsage"; 
	String ALL_OBJECTS_KEY = "allObjects"; 
	String TELEMETRY_KEY = "telemetry"; 
	String ALLOCATIONS_KEY = "allocations";
	String PROBE_HOT_SPOTS_KEY = "probeHotSpots";
	String PROBE_CALL_TREE_KEY = "probeCallTree"; 
	String PROBE_TELEMETRIES_KEY = "probeTelemetries";
	String PROBE_TIMELINE_KEY = "probeTimeLine";
	String MBEAN_DATA_KEY = "mbeanData";
}
