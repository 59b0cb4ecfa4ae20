/*
 * A hot spot row: a name plus difference and base deltas.
 */
package com.zendeno.frontend.treeview.hotspot;

import com.zendeno.frontend.f.b.aggregation.ValueDelta;

public interface HotSpotItem {

  String getName();
  
  ValueDelta getDifference();

  ValueDelta getBase();
}
