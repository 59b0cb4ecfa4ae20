/*
 * Maps an integer flag to one of five 16-pixel persistence icons, all loaded once when the class
 * initializes.
 */
package com.zendeno.frontend.probe;

import com.zendeno.frontend.Resources;

import javax.swing.Icon;

public class PersistenceIcons {
   private static final Icon REMOVE_ICON = Resources.getIcon("persistence_remove_16.png");
   private static final Icon UPDATE_ICON = Resources.getIcon("persistence_update_16.png");
   private static final Icon INSERT_ICON = Resources.getIcon("persistence_insert_16.png");
   private static final Icon QUERY_ICON = Resources.getIcon("persistence_query_16.png");
   private static final Icon GET_ICON = Resources.getIcon("persistence_get_16.png");

   /**
    * Flags 0 through 3 share the query icon, 5 and 8 share remove, 7 and 9 share update, 4 is get
    * and 6 is insert; for example iconFor(8) returns REMOVE_ICON. Any other value, negatives
    * included, yields null, so callers must cope with no icon.
    */
   public static Icon iconFor(int selectionFlag) {
      Icon icon;
      switch (selectionFlag) {
         case 0:
         case 1:
         case 2:
         case 3:
            icon = QUERY_ICON;
            break;
         case 4:
            icon = GET_ICON;
            break;
         case 5:
         case 8:
            icon = REMOVE_ICON;
            break;
         case 6:
            icon = INSERT_ICON;
            break;
         case 7:
         case 9:
            icon = UPDATE_ICON;
            break;
         default:
            icon = null;
      }

      return icon;
   }
}
