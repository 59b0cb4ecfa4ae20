package com.zendeno.frontend.triggers;

import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer that shows the display name of a trigger together with the small icon of its type.
 */
public class TriggerIconRenderer extends DefaultListCellRenderer {

  /**
   * The value must be a Trigger, or the cast throws ClassCastException. The label text is the
   * display name, not the object itself.
   */
  @Override
  public Component getListCellRendererComponent(JList l, Object trigger, int index, boolean sel, boolean hsq) {
    Trigger trigger2=(Trigger)trigger;
    super.getListCellRendererComponent(l,trigger2.getDescription(),index,sel,hsq);
    setIcon(TriggerIcons.icon16(TriggerType.findByTrigger(trigger2)));
    return this;
  }

}
