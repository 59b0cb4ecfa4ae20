/*
 * Adapts ToolbarSizeMenu to an EditorSettingsSource. Picking a size stores a new IconSettings in
 * that source, and the current size is read back by casting the source's settings to IconSettings,
 * so any other settings type there causes a ClassCastException. The menu uses the group tag
 * "editor".
 */
package com.welneria.codeeditor.view;

import com.welneria.codeeditor.config.EditorSettingsSource;
import com.welneria.framework.gui.ToolbarSizeMenu;
import com.welneria.framework.listener.IconSize;
import com.welneria.framework.util.IconSettings;

import java.awt.event.ActionListener;

public class EditorSettingsHandler extends ToolbarSizeMenu implements ActionListener {
  private EditorSettingsSource editor;


  public EditorSettingsHandler(EditorSettingsSource editor) {
    this.editor = editor;
  }

  @Override
  protected void setSize(IconSize settings) {
    editor.setSettings(new IconSettings(settings));
  }


  @Override
  protected IconSize getSizeMode() {
    return ((IconSettings)editor.getSettings()).getIconSize();
  }


  @Override
  protected String getGroupTag() {
    return "editor";
  }
}
