/*
 * Wraps a JComboBox filled with the given values in a component that a BorderLayout fills
 * completely, and exposes the selection with the element type.
 */
package com.app.ui;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public class EnumComboBox<E extends Enum_<E>> extends JComponent
{
   private JComboBox combo;

   public EnumComboBox(E[] values)
   {
      super();
      this.combo = new JComboBox(values);
      // Pins the minimum to the preferred size computed from all values, so a layout cannot shrink
      // the combo below its widest item.
      combo.setMinimumSize(combo.getPreferredSize());
      setLayout(new BorderLayout());
      add(combo, BorderLayout.CENTER);
   }

   @SuppressWarnings("unchecked")
   public E getSelectedValue()
   {
      return (E) combo.getSelectedItem();
   }

   public void setSelectedValue(E value)
   {
      combo.setSelectedItem(value);
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      combo.setEnabled(enabled);
   }
}
