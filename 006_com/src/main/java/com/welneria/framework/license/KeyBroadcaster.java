/*
 * Keeps one process-wide KeyBroadcastListener: the first listen() call creates and starts it, and
 * later calls resend with the new keys and listener.
 */
package com.welneria.framework.license;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class KeyBroadcaster
{
   private static KeyBroadcastListener broadcaster;

   public static void listen(String key, PacketListener l)
   {
      // Loopback is enabled only when the system property license.udp_loopback_enabled is set to
      // "true".
      listen(Collections.singleton(key), l, Boolean.getBoolean("license.udp_loopback_enabled"));
   }

   public static void listen(Set keys, PacketListener l, boolean loopbackEnabled)
   {
      try
      {
         // If construction throws an IOException, nothing is reported and the field stays null, so
         // the next call tries again.
         if (broadcaster == null)
         {
            broadcaster = new KeyBroadcastListener(keys, l, loopbackEnabled);
            broadcaster.start();
         }
         else
         {
            broadcaster.send(keys, l);
         }
      }
      catch (IOException e)
      {
      }
   }
}
