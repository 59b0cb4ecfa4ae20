/*
 * Mail action for the "sales" category whose parameter string carries the licensee name from the
 * current license info.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.backend.App;
import com.zendeno.backend.LicenseInfo;

public class SalesMailAction extends MailAction {
  public SalesMailAction(String name) {
    super(name, "sales");
  }

  @Override
  protected String getGroupSize() {
    LicenseInfo li = App.getInstance().getLicenseInfo();
    // The name is passed through encodeParam before being appended after "type=sales&name=".
    return "type=sales&name=" + encodeParam(li.getName());
  }
}
