/*
 * Integer column that shows each PhaseList's weak-reference count as a Long; type, mode and totals
 * come from CalculatedLongColumn.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.toplevel.probe.Messages;

public class WeakReferencesColumn extends CalculatedLongColumn {

  public WeakReferencesColumn() {
    super(Messages.getString("weak.references.column"));
  }

  @Override
  public Long getValue(PhaseList phaseList) {
    return Long.valueOf(phaseList.getWeakReferences());
  }
}
