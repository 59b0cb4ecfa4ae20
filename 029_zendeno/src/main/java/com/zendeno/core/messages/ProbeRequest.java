package com.zendeno.core.messages;

import com.zendeno.agent.protocol.Request;

/**
 * A request for the data of one probe, named by its key.
 */
public class ProbeRequest implements Request {

   private final String probeKey;

   public ProbeRequest(String probeKey) {
      this.probeKey = probeKey;
   }

   /**
    * Null when the request names no probe.
    */
   public String probeKey() {
      return probeKey;
   }
}
