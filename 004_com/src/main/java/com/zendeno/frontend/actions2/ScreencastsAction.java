package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.OpenUrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;

import javax.swing.Icon;

/**
 * Opens the screencasts URL; all behavior comes from OpenUrlAction, this only sets labels and
 * icons.
 */
public class ScreencastsAction extends OpenUrlAction {
  private static final Icon smallIcon = FrontendUi.loadImage("screencasts_16.png");
  private static final Icon largeIcon = FrontendUi.loadImage("screencasts_24.png");

  public ScreencastsAction() {
    super(FrontendApplication.screencastsUrl);
    putValue(NAME, FrontendMessages.getMessage("screencasts.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("screencasts.description"));
  }
}
