/*
 * MailAction for the sales category whose query string carries the licensed name, for example
 * type=sales&name= when that name is null or empty.
 */
package com.zendeno.frontend.actions;

import com.zendeno.config.ConfigManager;

public class SalesMailAction extends MailAction {
  public SalesMailAction(String name) {
    super(name, "sales");
  }

  @Override
  protected String getQueryString() {
    return "type=sales&name=" + urlEncode(ConfigManager.getInstance().getLicenseSettings().getName());
  }
}
