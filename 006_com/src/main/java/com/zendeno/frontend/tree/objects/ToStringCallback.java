/*
 * Receives the toString reply, ends the owner's wait state, and hands the map message to the event
 * dispatch thread, where the tree model is updated.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.MapMessage;

import java.awt.EventQueue;
import java.util.Map;

class ToStringCallback implements ResponseListener
{
   final ObjectTreePanel owner;
   final Map map;

   ToStringCallback(ObjectTreePanel owner, Map map)
   {
      this.owner = owner;
      this.map = map;
   }

   public void onResponse(ResponseEvent event)
   {
      owner.getOwner().resetState();
      MapMessage response = (MapMessage)event.getResponse();
      EventQueue.invokeLater(new ToStringUpdate(this, response));
   }
}
