package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

/**
 * Opens the screencasts URL; all behavior comes from OpenUrlAction, this only sets labels and
 * icons.
 */
public class ScreencastsAction extends UrlAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("screencasts_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("screencasts_24.png");

  public ScreencastsAction() {
    super(FrontendApplication.SCREENCASTS_URL);
    putValue(NAME, FrontendMessages.getMessage("screencasts.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("screencasts.description"));
  }
}
