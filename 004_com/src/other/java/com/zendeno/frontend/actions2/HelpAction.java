/*
 * Opens the help page for whatever the user is looking at. When the action fires it scans the
 * application's frames for an active BaseFrame. A FloatingView.Content frame supplies its own help
 * page; in every other case the topic comes from the frontend session.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.Messages;
import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FloatingView;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JFrame;

public class HelpAction extends ToolbarAction {
  /**
   * The icons are public static, so other code can reuse them without creating the action.
   */
  public static final Icon smallIcon = FrontendUtil.loadImage("help_16.png");
  public static final Icon largeIcon = FrontendUtil.loadImage("help_24.png");

  private FrameSession frontend;

  public HelpAction(FrameSession frontend) {
    this.frontend = frontend;
    // The name comes from the framework's Messages bundle, while the toolbar text and description
    // come from FrontendMessages.
    putValue(NAME, Messages.getString("help.action"));
    setToolbarText(FrontendMessages.getMessage("help.toolbar"));
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("help.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Stays null when no active BaseFrame is found, so the instanceof check below fails and the
    // frontend's topic is used.
    Frame activeFrame = null;
    // Only BaseFrame instances count; the first active one found is used.
    for (Frame frame: JFrame.getFrames()) {
      if (frame instanceof BaseFrame && frame.isActive()) {
        activeFrame = frame;
        break;
      }
    }
    String helpPage;
    if (activeFrame instanceof FloatingView.Content)
      helpPage = ((FloatingView.Content)activeFrame).getHelpPage();
    else
      helpPage = frontend.getHelpTopic();
    // Whichever page was chosen is passed straight to FrontendUtil.showHelp.
    FrontendUtil.showHelp(helpPage);
  }
}
