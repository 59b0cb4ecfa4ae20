/*
 * Renders a trigger as a single list row. The text given to the default renderer is the trigger's
 * description rather than the trigger itself, and the icon is the 16-pixel icon of the trigger's
 * type.
 */
package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

@SuppressWarnings("serial")
public class TriggerNameRenderer extends DefaultListCellRenderer {

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
         boolean cellHasFocus) {
      Trigger trigger = (Trigger) value;
      super.getListCellRendererComponent(list, trigger.getDescription(), index, isSelected, cellHasFocus);

      setIcon(TriggerType.fromTrigger(trigger).getIcon16());

      return this;
   }

}
