package com.zendeno.core.messages;

import com.zendeno.agent.protocol.Request;
import com.zendeno.core.heap2.ViewFilter;

/**
 * Sets the view filter the session applies to the call trees it sends from now on.
 */
public class SetViewFilterRequest implements Request {

   private final ViewFilter viewFilter;

   public SetViewFilterRequest(ViewFilter viewFilter) {
      this.viewFilter = viewFilter;
   }

   /**
    * Null (or an empty filter) removes the view filter.
    */
   public ViewFilter viewFilter() {
      return viewFilter;
   }
}
