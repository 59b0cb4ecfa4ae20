/*
 * Wraps license pane b, built on the installer's parent window after the ejt.autoEvalShow system
 * property is set to true.
 */
package com.zendeno.installer;

import com.welneria.framework.e.a;
import com.install4j.api.Util;
import com.zendeno.b.m;
import com.zendeno.frontend.b.h.b;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
  private b pane;

  public LicenseInfoPaneWrapper() {
    System.setProperty("ejt.autoEvalShow", "true");
    pane = new b(Util.getParentWindow());
  }

  public JComponent getComponent() {
    return pane;
  }

  public boolean check() {
    // The result of f() is captured first. a.f() and m.a().q() then run whatever that result was,
    // and exceptions from q() are ignored.
    boolean okPressed = pane.f();
    a.f();
    try {
      m.a().q();
    } catch (Exception e) {
    }
    return okPressed;
  }

  public void update() {
    pane.e();
  }

  public void adjustFocus() {
    pane.a();
  }
}
