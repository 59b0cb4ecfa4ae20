/*
 * Embeds a license information pane, with remote checkout hidden, in an installer screen. check
 * validates and saves the pane's input, starts a separate background thread, calls s() on the
 * configuration, and returns only the validation result.
 */
package com.zendeno.installer;

import com.install4j.api.UiUtil;
import com.zendeno.b.n;
import com.zendeno.frontend.b.h.b;

import javax.swing.JComponent;

public class LicenseInfoPaneWrapper {
  private b licenseInfoPane;

  public LicenseInfoPaneWrapper() {
    System.setProperty("ejt.autoEvalShow", "true");
    licenseInfoPane = new b(UiUtil.getParentWindow()) {
      protected boolean isRemoteCheckoutVisible() {
        return false;
      }
    };
  }

  public JComponent getComponent() {
    return licenseInfoPane;
  }

  public boolean check() {
    boolean valid = licenseInfoPane.validateAndSave();
    // Runs on its own thread, so check does not wait for it.
    new Thread(com.welneria.framework.g.a::g).start();
    try {
      // Exceptions from s() are ignored and do not affect the returned result.
      n.b().s();
    } catch (Exception ex) {
    }
    return valid;
  }

  public void update() {
    licenseInfoPane.update();
  }

  public void adjustFocus() {
    licenseInfoPane.adjustFocus();
  }
}
