/*
 * Wraps panel i, built on the installer's parent window, and exposes it as a component; check is
 * true when either a() or b() returns true.
 */
package com.zendeno.installer;

import com.install4j.api.Util;
import com.zendeno.frontend.b.g.i;

import javax.swing.JComponent;

public class IDEIntegrationsPanelWrapper {
  private i panel;

  public IDEIntegrationsPanelWrapper() {
    panel = new i(Util.getParentWindow());
  }

  public JComponent getComponent() {
    return panel;
  }

  public boolean check() {
    return panel.a() || panel.b();
  }
}
