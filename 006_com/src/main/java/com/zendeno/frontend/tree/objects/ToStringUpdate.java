package com.zendeno.frontend.tree.objects;

import com.zendeno.core.comm.response.NodeMap;

/**
 * Carries the response onto the event queue and applies the values using the id-to-node map from
 * the request.
 */
class ToStringUpdate implements Runnable
{
   final ToStringCallback callback;
   final NodeMap response;

   ToStringUpdate(ToStringCallback callback, NodeMap response)
   {
      this.callback = callback;
      this.response = response;
   }

   public void run()
   {
      callback.owner.applyToStringValues(callback.map, response.getValues());
   }
}
