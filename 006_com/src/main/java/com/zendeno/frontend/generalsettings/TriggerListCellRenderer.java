/*
 * Renders entries of a trigger list, showing the text "[No triggers]" with its own icon for a null
 * entry and the settings page's triggers icon for any other entry.
 */
package com.zendeno.frontend.generalsettings;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.SessionSettingsPage;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TriggerListCellRenderer extends DefaultListCellRenderer {
  private static final Icon noTriggersIcon = FrontendUtil.loadImage("no_triggers_16.png");

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Icon icon;
    if (value == null) {
      value = "[No triggers]";
      icon = noTriggersIcon;
    }
    else {
      icon = SessionSettingsPage.triggersIcon;
    }

    // The superclass call sets the text, colors and its own icon, so setIcon has to come
    // afterwards for the chosen icon to take effect.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    setIcon(icon);
    return this;
  }
}
