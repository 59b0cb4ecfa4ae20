/*
 * Stores a chosen icon size in the global settings, saves the configuration asynchronously and
 * refreshes every open frame whose holder is Refreshable; reading returns the stored size.
 */
package com.zendeno.frontend.menu;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.IconSizeChooser;
import com.welneria.framework.gui.menutoolbar.Refreshable;
import com.welneria.framework.listener.IconSize;
import com.zendeno.config.ConfigManager;

import java.awt.Frame;

public class PreferencesApplier extends IconSizeChooser {
  @Override
  protected void applyIconSize(IconSize size) {
    ConfigManager configManger = ConfigManager.getInstance();
    configManger.getGlobalSettings().setIconSize(size);
    configManger.saveAsync();
    refreshFrames();
  }

  private void refreshFrames() {
    // Walks all AWT frames; only BaseFrames whose getSelf object implements Refreshable are
    // refreshed.
    Frame[] frames = BaseFrame.getFrames();
    for (Frame frame : frames) {
      if (frame instanceof BaseFrame) {
        Object self = ((BaseFrame) frame).getSelf();
        if (self instanceof Refreshable) {
          ((Refreshable) self).refresh();
        }
      }
    }
  }

  @Override
  protected IconSize getIconSize() {
    return ConfigManager.getInstance().getGlobalSettings().getIconSize();
  }
}
