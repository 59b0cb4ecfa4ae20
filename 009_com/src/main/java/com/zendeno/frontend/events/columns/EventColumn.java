/*
 * Common base for table columns whose rows are EventRecord objects, passing the header name on to
 * Column.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.result.table.Column;

public abstract class EventColumn extends Column<EventRecord> {

  protected EventColumn(String name) {
    super(name);
  }
}
