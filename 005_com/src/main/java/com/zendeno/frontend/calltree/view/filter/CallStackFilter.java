/*
 * Stack filter that matches the selected path from the last frame of each trace backward. It
 * counts as equivalent to any other CallStackFilter.
 */
package com.zendeno.frontend.calltree.view.filter;

import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.probes2.ProbeMessages;

import javax.swing.tree.TreePath;

import org.openjdk.jmc.common.item.IItem;

public class CallStackFilter extends AbstractStackFilter {
   /**
    * With a null path and a null reader, EMPTY has an empty filter path, so it matches every event
    * that has a stack trace.
    */
   public static final CallStackFilter EMPTY = new CallStackFilter(null, null, null);
   public static final String CALL_STACK_KEY = "callStack";

   public CallStackFilter(TreePath selectedPath, JfrEventReader methodCache, Runnable executeAction) {
      super(selectedPath, methodCache, executeAction);
   }

   @Override
   public boolean isEquivalent(Filter<IItem> other) {
      // Equivalence depends only on the type, not on the selected path.
      return other instanceof CallStackFilter;
   }

   @Override
   public String columnTitle() {
      return ProbeMessages.getString("selected.call.stack.label");
   }

   @Override
   public String expressionText() {
      return "callStack";
   }

   @Override
   protected boolean matchesFromBottom() {
      return true;
   }
}
