/*
 * Defines string keys for profiling features and a single query that reports whether the feature
 * with a given key is supported.
 */
package com.zendeno.frontend.views2;

public interface FeatureSupport {

  /**
   * Interface fields are implicitly public static final, so these keys are shared constants.
   */
  public String THREADS_KEY = "threads";

  public String JAVASCRIPT_KEY = "javaScript";

  public String MONITOR_CURRENT_KEY = "monitorCurrent";

  public String MONITOR_HISTORY_KEY = "monitorHistory";

  public String CPU_KEY = "cpu";

  public String HEAP_USAGE_KEY = "heapUsage";

  public String ALL_OBJECTS_KEY = "allObjects";

  public String TELEMETRY_KEY = "telemetry";

  public String ALLOCATIONS_KEY = "allocations";

  public String PROBE_HOT_SPOTS_KEY = "probeHotSpots";

  public String PROBE_CALL_TREE_KEY = "probeCallTree";

  public String PROBE_TELEMETRIES_KEY = "probeTelemetries";

  public String PROBE_TIME_LINE_KEY = "probeTimeLine";

  public String MBEAN_DATA_KEY = "mbeanData";

  boolean isSupported(String key);
}
