/*
 * A FileLongSet whose files go into one temporary directory created when the class loads. Files
 * are named dat0, dat1 and so on from a counter shared by all instances. flush deletes the file
 * after the parent's flush and falls back to deletion at exit.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.util.collections2.LongIterator;

import java.io.File;
import java.io.IOException;

public class TempFileLongSet extends FileLongSet
{
   private static File tempDir;

   static
   {
      try
      {
         // createTempFile only reserves a unique path, which is then deleted and recreated as a
         // directory of the same name. On IOException only the stack trace is printed, and tempDir
         // stays null.
         tempDir = File.createTempFile("jpfll", ".dir");
         tempDir.delete();
         tempDir.mkdirs();
         tempDir.deleteOnExit();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }
   
   private static int fileCounter = 0;

   /**
    * Synchronized so that concurrent constructors never receive the same counter value.
    */
   public static synchronized String nextFileName()
   {
      String name = "dat" + fileCounter++;
      return name;
   }

   public TempFileLongSet(int backing, int maxMemory) throws IOException
   {
      super(backing, maxMemory, tempDir, nextFileName());
   }

   public void flush()
   {
      super.flush();
      if ((file != null) && !file.delete())
      {
         try
         {
            file.deleteOnExit();
         }
         catch (Exception e)
         {
            // deletion is best effort only
         }
      }
   }

   /**
    * Adds values and calls close, keeps adding past the memory limit of 10, removes 1, 7, 8, 12
    * and 14 through the iterator, then prints what remains.
    */
   public static void main(String[] args) throws IOException
   {
      FileLongSet lfs = new TempFileLongSet(4, 10);

      lfs.add(1L);
      lfs.add(2L);
      lfs.add(3L);
      lfs.add(4L);
      lfs.add(5L);
      lfs.close();

      lfs.add(1L);
      lfs.add(2L);
      lfs.add(3L);
      lfs.add(4L);
      lfs.add(5L);
      lfs.add(6L);
      lfs.add(7L);
      lfs.add(8L);
      lfs.add(9L);
      lfs.add(10L);
      lfs.add(11L);
      lfs.add(12L);
      lfs.add(13L);
      lfs.close();

      lfs.add(14L);
      
      LongIterator it = lfs.iterator();
      while (it.hasNext())
      {
         long v = it.next();
         if ((v == 7) || (v == 8) || (v == 12) || (v == 14) || (v == 1))
         {
            it.remove();
         }
      }
      
      LongIterator it2 = lfs.iterator();
      while (it2.hasNext())
      {
         System.out.println(it2.next());
      }
   }
}
