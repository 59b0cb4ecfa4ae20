/*
 * Turns one action descriptor of an ActionRegistry group into a Swing button action. The
 * constructor copies name, tooltip, icon and shortcut from descriptor and group, and
 * actionPerformed hands the same pair back to the registry to run.
 */
package com.zendeno.frontend.monitor.edge.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.lockgraph.ActionRegistry;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class EdgeAction extends ButtonSpec {
  private ActionRegistry registry;
  private ActionRegistry.ActionGroup group;
  private ActionRegistry.ActionDescriptor descriptor;

  public EdgeAction(ActionRegistry registry, ActionRegistry.ActionGroup group, ActionRegistry.ActionDescriptor descriptor) {
    this.registry = registry;
    this.group = group;
    this.descriptor = descriptor;

    // The group formats the descriptor's name; the same text serves as action name and tooltip.
    String label = group.formatName(descriptor.getName());
    setActionName(label);
    putValue(Action.SHORT_DESCRIPTION, label);
    putValue(Action.SMALL_ICON, descriptor.getIcon());
    // The key code comes from the descriptor and the modifier keys from the group, so every action
    // of a group shares the same modifiers.
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(descriptor.getKeyCode(), group.getModifiers()));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    registry.performAction(group, descriptor);
  }

  public ActionRegistry.ActionDescriptor getDescriptor() {
    return descriptor;
  }
}
