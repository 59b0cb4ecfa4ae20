/*
 * Labels trigger types in a list or combo box with their 16-pixel icon. Any value that is not a
 * TriggerType gets a generic fallback icon.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.trigger.TriggerType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Uses 16x16 icons to label trigger types
 */
public class TriggerTypeCellRenderer extends DefaultListCellRenderer {

  private static Icon fallbackIcon=FrontendUtil.loadImage("choose_16.png");

  @Override
  public Component getListCellRendererComponent(JList l, Object value, int index, boolean sel, boolean hsq) {
    super.getListCellRendererComponent(l,value,index,sel,hsq);
    // instanceof is false for null, so a null value also gets the fallback icon, as does any other
    // non-TriggerType value.
    if (value instanceof TriggerType) {
      setIcon(TriggerIcons.icon16((TriggerType)value));
    }
    else setIcon(fallbackIcon);
    return this;
  }

}
