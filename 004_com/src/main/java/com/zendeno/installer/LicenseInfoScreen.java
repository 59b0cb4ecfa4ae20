/*
 * Installer screen that hosts the license entry pane. The pane is built in createComponent,
 * refreshed by willActivate before the screen shows, and focused once activated.
 */
package com.zendeno.installer;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LicenseInfoScreen extends ZendeNoInstallerScreen {
  private LicenseInfoPaneWrapper paneWrapper;

  public String getTitle() {
    return "License Information";
  }

  public String getSubTitle() {
    return "Please enter your license information.";
  }

  public JComponent createComponent() {
    paneWrapper = new LicenseInfoPaneWrapper();
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
    panel.add(paneWrapper.getComponent(), "growx");
    return panel;
  }

  public boolean isFillVertical() {
    return false;
  }

  public boolean isFillHorizontal() {
    return true;
  }

  public void willActivate() {
    paneWrapper.update();
  }

  public void activated() {
    paneWrapper.adjustFocus();
  }

  /**
   * The screen cannot be left while the pane's check returns false.
   */
  public boolean next() {
    return paneWrapper.check();
  }
}
