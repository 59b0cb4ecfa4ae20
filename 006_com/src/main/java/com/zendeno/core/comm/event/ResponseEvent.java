/*
 * Wraps one ProfilingData response for ResponseListener; getResponseId gives the response's event
 * id, or -1 when the response is null.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.response.ProfilingData;

import java.util.EventObject;

public class ResponseEvent extends EventObject {
   private ProfilingData response;

   public ResponseEvent(Object source, ProfilingData data) {
      super(source);
      this.response = data;
   }

   public ProfilingData getResponse() {
      return this.response;
   }

   public int getResponseId() {
      if(this.response == null) {
         return -1;
      }

      return this.response.getEventId();
   }
}
