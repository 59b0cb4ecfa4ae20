/*
 * Integer column showing each collection's weak-reference count, summed into the column total by
 * the numeric base class.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;

public class WeakReferencesColumn extends NumericGcColumn
{

  public WeakReferencesColumn()
  {
    super(ProbeMessages.getString("weak.references.column"));
  }

  @Override
  public Long getValue(GarbageCollection gc)
  {
    return gc.getWeakRefs();
  }

}
