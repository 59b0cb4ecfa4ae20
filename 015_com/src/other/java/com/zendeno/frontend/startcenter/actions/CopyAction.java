/*
 * Context action on the sessions panel that copies the selected session, shown as Copy with a
 * tooltip and icon and bound to Alt+C.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.actions.context.ContextAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.SessionsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CopyAction extends ContextAction<SessionsPanel> {
  private static final KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK);
  private static final Icon copyIcon = FrontendUtil.loadIcon("copy_16.png");

  public CopyAction(SessionsPanel sessionsPanel) {
    super(sessionsPanel);
    putValue(Action.NAME, "Copy");
    putValue(Action.SHORT_DESCRIPTION, "Copy the selected session");
    putValue(Action.SMALL_ICON, copyIcon);
    putValue(Action.ACCELERATOR_KEY, copyKeyStroke);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Delegates entirely to the sessions panel given at construction.
    getContext().copySession();
  }
}
