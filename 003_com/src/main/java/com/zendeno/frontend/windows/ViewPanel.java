/*
 * Base for panels shown inside a FrontendWindow, supplying license checks with the configuration's
 * license settings and the window's frame as owner frame. The window is stored before initialize()
 * runs, so that call can already use getWindow().
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.about.LicenseAwareComponent;
import com.welneria.framework.about.LicenseSettings;
import com.welneria.framework.gui.ApplicationFrame;
import com.zendeno.config.ConfigManager;

public abstract class ViewPanel<F extends FrontendWindow> extends LicenseAwareComponent
{
  private F frame;

  protected ViewPanel(F frame)
  {
    this.frame = frame;
    initialize();
  }

  protected F getWindow() {
    return this.frame;
  }

  @Override
  protected LicenseSettings provideLicenseSettings()
  {
    return ConfigManager.getInstance().getLicenseSettings();
  }

  @Override
  protected ApplicationFrame getOwnerFrame()
  {
    return this.frame.getFrame();
  }
}
