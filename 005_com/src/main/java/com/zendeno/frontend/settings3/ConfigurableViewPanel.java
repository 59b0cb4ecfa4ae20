/*
 * Adds a flag to the view settings dialog that subclasses set while applying settings and callers
 * can read afterwards. Showing the dialog clears the flag, so it reflects only the latest showing.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;

public abstract class ConfigurableViewPanel extends ViewSettingsDialog<FrontendContext> {
  private boolean visible;

  protected ConfigurableViewPanel(FrontendContext f) {
    super(f);
  }

  @Override
  public void setVisible(boolean b) {
    // the flag is reset each time the dialog is shown
    if (b) {
      visible = false;
    }
    super.setVisible(b);
  }

  public boolean isVisibleFlag() {
    return visible;
  }

  protected void setVisibleFlag(boolean visible) {
    this.visible = visible;
  }
}
