/*
 * Provides a font combo box that shows its value as "family, size" text and opens a customised
 * chooser popup. The popup's family list keeps only installed families that are not Noto Sans or
 * Source Han Sans and that can display the uppercase test string. While building that list it
 * caches a 14-point plain Font for every installed family in fontsByName. FontNameCellRenderer
 * then draws each listed name in its own face from that cache, so the cache must be filled before
 * names are rendered.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.Messages2;
import com.jidesoft.combobox.FontChooserPanel;
import com.jidesoft.combobox.FontExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

class FontFamilyComboBox extends FontExComboBox {

  /**
   * Boolean.getBoolean is true only when the system property is set to "true", ignoring case; when
   * it is, slow paints of list cells are logged to stderr.
   */
  private static final Boolean DEBUG_FONT_CHOOSER = Boolean.getBoolean("ejt.debugFontChooser");

  private static final int PREVIEW_FONT_SIZE = 14;

  /**
   * Maps each installed family name to its preview Font, including families left out of the list;
   * filled while the name model is built.
   */
  private HashMap<String, Font> fontsByName = new HashMap<>();

  public FontFamilyComboBox() {

    // The converter works for display only: a 12-point Serif font shows as "Serif, 12", and a
    // non-Font value gives null. Text cannot be parsed back into a font.
    setConverter(new ObjectConverter()
    {

      @Override
      public String toString(final Object object, final ConverterContext context) {
        if (object instanceof Font) {
          Font font = (Font)object;
          return font.getFamily() + ", " + font.getSize();
        }
        else {
          return null;
        }
      }

      @Override
      public boolean supportToString(final Object object, final ConverterContext context) {
        return true;
      }

      @Override
      public Object fromString(final String value, final ConverterContext context) {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean supportFromString(final String value, final ConverterContext context) {
        return false;
      }
    });
  }

  protected PopupPanel createFontChooserPanel() {

    return new FontChooserPanel() {

      @Override
      protected void installListeners() {
        super.installListeners();

        // Swaps in the previewing renderer after the superclass has installed its listeners on the
        // name combo box.
        GenericComboBox.applyRawRenderer(_fontNameComboBox, new FontNameCellRenderer());
      }

      @Override
      protected JComponent createPreviewPanel() {
        JComponent previewLabel = super.createPreviewPanel();
        // Gives the sample text a fixed preferred area of 300 by 70 pixels.
        previewLabel.setPreferredSize(new Dimension(300, 70));
        return previewLabel;
      }

      protected DefaultComboBoxModel createFontNameComboBoxModel() {

        String[] familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

        Vector<String> goodFontFamilyNames = new Vector<>();

        for (String familyName : familyNames) {
          // The Font is built before filtering so that every family, listed or not, ends up in the
          // cache.
          Font font = new Font(familyName, Font.PLAIN, PREVIEW_FONT_SIZE);

          if (!familyName.startsWith("Noto Sans") && !familyName.startsWith("Source Han Sans")) {
            // canDisplayUpTo returns -1 only when every character of the test string has a glyph,
            // so fonts lacking any of these letters stay out of the list.
            if (font.canDisplayUpTo("ABCDEFHIJKLMNOPQRSTUVWXYZ") == -1) {
              goodFontFamilyNames.add(familyName);
            }
          }

          fontsByName.put(familyName, font);
        }

        return new DefaultComboBoxModel<>(goodFontFamilyNames);
      }

      @Override
      protected JComponent createFontChooserPanel() {
        super.createFontChooserPanel();

        // The size spinner starts at 12, allows 8 to 32 and steps by 1.
        _sizeSpinner.setModel(new SpinnerNumberModel(12, 8, 32, 1));

        // The panel returned by the superclass is discarded; its name box and size spinner are
        // placed in a two-column label/field grid that wraps after each pair.
        JComponent c = new JPanel(new MigLayout("insets 3, wrap", "[][grow]"));
        c.add(new JLabel(Messages2.getString("font.label")));
        c.add(_fontNameComboBox, "growx");
        c.add(new JLabel(Messages2.getString("size.label")));
        c.add(_sizeSpinner);
        return c;
      }
    };
  }

  private class FontNameCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {

      // List values are family-name strings from the model built above.
      String familyName = (String)value;
      Component comp = super.getListCellRendererComponent(list, familyName, index, isSelected, cellHasFocus);

      final int HEADER_SIZE = 20;

      Font f = fontsByName.get(familyName);
      // A cached font is used only if it can draw its own family name; otherwise the row keeps the
      // list's default font.
      if (f != null && f.canDisplayUpTo(f.getFamily()) == -1) {
        Font defaultFont = comp.getFont();
        comp.setFont(f);
        Dimension pref = comp.getPreferredSize();

        // If the face makes the row taller than 20 pixels, or gives a height of zero or less, the
        // row is forced to 20 pixels high and 20 pixels narrower, and the default font is
        // restored; for example, a preferred size of 180 by 26 becomes 160 by 20 in the default
        // font.
        if (pref.height > HEADER_SIZE || pref.height <= 0) {
          comp.setPreferredSize(new Dimension(pref.width - HEADER_SIZE, HEADER_SIZE));
          comp.setFont(defaultFont);
        }
      }

      return comp;
    }

    @Override
    protected void paintComponent(final Graphics g) {
      long stopwatch = 0;
      if (DEBUG_FONT_CHOOSER) {
        stopwatch = System.currentTimeMillis();
      }

      super.paintComponent(g);

      if (DEBUG_FONT_CHOOSER) {
        long elapsed = System.currentTimeMillis() - stopwatch;
        // Only paints that take at least one millisecond are printed, which keeps the log to the
        // slow faces.
        if (elapsed > 0) {
          System.err.println("Painting \"" + getText() + "\": " + elapsed + " ms");
        }
      }
    }
  }

}
