/*
 * List renderer for the default filter template chooser, where a null entry stands for the
 * built-in default excludes.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.frontend.profilingsettings.TemplateCellRenderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class DefaultExcludesCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean hasFocus) {
      Icon icon;
      if (value == null) {
        // A null value is replaced by a fixed label and the system template icon; any other value
        // keeps its own text and gets the filters icon.
        value = "[Default excludes]";
        icon = TemplateCellRenderer.SYSTEM_ICON;
      } else {
        icon = SessionSettingsDialog.FILTERS_ICON;
      }

      // The icon is set after the superclass call, which would otherwise replace it.
      super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
      setIcon(icon);
      return this;
    }
}
