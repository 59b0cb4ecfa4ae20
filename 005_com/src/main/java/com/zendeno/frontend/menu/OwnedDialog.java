/*
 * Gives a license status label its license data from the configuration manager and its owner frame
 * from the holder it was built for.
 */
package com.zendeno.frontend.menu;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.license.LicenseInfo;
import com.welneria.framework.license.LicenseStatusLabel;
import com.zendeno.config.ConfigManager;

public abstract class OwnedDialog<F extends ActiveViewHolder> extends LicenseStatusLabel {
  private F owner;

  protected OwnedDialog(F owner) {
    this.owner = owner;
    // The owner is stored before init(), so any override reached from init() can read it.
    init();
  }

  protected F getOwner7() {
    return owner;
  }

  @Override
  protected LicenseInfo getLicenseInfo() {
    return ConfigManager.getInstance().getLicenseSettings();
  }

  @Override
  protected BaseFrame getOwnerFrame() {
    return owner.getFrame();
  }
}
