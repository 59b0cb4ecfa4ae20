/*
 * Toolbar action that opens its URL with install4j's Util.showUrl; the 16- and 24-pixel web icons
 * load once per class and are shared with subclasses.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Icon;

public class UrlAction extends ToolbarAction  {
  protected static final Icon icon16 = CommonIcons.loadCommonIcon("web_16.png");
  protected static final Icon icon24 = CommonIcons.loadCommonIcon("web_24.png");

  private URL url;

  public UrlAction(URL url) {
    this.url = url;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Util.showUrl(url);
  }
}
