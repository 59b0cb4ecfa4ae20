/*
 * Toolbar action that asks FrontendApplication to open a redirect page for a fixed category. The
 * page also receives a query string, which subclasses build by overriding getQueryString and can
 * escape with urlEncode.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;
import javax.swing.Icon;

public class MailAction extends ToolbarAction {
  private static final Icon smallIcon = DialogUtil.loadIcon("mail_16.png");
  private static final Icon largeIcon = DialogUtil.loadIcon("mail_24.png");

  private String category;

  public MailAction(String name, String category) {
    this.category = category;
    setName(name);
    putValue(Action.SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FrontendApplication.getInstance().openRedirPage(getCategory(), getQueryString());
  }

  protected String getCategory() {
    return category;
  }

  /**
   * The base returns null, so a plain MailAction passes no query.
   */
  protected String getQueryString() {
    return null;
  }

  protected String urlEncode(String str) {
    // Null and empty input both give an empty string. Any other text is form-encoded in
    // ISO-8859-1, so "a b" becomes "a+b".
    if ((str == null) || (str.length() == 0)) {
      return "";
    }
    return URLEncoder.encode(str, StandardCharsets.ISO_8859_1);
  }
}
