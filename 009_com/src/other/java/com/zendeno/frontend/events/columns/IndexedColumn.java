/*
 * Base for columns that read an aggregate from the event record at a fixed index. Their values are
 * computed rather than read directly.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.util.StringUtil;
import com.zendeno.agent.probe.structures.aggregate.EventAggregate;
import com.zendeno.core.heap.EventRecord;

public abstract class IndexedColumn extends EventColumn {

  private int stackIndex;

  protected IndexedColumn(int stackIndex, String key, String messageKey) {
    // The header joins the normalized key, a space and the message text, then trims, so the extra
    // space disappears when the key adds no text.
    super((StringUtil.normalize(key) + " " + messageKey).trim());
    this.stackIndex = stackIndex;
  }

  // aggregated values stored in the record under this column's index
  protected EventAggregate getStructure(EventRecord eventRecord) {
    return eventRecord.getAggregate(stackIndex);
  }

  @Override
  public CalculationMode getCalculationMode() {
    return CalculationMode.CALCULATE;
  }
}
