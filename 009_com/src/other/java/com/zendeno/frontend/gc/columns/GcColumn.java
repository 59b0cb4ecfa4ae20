/*
 * Common base that binds Column to PhaseList, so every GC column reads one PhaseList per row.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.Column;

public abstract class GcColumn extends Column<PhaseList> {

  public GcColumn(String key) {
    super(key);
  }
}
