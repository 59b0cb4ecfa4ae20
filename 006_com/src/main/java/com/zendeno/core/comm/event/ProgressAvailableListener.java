/*
 * Callback that receives a ProgressAvailableEvent through onProgressAvailable.
 */
package com.zendeno.core.comm.event;

public interface ProgressAvailableListener {
   void onProgressAvailable(ProgressAvailableEvent event);
}
