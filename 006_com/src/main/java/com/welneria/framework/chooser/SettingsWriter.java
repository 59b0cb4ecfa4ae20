/*
 * Static helpers for named and keyed items: making a name unique within a list, and looking up
 * items by name or key.
 */
package com.welneria.framework.chooser;

import java.util.Iterator;
import java.util.List;

public class SettingsWriter
{
   public static void makeUnique(Settings s, List used)
   {
      makeUnique(s.getName(), s, used);
   }

   public static void makeUnique(String originalName, Settings s, List used)
   {
      int i = 0;
      String newName;
      do
      {
         // The post-increment means the first pass uses the plain name and the first suffix is
         // "(2)". For example, "Main" becomes "Main (2)", then "Main (3)", until no other item
         // uses it.
         newName = originalName + (i++ > 0 ? " (" + i + ")" : "");
      }
      while (isNameTaken(newName, s, used));
      s.setName(newName);
   }

   private static boolean isNameTaken(String name, Settings s, List used)
   {
      for (Iterator iterator = used.iterator(); iterator.hasNext();)
      {
         Settings prof = (Settings)iterator.next();
         // Identity comparison skips the item being renamed, so an item in the list never collides
         // with its own name.
         if (prof != s && prof.getName().equals(name))
            return true;
      }
      return false;
   }

   public static KeyedItem findByKey(String key, List items)
   {
      for (Iterator iter = items.iterator(); iter.hasNext();)
      {
         KeyedItem item = (KeyedItem) iter.next();
         // Returns the first item whose key matches, or null; every element must be a KeyedItem or
         // the cast fails.
         if (item.getKey().equals(key))
            return item;
      }
      return null;
   }

   public static Settings findByName(String name, List items)
   {
      for (Iterator iter = items.iterator(); iter.hasNext();)
      {
         Settings item = (Settings) iter.next();
         if (item.getName().equals(name))
            return item;
      }
      return null;
   }

   public static String keyOf(KeyedItem item)
   {
      // Both helpers map a null item to an empty string instead of failing.
      return item == null ? "" : item.getKey();
   }

   public static String nameOf(Settings item)
   {
      return item == null ? "" : item.getName();
   }
}
