/*
 * Action that relays its events to an ActionListener, with the given component as the new source,
 * and drops them while that component is disabled.
 */
package com.app.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class ForwardingAction extends AbstractAction
{
  private Component component;
  private ActionListener listener;
  private String command;

  public ForwardingAction(Component component, ActionListener listener, String command)
  {
    this.component = component;
    this.listener = listener;
    this.command = command;
  }

  public ForwardingAction(Component component, ActionListener listener)
  {
    this(component, listener, null);
  }

  public void actionPerformed(ActionEvent e)
  {
    if (component == null || component.isEnabled())
    {
      // The relayed event keeps the original ID and modifiers. A non-null command set at
      // construction replaces the original action command.
      listener.actionPerformed(new ActionEvent(component, e.getID(), (command == null ? e.getActionCommand() : command), e.getModifiers()));
    }
  }
}
