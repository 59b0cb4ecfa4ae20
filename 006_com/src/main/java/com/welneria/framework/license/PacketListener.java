/*
 * Receives every multicast packet that carries a key equal to one of ours.
 */
package com.welneria.framework.license;

import java.net.DatagramPacket;

public interface PacketListener
{
   public abstract void onPacket(DatagramPacket datagrampacket);
}
