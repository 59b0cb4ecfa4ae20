package com.welneria.codeeditor.view;

import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.framework.gui.IconSettingsHandler;
import com.welneria.framework.util.IconSettings;

import java.awt.event.ActionListener;

/**
 * Icon settings go straight through to the editor settings source, with no copy kept here.
 */
public class EditorSettingsHandler extends IconSettingsHandler implements ActionListener {
  private EditorSettingsSource editor;


  public EditorSettingsHandler(EditorSettingsSource editor) {
    this.editor = editor;
  }

  @Override
  protected void applySettings(IconSettings settings) {
    editor.setSettings(settings);
  }


  @Override
  protected IconSettings getCurrentSettings() {
    return editor.getSettings();
  }


  @Override
  protected String getSettingsKey() {
    // Key under which these editor settings are stored.
    return "editor";
  }
}
