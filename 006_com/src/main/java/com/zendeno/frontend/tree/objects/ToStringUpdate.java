/*
 * Runs on the event dispatch thread and applies the response values to the nodes recorded in the
 * callback's id-to-node map.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.core.comm.response.MapMessage;

class ToStringUpdate implements Runnable
{
   final ToStringCallback callback;
   final MapMessage response;

   ToStringUpdate(ToStringCallback callback, MapMessage response)
   {
      this.callback = callback;
      this.response = response;
   }

   public void run()
   {
      callback.owner.applyToStringValues(callback.map, response.getValues());
   }
}
