/*
 * Base for columns that read one numeric field of a frame. The field index given at construction
 * picks the field, subclasses read a quantity from it, and every such column reports itself as
 * totaled.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.core.model.TimedFrame;
import com.welneria.framework.util.TextUtils;

/**
 * Base class for columns showing a numeric field of a timed frame.
 */
public abstract class NumericColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  private int valueIndex;

  /* ----------------------------------------------------------------------- */

  protected NumericColumn(int valueIndex, String value, String name) {
    // The title is TextUtils.capitalize(value), a space and name, then trimmed. SumColumn and
    // ThroughputColumn pass a value text here, while CountColumn and DurationColumn pass their own
    // name argument in that slot.
    super((TextUtils.capitalize(value) + " " + name).trim());
    this.valueIndex = valueIndex;
  }

  /* ----------------------------------------------------------------------- */

  protected ControlObject.FieldValue getField(TimedFrame timedFrame) {
    // All subclasses read through this method, so the index stored at construction decides the
    // field for every row.
    return timedFrame.getField(valueIndex);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public boolean isTotaled() {
    return true;
  }

  /* ----------------------------------------------------------------------- */
}
