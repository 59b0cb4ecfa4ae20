/*
 * A panel wrapping a single combo box of items, with an optional empty (null) first entry
 * controlled by allowNone. setItems() rebuilds the model and tries to keep the previous choice by
 * matching items by key, by name or by equals(). When no empty entry is allowed, both setItems()
 * and setSelected() fall back to the first item instead of null.
 */
package com.welneria.framework.chooser;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ItemComboPanel extends JPanel
{
   /**
    * The setting takes effect in the model only at the next setItems() call, which decides whether
    * a null entry is added.
    */
   private boolean allowNone = true;
   private JComboBox combo;

   public ItemComboPanel(ListCellRenderer renderer)
   {
      combo = new JComboBox();

      if (renderer != null)
      {
         combo.setRenderer(renderer);
      }

      setLayout(new BorderLayout());
      // "Center" is the BorderLayout.CENTER constraint, so the combo fills the panel.
      add(combo, "Center");
   }

   public boolean isNoneAllowed()
   {
      return allowNone;
   }

   public void setNoneAllowed(boolean b)
   {
      allowNone = b;
   }

   public void setSelected(Object p)
   {
      // Index 0 is a real item here only because, without allowNone, setItems() adds no null
      // entry.
      if (p == null && !allowNone && combo.getItemCount() > 0)
         p = getItemAt(0);

      combo.setSelectedItem(p);
   }

   public Object getSelected()
   {
      return combo.getSelectedItem();
   }

   public Object getItemAt(int index)
   {
      return combo.getItemAt(index);
   }

   public void setItems(List availableItems)
   {
      Object selected = combo.getSelectedItem();
      DefaultComboBoxModel model = new DefaultComboBoxModel();

      if (allowNone)
         model.addElement(null);

      Object replacement = null;

      for (Iterator iterator = availableItems.iterator(); iterator.hasNext();)
      {
         Object item = iterator.next();
         model.addElement(item);

         // The match goes against the new items, so the selected entry becomes the new instance.
         // For example, if the old selection and a new item share the key "a", the new item is
         // selected.
         if (selected != null && sameItem(item, selected))
         {
            replacement = item;
         }
      }

      if (replacement == null && !allowNone && availableItems.size() > 0)
      {
         replacement = availableItems.get(0);
      }

      // The selection is set on the model before it is installed, so the combo shows it straight
      // away.
      model.setSelectedItem(replacement);
      combo.setModel(model);
   }

   private boolean sameItem(Object item1, Object item2)
   {
      // The second item is cast to the first item's type, so both must be of the same kind;
      // KeyedItem is checked before Settings.
      if (item1 instanceof KeyedItem)
      {
         KeyedItem p1 = (KeyedItem)item1;
         KeyedItem p2 = (KeyedItem)item2;
         return p1.getKey().equals(p2.getKey());
      }
      if (item1 instanceof Settings)
      {
         Settings r1 = (Settings)item1;
         Settings r2 = (Settings)item2;
         return r1.getName().equals(r2.getName());
      }

      return item1.equals(item2);
   }
}
