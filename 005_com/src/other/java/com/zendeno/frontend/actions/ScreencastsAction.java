/*
 * UrlAction pointing at FrontendApplication.SCREENCASTS_URL, with a localized name and
 * description. Its small and large screencast icons are loaded once into static fields shared by
 * every instance.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.UrlAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Action;
import javax.swing.Icon;

public class ScreencastsAction extends UrlAction {
  private static final Icon screencastsSmallIcon = DialogUtil.loadIcon("screencasts_16.png");
  private static final Icon screencastsLargeIcon = DialogUtil.loadIcon("screencasts_24.png");

  public ScreencastsAction() {
    // Java requires the super call with the URL before any setName or putValue.
    super(FrontendApplication.SCREENCASTS_URL);
    setName(FrontendMessages.getMessage("screencasts.action"));
    putValue(Action.SMALL_ICON, screencastsSmallIcon);
    putValue("largeIcon", screencastsLargeIcon);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("screencasts.description"));
  }
}
