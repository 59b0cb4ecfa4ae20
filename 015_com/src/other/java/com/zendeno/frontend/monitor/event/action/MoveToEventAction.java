/*
 * Action that moves the locking history view to a neighboring event of one type within a scope.
 * Its name and tooltip combine the event type's label with the scope suffix. Its accelerator uses
 * the event type's key code, with the scope's getLimit value as the modifier mask. Triggering it
 * calls navigate on the view with the same scope and event type.
 */
package com.zendeno.frontend.monitor.event.action;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.lockinggraph.LockingHistoryState;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class MoveToEventAction extends BaseAction {
  private LockingHistoryState view;
  private LockingHistoryState.Scope modifier;
  private LockingHistoryState.NavigationButton eventType;

  public MoveToEventAction(LockingHistoryState view, LockingHistoryState.Scope modifier, LockingHistoryState.NavigationButton eventType) {
    this.view = view;
    this.modifier = modifier;
    this.eventType = eventType;

    String description = "Move to the " + eventType.getLabel() + " event" + modifier.getSuffix();

    putValue("Name", description);
    putValue("ShortDescription", description);
    putValue("SmallIcon", eventType.getIcon());
    putValue("AcceleratorKey", KeyStroke.getKeyStroke(eventType.getKeyCode(), modifier.getLimit()));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    view.navigate(modifier, eventType);
  }

  public LockingHistoryState.NavigationButton getEventType() {
    return eventType;
  }
}
