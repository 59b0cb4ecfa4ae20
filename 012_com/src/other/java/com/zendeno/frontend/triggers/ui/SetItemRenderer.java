package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.triggers.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * A list cell renderer for items that are either {@link TriggerType}s or other values.
 * Trigger types get their small icon, all other values get a generic choose icon.
 */
@SuppressWarnings("serial")
public class SetItemRenderer extends DefaultListCellRenderer {

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
         boolean cellHasFocus) {
      // The superclass call sets text, colours and border, and only the icon is replaced
      // afterwards.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      // Any value that is not a trigger type, null included, gets the generic choose icon.
      if (value instanceof TriggerType) {
         setIcon(((TriggerType) value).getIcon16());
      } else {
         setIcon(CHOOSE_ICON);
      }

      return this;
   }


   /**
    * This is a mutable static shared by every renderer; it is loaded once when the class is
    * initialized.
    */
   private static Icon CHOOSE_ICON = FrontendUtil.loadImage("choose_16.png");

}
