/*
 * Toolbar action that opens the hidden-elements editor of the CallTracerView it was created with.
 * It is bound to Ctrl+Alt+S and has 16- and 24-pixel icons and localized name, description and
 * toolbar text.
 */
package com.zendeno.frontend.treetable.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.cpu.view.calltrace.CallTracerView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
  public static final KeyStroke SHOW_HIDDEN_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);

  private static final Icon ADD_ICON_16 = DialogUtil.loadIcon("element_add_16.png");
  private static final Icon ADD_ICON_24 = DialogUtil.loadIcon("element_add_24.png");

  private CallTracerView hiddenView;

  public ShowHiddenAction(CallTracerView view) {
    hiddenView = view;

    setName4(FrontendMessages.getMessage("show.hidden.action"));
    putValue(Action.SMALL_ICON, ADD_ICON_16);
    // The 24-pixel icon is stored under the plain "largeIcon" key, as the other trace actions do.
    putValue("largeIcon", ADD_ICON_24);
    putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.hidden.rows.description"));
    putValue(Action.ACCELERATOR_KEY, SHOW_HIDDEN_KEY);
    setToolbarText(FrontendMessages.getMessage("show.hidden.toolbar"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Leaves all editing to the view and ignores the event and any table selection.
    hiddenView.editHiddenElements();
  }

}
