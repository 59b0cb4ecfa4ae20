/*
 * Runnable that HeartbeatThread posts to the Swing event thread after a failed ping. It calls the
 * thread's expiry handler.
 */
package com.welneria.framework.license;

class HeartbeatFailureHandler implements Runnable {
   
   final HeartbeatThread owner;
   
   HeartbeatFailureHandler(HeartbeatThread owner) {
      this.owner = owner;
   }
   
   @Override
   public void run() {
      owner.expiryHandler.onExpired();
   }
}
