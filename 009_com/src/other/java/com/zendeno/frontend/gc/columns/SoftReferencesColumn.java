/*
 * Integer column that shows each PhaseList's soft-reference count as a Long; type, mode and totals
 * come from CalculatedLongColumn.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.toplevel.probe.Messages;

public class SoftReferencesColumn extends CalculatedLongColumn {

  public SoftReferencesColumn() {
    super(Messages.getString("soft.references.column"));
  }

  @Override
  public Long getValue(PhaseList phaseList) {
    return Long.valueOf(phaseList.getSoftReferences());
  }
}
