/*
 * Toolbar action that opens a new LicenseKeyDialog over the BaseFrame given at construction, with
 * a license icon and a localized name and description.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.license.LicenseKeyDialog;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class EnterLicenseKeyAction extends ToolbarAction {
  private static final Icon licenseIcon = DialogUtil.loadIcon("license_16.png");

  private BaseFrame owner;

  public EnterLicenseKeyAction(BaseFrame owner) {
    this.owner = owner;
    setName(FrontendMessages.getMessage("enter.license.key.action"));
    putValue(ToolbarAction.SMALL_ICON, licenseIcon);
    putValue(ToolbarAction.SHORT_DESCRIPTION, FrontendMessages.getMessage("enter.license.key.description"));
  }

  public void actionPerformed(ActionEvent e) {
    // A fresh dialog is built on each invocation. The owner is cast to Window, so the BaseFrame
    // passed in must be a Window or the cast throws ClassCastException.
    new LicenseKeyDialog().showDialog((Window)owner);
  }
}
