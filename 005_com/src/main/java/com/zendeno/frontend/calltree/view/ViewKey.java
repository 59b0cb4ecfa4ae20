/*
 * Immutable pair of hot-spot type and histogram metric used as the key for child views. Equality
 * and hash both use the two fields.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.settings3.HistogramMetric;
import com.zendeno.frontend.events.Labeled;

import java.util.Objects;

public class ViewKey implements Labeled {
   public final HotspotTypePanel.HotspotType viewType;
   public final HistogramMetric mode;

   public ViewKey(HotspotTypePanel.HotspotType viewType, HistogramMetric mode) {
      this.viewType = viewType;
      this.mode = mode;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         ViewKey viewKey = (ViewKey)o;
         // Both fields are enum constants, so comparing them by identity is enough.
         return this.viewType == viewKey.viewType && this.mode == viewKey.mode;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.viewType, this.mode);
   }

   @Override
   public String getLabel() {
      // The names are joined with no separator: HOT_SPOTS with MEMORY gives "HOT_SPOTSMEMORY".
      return this.viewType.name() + this.mode.name();
   }
}
