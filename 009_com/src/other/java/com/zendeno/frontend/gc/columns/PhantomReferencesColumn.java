/*
 * Integer column that shows each PhaseList's phantom-reference count as a Long; type, mode and
 * totals come from CalculatedLongColumn.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.toplevel.probe.Messages;

public class PhantomReferencesColumn extends CalculatedLongColumn {

  public PhantomReferencesColumn() {
    super(Messages.getString("phantom.references.column"));
  }

  @Override
  public Long getValue(PhaseList phaseList) {
    return Long.valueOf(phaseList.getPhantomReferences());
  }
}
