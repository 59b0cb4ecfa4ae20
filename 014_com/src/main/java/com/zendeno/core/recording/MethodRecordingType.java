/*
 * Lists the two method recording modes. Each carries a wire id, a short label, a flag for whether
 * it instruments classes, and an HTML description. fromId maps an int id back to a constant,
 * toString gives the short label and getLabel gives the long description.
 */
package com.zendeno.core.recording;

import com.welneria.framework.util.Labeled;

/**
 * Method recording type. Ids: 1 = instrumentation, 3 = sampling; the id 2 is
 * read as instrumentation.
 */
public enum MethodRecordingType implements Labeled {
  DYNAMIC_INSTRUMENTATION(
          1,
          "Instrumentation",
          true,
          "When instrumentation is enabled, ZendeNo modifies profiled classes on the fly as " +
          "they are loaded by the JVM to include profiling hooks. <b>Accuracy of non-timing related stack " +
          "information</b> (like allocation information) is high, <b>invocation counts</b> are available and " +
          "<b>Java EE payloads</b> can be annotated in the call tree, but calls from Java core classes are not " +
          "resolved. The overhead and timing accuracy varies depending on what classes " +
          "are instrumented."),

  SAMPLING(3,
          "Sampling",
          false,
          "When sampling is enabled, ZendeNo inspects the call stacks of all threads periodically. " +
          "Sampling has <b>extremely low overhead</b> even without any filters. Accuracy of non-timing " +
          "related stack information (like allocation information) is low and invocation counts are " +
          "not available. Only methods that take longer than the sampling period or methods called " +
          "frequently are captured by sampling.");

  private int id;
  private String label;
  private boolean instrumenting;
  private String description;

  /**
   * Id 2 is changed to 1 before the search, so fromId(2) returns DYNAMIC_INSTRUMENTATION just like
   * fromId(1); fromId(3) returns SAMPLING, and any other id, such as 0, throws AssertionError
   * instead of returning null.
   */
  public static MethodRecordingType fromId(int id) {
    if (id == 2)
      id = 1;

    for (MethodRecordingType t : MethodRecordingType.values())
      if (t.getId() == id)
        return t;
    throw new AssertionError("no method recording type with id " + id + " found");
  }

  MethodRecordingType(int id, String label, boolean instrumenting, String description) {
    this.id = id;
    this.label = label;
    this.instrumenting = instrumenting;
    this.description = description;
  }

  public int getId() {
    return id;
  }

  /**
   * True only for DYNAMIC_INSTRUMENTATION, as set by its constructor argument.
   */
  public boolean isInstrumenting() {
    return instrumenting;
  }

  /**
   * Returns the long HTML description rather than the label; the short label, e.g. "Sampling",
   * comes from toString.
   */
  @Override
  public String getLabel() {
    return description;
  }

  @Override
  public String toString() {
    return label;
  }
}
