/*
 * Renders each list value, which must be a Settings, as its name with the owner dialog's icon,
 * reusing the quick-search renderer for highlighting.
 */
package com.welneria.framework.chooser;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer2;

import java.awt.Component;

import javax.swing.JList;

public class ItemListCellRenderer extends SearchCellRenderer2
{
   private ItemChooserDialog owner;

   public ItemListCellRenderer(ItemChooserDialog owner)
   {
      this.owner = owner;
   }

   @Override
   public Component getListCellRendererComponent(JList list, Object value,
         int index, boolean selected, boolean cellHasFocus)
   {
      // The name string, not the Settings object, is passed to the superclass, so the superclass
      // formats and highlights plain text.
      super.getListCellRendererComponent(list, ((Settings)value).getName(), index, selected, cellHasFocus);
      setIcon(owner.getDialogTitle());
      return this;
   }
}
