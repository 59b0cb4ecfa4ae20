/*
 * Background thread that announces this instance's license keys by UDP multicast and watches the
 * group for other instances announcing the same keys. The constructor opens and joins the socket
 * and sends once; run() then receives in an endless loop. It skips packets that begin with this
 * instance's random nonce and splits the rest into zero-separated keys. Each received key equal to
 * one of ours passes the whole packet to the PacketListener. Later send() calls replace the key
 * list and listener, which run() reads from its own thread.
 */
package com.welneria.framework.license;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

class KeyBroadcastListener extends Thread
{
   private List keys;
   /**
    * Random per instance and put in front of every packet sent, so packets that come back from
    * this instance can be recognised and ignored.
    */
   private byte[] nonce = new byte[8];
   private MulticastSocket socket;
   private PacketListener l;

   private static final int PORT = 9679;
   private static final String GROUP_ADDRESS = "228.7.6.9";
   /**
    * Static and assigned in the constructor before the first send(), which addresses packets to
    * it.
    */
   private static InetAddress group;

   // packet layout: the nonce followed by the zero-separated keys
   public void send(Set keys, PacketListener l) throws IOException
   {
      this.keys = new ArrayList(keys);
      // One zero separator between each pair of keys plus the bytes of each key. For example, keys
      // "AB" and "CDE" give 1 + 2 + 3 = 6 bytes: A B 0 C D E.
      int length = this.keys.size() - 1;

      for (Iterator iterator = this.keys.iterator(); iterator.hasNext();)
         length += ((String)iterator.next()).getBytes().length;

      byte keyData[] = new byte[length];
      int i = 0;

      for (int j = 0; j < this.keys.size(); j++)
      {
         byte keyData2[] = ((String)this.keys.get(j)).getBytes();
         System.arraycopy(keyData2, 0, keyData, i, keyData2.length);
         i += keyData2.length;
         if (j < this.keys.size() - 1)
         {
            keyData[i++] = 0;
         }
      }

      this.l = l;
      // The nonce and key data must fit in 2000 bytes, which leaves 1992 for keys; more would make
      // the copy below throw IndexOutOfBoundsException.
      byte sendBuffer[] = new byte[2000];

      System.arraycopy(nonce, 0, sendBuffer, 0, nonce.length);
      System.arraycopy(keyData, 0, sendBuffer, nonce.length, keyData.length);

      // Only the filled part of the buffer is sent, not all 2000 bytes.
      DatagramPacket dp = new DatagramPacket(sendBuffer, nonce.length + keyData.length, group, PORT);
      socket.send(dp);
   }

   public KeyBroadcastListener(Set keys, PacketListener l, boolean loopbackEnabled) throws IOException
   {
      super("zendeno_ius");
      new Random().nextBytes(nonce);
      // Binding to the same port the packets are sent to lets every instance hear the others.
      socket = new MulticastSocket(PORT);

      try
      {
         socket.setInterface(InetAddress.getLocalHost());
      }
      catch (SocketException e)
      {
         // If the local host address cannot be used as the interface, getByName(null) gives the
         // loopback address.
         socket.setInterface(InetAddress.getByName(null));
      }

      // setLoopbackMode takes a "disable" flag, so loopback is switched off unless loopbackEnabled
      // is true; packets that echo back are then filtered by the nonce.
      socket.setLoopbackMode(!loopbackEnabled);
      group = InetAddress.getByName(GROUP_ADDRESS);
      socket.joinGroup(group);
      // The group must already be assigned above, because send() addresses the packet to it.
      send(keys, l);
   }

   @Override
   public void run()
   {
      byte recBuffer[];
      DatagramPacket dp;

      try
      {
         do
         {
            // A fresh buffer for each packet keeps a packet already passed to the listener from
            // being overwritten by the next receive.
            recBuffer = new byte[2000];
            dp = new DatagramPacket(recBuffer, recBuffer.length);
            socket.receive(dp);
            // A packet needs more bytes than the nonce to carry any key.
            if (dp.getLength() > nonce.length)
            {
               boolean match = true;

               for (int j = 0; j < nonce.length && match; j++)
                  if (recBuffer[j] != nonce[j])
                  {
                     match = false;
                  }

               // only packets sent by other instances are examined
               if (!match)
               {
                  // The loop ends because each parseMessage() call moves the offset forward by at
                  // least one byte, even for an empty key.
                  for (int offset = nonce.length; offset < dp.getLength();)
                  {
                     offset = parseMessage(recBuffer, offset, dp);
                  }
               }
            }
         }
         while (true);
      }
      catch (IOException ioe)
      {
         // Any receive error ends the loop and with it the thread.
         ioe.printStackTrace();
      }
   }

   /**
    * Reads one key from offset up to the next zero byte or the packet's end and returns the offset
    * after it. For the 14-byte packet of an 8-byte nonce plus "AB\0CDE", offset 8 reads "AB" and
    * returns 11, and offset 11 reads "CDE" and returns 14.
    */
   private int parseMessage(byte recBuffer[], int offset, DatagramPacket dp)
   {
      int length = dp.getLength();
      int i;
      for (i = offset; i < length && recBuffer[i] != 0; i++);
      byte callidKey[] = new byte[i - offset];
      System.arraycopy(recBuffer, offset, callidKey, 0, i - offset);

      // Keys are encoded with the platform default charset, as in send(), so the same text gives
      // the same bytes on both sides.
      for (Iterator iterator = keys.iterator(); iterator.hasNext();)
         if (Arrays.equals(((String)iterator.next()).getBytes(), callidKey))
         {
            l.onPacket(dp);
         }

      // Steps past the separator; at the end of the packet, i stays at the length, which stops the
      // caller's loop.
      if (i < length)
      {
         i++;
      }
      return i;
   }
}
