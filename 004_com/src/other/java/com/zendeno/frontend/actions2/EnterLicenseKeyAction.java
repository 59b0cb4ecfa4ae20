package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.license.LicenseEntryAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens the license entry dialog owned by the window given at construction.
 */
public class EnterLicenseKeyAction extends ToolbarAction {
  private static final Icon smallIcon = FrontendUtil.loadImage("license_16.png");

  private BaseFrame window;

  public EnterLicenseKeyAction(BaseFrame window) {
    this.window = window;
    putValue(NAME, FrontendMessages.getMessage("enter.license.key.action"));
    putValue(SMALL_ICON, smallIcon);
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("enter.license.key.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {    
    LicenseEntryAction licenseEntryAction = new LicenseEntryAction();
    // The cast requires the BaseFrame passed in to also be a Window, otherwise a
    // ClassCastException is thrown.
    licenseEntryAction.show((Window)window);
  }
}
