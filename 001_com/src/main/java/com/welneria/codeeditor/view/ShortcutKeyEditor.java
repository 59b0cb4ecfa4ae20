/*
 * Adapts the library's ShortcutEditor to the application's styling. Filtering uses a FilterField
 * with fromStart set to true. The command list renderer replaces its inherited colors with
 * theme-aware ones and drops the focus border. The shortcut field gets a hint label, a styled
 * background and focus reporting, all through TextFieldStyler. Each factory returns a fresh
 * component when the superclass asks for it.
 */
package com.welneria.codeeditor.view;

import com.welneria.framework.gui.FilterField;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.gui.TextFieldStyler;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.grid.QuickFilterField;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.shortcut.CommandListCellRenderer;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.shortcut.ShortcutField;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ShortcutKeyEditor extends ShortcutEditor {

  public ShortcutKeyEditor(ShortcutSchemaManager schemaManager) {
    super(schemaManager, true);
  }


  protected QuickFilterField createFilterField() {
    FilterField field = new FilterField();
    field.setFromStart(true);
    return field;
  }

  protected ListCellRenderer createListCellRenderer() {
    return new CommandListCellRenderer(this) {
      {
        // This instance initializer runs after the superclass constructor, so it overwrites the
        // inherited colors. Modified entries keep the inherited color on light themes and use
        // TextColors.MODIFIED_DARK on dark ones. The remaining colors are LazyUiManagerColor
        // instances built from UIManager keys.
        COLOR_MODIFIED = new LightOrDarkColor(COLOR_MODIFIED, TextColors.MODIFIED_DARK);
        COLOR_MODIFIED_SELECTED = new LazyUiManagerColor("List.selectionForeground");
        COLOR_DEFAULT = new LazyUiManagerColor("List.foreground");
        COLOR_DEFAULT_SELECTED = new LazyUiManagerColor("List.selectionForeground");
        COLOR_DISABLE = new LazyUiManagerColor("Label.disabledForeground");
      }

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Replaces whatever border the superclass set, so even a focused cell shows
        // List.cellNoFocusBorder.
        setBorder(UIDefaultsLookup.getBorder("List.cellNoFocusBorder"));
        return this;
      }
    };
  }

  protected ShortcutField createShortcutField() {
    return new ShortcutField() {
      {
        // Hands the inherited _hintLabel to TextFieldStyler.
        TextFieldStyler.installHintLabel(this, _hintLabel);
      }

      protected void paintComponent(Graphics g) {
        // The styled background is painted first so the field's own painting lands on top of it.
        TextFieldStyler.paintBackground(g, this);
        super.paintComponent(g);
      }


      @Override
      public boolean hasFocus() {
        // Focus is reported by TextFieldStyler rather than by Swing's default check.
        return TextFieldStyler.hasFocus(this);
      }
    };

  }
}
