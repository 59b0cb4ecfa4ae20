/*
 * Action that shows the item belonging to the event selected in the ThreadPanel in the related
 * view. Its name and tooltip are built from the detail node's singular and plural names, and
 * ThreadPanel adds it to its menu and toolbar and enables it only while a table row is selected.
 */
package com.zendeno.frontend.events.actions2;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.events.ThreadPanel;
import com.zendeno.frontend.probe.actions.BaseProbeAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShowEventAction extends BaseProbeAction {
  /**
   * Alt+C combined with the platform's menu shortcut modifier.
   */
  private static final KeyStroke shortcut = KeyStroke.getKeyStroke
      (KeyEvent.VK_C, InputEvent.ALT_MASK | KeyBindings.MENU_SHORTCUT_MASK);
  private ThreadPanel view;


  public ShowEventAction(ThreadPanel view) {
    super(view.getDetailView());
    this.view = view;
    ProbeSettings node = view.getDetailView().getNode();
    String sessionName = node.getSingularName();
    putValue(Action.NAME, "Show " + sessionName + " For Selected Event");
    putValue(Action.SHORT_DESCRIPTION, "Show the " + StringUtils.uncapitalize(sessionName) + " for the selected event in the " + StringUtils.uncapitalize(node.getPluralName()) + " view");
    putValue(Action.ACCELERATOR_KEY, shortcut);
  }

  /**
   * Delegates to showSelectedEvent, which does nothing when no row is selected.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    view.showSelectedEvent();

  }
}
