/*
 * Fills in the framework's about dialog with this product's title, links, icon and version text,
 * and adds a license panel that reads license settings from the configuration and handles licenses
 * through a DefaultLicenseHandler.
 */
package com.zendeno.frontend.windows;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.about.AboutLicensePanel;
import com.welneria.framework.about.AbstractAboutDialog;
import com.welneria.framework.about.LicenseHandler;
import com.welneria.framework.about.LicenseSettings;
import com.zendeno.config.ConfigManager;
import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.license.ui.DefaultLicenseHandler;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;

public class AboutDialog extends AbstractAboutDialog
{
  /**
   * Loaded once, at 64 pixels, and shared by every dialog instance.
   */
  private static final Icon icon = Icons.loadIconOfSize("zendeno.svg", 64);

  public AboutDialog(Window owner)
  {
    super(owner);
  }

  @Override
  protected String getDialogTitle()
  {
    return FrontendMessages.getMessage("about.zendeno.title");
  }

  @Override
  protected java.net.URL getProductUrl()
  {
    return FrontendApplication.productUrl;
  }

  @Override
  protected java.net.URL getWebsiteUrl()
  {
    return FrontendApplication.websiteUrl;
  }

  @Override
  protected Icon getProductIcon()
  {
    return icon;
  }

  @Override
  protected String getVersionText()
  {
    // Joins the product name, the configured version and the localized build-number text, which
    // gets the build number as argument 0; for example, version 5.2 and build 118 give "ZendeNo
    // 5.2" followed by that message.
    return "ZendeNo " + ConfigManager.VERSION + FrontendMessages.getMessage("build.number.0", new Object[] { FrontendApplication.buildNumber });
  }

  @Override
  protected AboutLicensePanel createLicensePanel()
  {
    // The dialog's content pane is passed in as the panel's root component.
    return new AboutDialogPanel((JComponent)getContentPane());
  }

  /**
   * Gives the license panel the same version, license settings and website link that the dialog
   * uses.
   */
  private static class AboutDialogPanel
    extends AboutLicensePanel
  {
    public AboutDialogPanel(JComponent root)
    {
      super(root, true);
    }

    @Override
    protected LicenseHandler createLicenseHandler() {
      return new DefaultLicenseHandler();
    }

    @Override
    protected String getVersion() {
      return ConfigManager.VERSION;
    }

    @Override
    protected LicenseSettings supplyLicenseSettings() {
      return ConfigManager.getInstance().getLicenseSettings();
    }

    @Override
    protected java.net.URL getLinkUrl() {
      return FrontendApplication.websiteUrl;
    }

    @Override
    protected String getProductName() {
      return "ZendeNo";
    }
  }
}
