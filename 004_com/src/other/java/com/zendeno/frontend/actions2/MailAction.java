package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.Icon;

/**
 * Opens a mail form for a category, with extra parameters supplied by subclasses.
 */
public class MailAction extends ToolbarAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("mail_16.png");
  private static final Icon largeIcon = FrontendUtil.loadImage("mail_24.png");

  private String category;

  public MailAction(String name, String category) {
    this.category = category;
    putValue(NAME, name);
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    FrontendApplication.getInstance().openMail(getCategory(), getGroupSize());
  }

  protected String getCategory() {
    return category;
  }

  /**
   * Extra mail parameters; null here, subclasses return a query string.
   */
  protected String getGroupSize() {
    return null;
  }

  /**
   * Null or empty input yields an empty string rather than an encoded value.
   */
  protected String encodeParam(String str) {
    if (str == null || str.length() == 0)
      return "";
    try {
      // Encodes as ISO-8859-1, so characters outside that charset become '?' before escaping.
      return URLEncoder.encode(str, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }
}
