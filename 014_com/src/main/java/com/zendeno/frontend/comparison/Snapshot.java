/*
 * Wraps a snapshot file together with its modification time, which is read once at construction.
 * It identifies the snapshot by the file alone for equality, hashing and display, and
 * getFormattedDate turns the stored time into a cached local-time string.
 */
package com.zendeno.frontend.comparison;

import java.io.File;
import java.util.Calendar;

public class Snapshot
{
   private File file;
   private long lastModified;
   private String formattedDate;

   public Snapshot(File file)
   {
      this.file = file;
      // Later changes to the file are not seen, and File.lastModified yields 0 for a missing file.
      lastModified = this.file.lastModified();
   }

   public File getFile()
   {
      return file;
   }

   public long getLastModified()
   {
      return lastModified;
   }

   public boolean equals(Object rhs)
   {
      if (this == rhs) return true;
      if (rhs == null || getClass() != rhs.getClass()) return false;
      // Only the file is compared, so contains and indexOf match snapshots of the same file
      // whatever their times.
      return file.equals(((Snapshot)rhs).file);
   }

   public int hashCode()
   {
      return file.hashCode();
   }

   public String toString()
   {
      return file.getName();
   }

   public String getFormattedDate()
   {
      if (formattedDate == null)
      {
         StringBuilder buff = new StringBuilder();
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(lastModified);
         buff.append(calendar.get(Calendar.YEAR));
         buff.append("-");
         // Calendar months count from 0, so January becomes 01.
         buff.append(padTwoDigits(calendar.get(Calendar.MONTH) + 1));
         buff.append("-");
         buff.append(padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
         buff.append(" ");
         buff.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
         buff.append(":");
         buff.append(padTwoDigits(calendar.get(Calendar.MINUTE)));
         buff.append(":");
         buff.append(padTwoDigits(calendar.get(Calendar.SECOND)));
         formattedDate = buff.toString();
      }
      return formattedDate;
   }

   /**
    * Prefixes a zero to single-digit values: 7 gives 07, and 12 stays 12.
    */
   private String padTwoDigits(int i)
   {
      String s = String.valueOf(i);
      if (s.length() == 1)
         s = "0" + s;
      return s;
   }
}
