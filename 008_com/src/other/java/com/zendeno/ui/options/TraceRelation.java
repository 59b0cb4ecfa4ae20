/*
 * Lists three ways a trace can be related to an earlier one, as a selectable option. The keys are
 * descriptive words rather than digits, and toString supplies the label.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;

public enum TraceRelation implements EnumOption<TraceRelation> {
  RELATIVE_TO_FIRST_TRACE("Relative to first trace", "relativeToFirstTrace"),
  RELATIVE_TO_PREVIOUS_NODE("Relative to previous node", "relativeToPreviousNode"),
  RELATIVE_TO_PREVIOUS_NODE_SAME_TYPE("Relative to previous node of the same type", "relativeToPreviousNodeSameType");

  private String label;
  private String key;

  /**
   * The label comes first and the key second, the reverse of most option enums here, so new
   * constants must keep that argument order.
   */
  TraceRelation(String label, String key) {
    this.label = label;
    this.key = key;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public TraceRelation[] getAllValues() {
    return values();
  }

  @Override
  public String toString() {
    return label;
  }
}
