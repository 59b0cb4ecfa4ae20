package com.welneria.framework.chooser;

import java.util.List;

/**
 * Encapsulates the result(s) of running an ItemChooserDialog.
 */
public class ChooserResult
{
   private String name;
   private Settings item;
   private List items;

   public ChooserResult(String name, Settings item, List items)
   {
      this.name = name;
      this.item = item;
      this.items = items;
   }

   /**
    * True if the dialog was canceled; false otherwise.
    */
   public boolean isCancelled()
   {
      // A result with a name but no matching item is not cancelled.
      return item == null && name == null;
   }

   /**
    * The name entered in the dialog's naming text field; null if the dialog was canceled.
    */
   public String getName()
   {
      return name;
   }

   /**
    * The object chosen in the chooser.
    */
   public Settings getItem()
   {
      return item;
   }

   /**
    * The entire list of items from the chooser.
    */
   public List getItems()
   {
      // Returned as passed to the constructor.
      return items;
   }
}
