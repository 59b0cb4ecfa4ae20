/*
 * Target dialog specialized for method triggers: it supplies the name used in the title and radio
 * labels, and a trigger renderer for the list of existing targets.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.trigger.TriggerListCellRenderer;
import com.zendeno.trigger2.MethodInvocation;

import javax.swing.ListCellRenderer;

/**
 * Dialog for choosing the target for a method trigger.
 */
public class MethodTriggerDialog extends ProbeTargetDialog<MethodInvocation> {

  public MethodTriggerDialog(SessionFrame sessionFrame) {
    super(sessionFrame);
  }

  @Override
  protected String getTargetName() {
    return "method trigger";
  }

  @Override
  protected ListCellRenderer createCellRenderer() {
    return new TriggerListCellRenderer();
  }
}
