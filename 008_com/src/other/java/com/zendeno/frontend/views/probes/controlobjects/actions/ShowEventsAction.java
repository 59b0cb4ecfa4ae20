/*
 * Action that opens the selected object of a control objects view. Its name and description are
 * built from the card item's label, and it is bound to E with Alt and the menu shortcut key. It
 * extends the common ShowEventsAction, which has the same simple name, so the superclass has to be
 * written fully qualified.
 */
package com.zendeno.frontend.views.probes.controlobjects.actions;

import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.sylanex.core.text.TextUtil;
import com.welneria.framework.gui.KeyBindings;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Shows the events for the selected item in the events view.
 */
public class ShowEventsAction extends com.zendeno.frontend.views.probes.common.actions.ShowEventsAction {

  /* ----------------------------------------------------------------------- */

  private static final KeyStroke acceleratorKey =
          KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_MASK | KeyBindings.MENU_SHORTCUT_MASK);

  private ControlObjectsView view;

  /* ----------------------------------------------------------------------- */

  public ShowEventsAction(ControlObjectsView view) {
    this.view = view;

    // The label is read once here, so the name and description do not change if the item's label
    // changes later.
    String itemLabel = view.getContext().getItem().getItemLabel();
    putValue(Action.NAME, "Show Events For Selected " + itemLabel);
    // TextUtil.describe is applied only in the description; the name uses the raw label.
    putValue(Action.SHORT_DESCRIPTION, "Show the events for the selected " +
            TextUtil.describe(itemLabel) + " in the events view");
    putValue(Action.ACCELERATOR_KEY, acceleratorKey);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public void actionPerformed(ActionEvent e) {
    // The event is not used; the action always delegates to the view's current selection.
    view.openSelectedObject();
  }

  /* ----------------------------------------------------------------------- */
}
