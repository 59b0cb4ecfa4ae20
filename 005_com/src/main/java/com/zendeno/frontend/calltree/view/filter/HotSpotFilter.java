/*
 * Stack filter that matches the selected path from the first frame of each trace forward. Its
 * column title shows whether a backtrace was selected along with the hot spot.
 */
package com.zendeno.frontend.calltree.view.filter;

import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.tree.TreePath;

import org.openjdk.jmc.common.item.IItem;

public class HotSpotFilter extends AbstractStackFilter {
   /**
    * With a null path and a null reader, EMPTY has an empty filter path, so it matches every event
    * that has a stack trace.
    */
   public static final HotSpotFilter EMPTY = new HotSpotFilter(null, null, null);
   public static final String HOT_SPOT_KEY = "hotspot";

   public HotSpotFilter(TreePath selectedPath, JfrEventReader descriptorCache, Runnable executeAction) {
      super(selectedPath, descriptorCache, executeAction);
   }

   @Override
   public boolean isEquivalent(Filter<IItem> other) {
      // Any HotSpotFilter counts as equivalent, whatever its path.
      return other instanceof HotSpotFilter;
   }

   @Override
   public String columnTitle() {
      // A path of one node is a plain hot spot; two or more nodes include a backtrace.
      return this.getFilterPath().size() > 1
              ? ProbeMessages.getString("selected.hot.spot.with.backtrace.label")
              : ProbeMessages.getString("selected.hot.spot.label");
   }

   @Override
   public String expressionText() {
      return "hotspot";
   }

   @Override
   protected boolean matchesFromBottom() {
      return false;
   }
}
