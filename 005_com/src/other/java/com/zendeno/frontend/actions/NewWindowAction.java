/*
 * Toolbar action that lets the active view holder prepare and then opens another application
 * window through FrontendApplication while the context shows a wait cursor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class NewWindowAction extends ToolbarAction {
  private static final Icon newWindowIcon = DialogUtil.loadIcon("new_window_16.png");

  private ActiveViewHolder context;

  public NewWindowAction(ActiveViewHolder context) {
    this.context = context;
    setName(FrontendMessages.getMessage("new.window.action"));
    putValue(ToolbarAction.SMALL_ICON, newWindowIcon);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("new.window.description"));
  }

  public void actionPerformed(ActionEvent e) {
    // Preparation runs before the cursor changes and before the open call.
    context.prepareNewWindow();
    // The wait cursor stays only while openNewWindow runs on this thread, then the default cursor
    // is set again.
    context.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    FrontendApplication.getInstance().openNewWindow();
    context.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
