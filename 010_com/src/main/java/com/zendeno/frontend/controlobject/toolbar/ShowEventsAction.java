/*
 * Abstract toolbar action that asks its ControlObjectView to show events. It uses the events icon
 * and a fixed toolbar label. The accelerator, E with the menu modifier plus Alt, is set only when
 * the constructor is asked for it.
 */
package com.zendeno.frontend.controlobject.toolbar;

import com.welneria.framework.gui.Shortcuts;
import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.probes.ControlObjectView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class ShowEventsAction extends ToolbarAction {

  /**
   * Shortcuts.MENU_MASK is OR-ed with the Alt mask, so both modifiers are required with E.
   */
  protected static final KeyStroke ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_E, Shortcuts.MENU_MASK | KeyEvent.ALT_DOWN_MASK);

  private static final ActionIcon ICON = Dialogs.getActionIcon("events.svg");

  private final ControlObjectView trackingSource;

  public ShowEventsAction(ControlObjectView trackingSource, boolean addAccelerator) {
    this.trackingSource = trackingSource;
    ICON.apply(this);
    setToolbarText(ProbeMessages.getString("show.events.toolbar"));
    if (addAccelerator) {
      putValue(ACCELERATOR_KEY, ACCELERATOR);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    trackingSource.showEvents();
  }
}
