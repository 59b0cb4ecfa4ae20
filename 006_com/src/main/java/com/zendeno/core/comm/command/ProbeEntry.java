package com.zendeno.core.comm.command;

/**
 * Probe type id plus an enabled flag, one for each probe of the profile sent with the settings.
 */
public class ProbeEntry {
   int id;
   boolean enabled;

   public ProbeEntry(int id,boolean enabled) {
      this.id = id;
      this.enabled = enabled;
   }
}
