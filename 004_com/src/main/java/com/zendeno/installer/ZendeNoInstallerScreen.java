/*
 * Base class for the installer's screens: each screen is created lazily, update does nothing
 * unless overridden, and createDisplayTextArea returns a text area holding the given text.
 */
package com.zendeno.installer;

import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.runtime.util.DisplayTextArea;

public abstract class ZendeNoInstallerScreen extends AbstractInstallerScreen {
  public void update() {
  }

  public boolean isCreateLazily() {
    return true;
  }

  protected DisplayTextArea createDisplayTextArea(String text) {
    DisplayTextArea result = new DisplayTextArea();
    result.setText(text);
    return result;
  }
}
