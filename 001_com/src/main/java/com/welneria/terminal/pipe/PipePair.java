/*
 * Pair of one-way in-memory pipes forming a duplex link: bytes written to the left output are read
 * from the right input, and bytes written to the right output are read from the left input. The
 * boolean argument picks the side.
 */
package com.welneria.terminal.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class PipePair
{
   private final PipedInputStream leftIn;
   private final PipedOutputStream leftOut;
   private final PipedInputStream rightIn;
   private final PipedOutputStream rightOut;
   
   public PipePair() throws IOException
   {
      leftOut = new PipedOutputStream();
      // The left-to-right direction gets a 131072-byte buffer (128 << 10); the reverse pipe uses
      // PipedInputStream's default size.
      rightIn = new PipedInputStream(leftOut, 128 << 10);
      rightOut = new PipedOutputStream();
      leftIn = new PipedInputStream(rightOut);      
   }
   
   public InputStream getInput(boolean left)
   {
      return left ? leftIn : rightIn;
   }
   
   public OutputStream getOutput(boolean left)
   {
      return left ? leftOut : rightOut;
   }   
   
   public void closeAll() throws IOException
   {
      leftIn.close();
      leftOut.close();
      rightIn.close();
      rightOut.close();
   }
}
