/*
 * Loads the general settings from the configuration catalog for the editor. On apply, it writes
 * them back, saves the configuration and only then tells each open window that settings changed.
 * Windows are reached through each frame's user object, which for a BaseFrame is its WindowBase,
 * so only owners that implement SettingsChangeListener are told.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.ApplicationFrame;
import com.welneria.framework.gui.SettingsEditor;
import com.welneria.framework.gui.actions.SettingsChangeListener;
import com.welneria.framework.settings.GeneralSettings;
import com.zendeno.config.ConfigManager;

import java.awt.Frame;

public class SettingsHandler extends SettingsEditor
{
  @Override
  protected GeneralSettings loadSettings()
  {
    return ConfigManager.getInstance().getCatalog().getSettings();
  }

  @Override
  protected void applySettings(GeneralSettings settings) {
    ConfigManager config = ConfigManager.getInstance();
    config.getCatalog().setSettings(settings);
    config.save();
    notifyWindows();
  }

  // Lets the owner of every open frame react to the changed settings
  private void notifyWindows() {
    Frame[] frames = ApplicationFrame.getFrames();
    int i = 0; for (int j = frames.length; i < j; i++) {
      Frame frame = frames[i];
      if ((frame instanceof ApplicationFrame)) {
        ApplicationFrame baseFrame = (ApplicationFrame)frame;
        Object content = baseFrame.getUserObject();
        if ((content instanceof SettingsChangeListener))
          ((SettingsChangeListener)content).settingsChanged();
      }
    }
  }
}
