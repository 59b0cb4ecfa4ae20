package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens a new application window with a wait cursor shown meanwhile.
 */
public class NewWindowAction extends ToolbarAction {
  private FrameSession frontend;

  private static final Icon smallIcon = FrontendUtil.loadImage("new_window_16.png");

  public NewWindowAction(FrameSession frontend) {
    this.frontend = frontend;
    putValue(NAME, FrontendMessages.getMessage("new.window.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("new.window.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    frontend.prepareNewWindow();

    // The default cursor is restored only if newWindow returns normally; an exception leaves the
    // wait cursor.
    frontend.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    FrontendApplication.getInstance().newWindow();
    frontend.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
