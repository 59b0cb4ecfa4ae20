/*
 * A JIDE font combo box whose popup lists installed font families, draws each family name in its
 * own face where that fits, and shows the chosen font as text like "Serif, 12". When the popup
 * builds its name model it stores a 14 pt plain font for every installed family in fontsByName. It
 * lists only some of those families, and FontNameRenderer later looks each row up in that map. The
 * popup's own layout is replaced by two labelled rows, font name and a size spinner limited to
 * 8–32.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.Messages;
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

class FontChooserComboBox extends FontExComboBox {
    /**
     * Boolean.getBoolean reads the system property of that name; when it is true, each renderer
     * paint that takes at least 1 ms is logged to standard error.
     */
    private static final Boolean DEBUG_FONTS = Boolean.getBoolean("ejt.debugFontChooser");
    private static final int PREVIEW_FONT_SIZE = 14;
    /**
     * Keyed by family name and filled while the name model is built; a rebuild overwrites entries
     * under the same keys.
     */
    private HashMap<String, Font> fontsByName = new HashMap<>();

    public FontChooserComboBox() {
        // The converter only works one way: a Font becomes "family, size" and anything else
        // becomes null, while supportFromString returning false and fromString throwing mean typed
        // text is never parsed back into a font.
        setConverter(new ObjectConverter() {
            public String toString(Object object, ConverterContext context) {
                if (object instanceof Font) {
                    Font font = (Font) object;
                    return font.getFamily() + ", " + font.getSize();
                } else {
                    return null;
                }
            }

            public boolean supportToString(Object object, ConverterContext context) {
                return true;
            }

            @Override
            public Object fromString(String string, ConverterContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean supportFromString(String string, ConverterContext context) {
                return false;
            }
        });
    }

    @Override
    protected PopupPanel createFontChooserPanel() {
        return new FontChooserPanel() {
            @Override
            protected void installListeners() {
                super.installListeners();

                // Every row of the family list is drawn by FontNameRenderer, which relies on
                // fontsByName having been filled by createFontNameComboBoxModel.
                TypedComboBox.installRendererRaw(_fontNameComboBox, new FontNameRenderer());
            }

            @Override
            protected JComponent createPreviewPanel() {
                JComponent previewPanel = super.createPreviewPanel();

                previewPanel.setPreferredSize(new Dimension(300, 70));

                return previewPanel;
            }

            @Override
            protected DefaultComboBoxModel createFontNameComboBoxModel() {
                // canDisplayUpTo returns -1 when every character of the test string can be drawn,
                // so a family is listed only if it passes that test and its name does not start
                // with either excluded prefix.
                String[] fontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                Vector<String> displayNames = new Vector<>();
                for (String fontFamilyName : fontFamilyNames) {
                    Font normalFont = new Font(fontFamilyName, Font.PLAIN, PREVIEW_FONT_SIZE);

                    if (!fontFamilyName.startsWith("Noto Sans") && !fontFamilyName.startsWith("Source Han Sans")) {
                        // Only fonts that can display the Latin capitals are listed
                        boolean fullyBackedFont = normalFont.canDisplayUpTo("ABCDEFHIJKLMNOPQRSTUVWXYZ") == -1;
                        if (fullyBackedFont) {
                            displayNames.add(fontFamilyName);
                        }
                    }

                    // This runs for excluded families too, so the map can hold families that never
                    // appear in the list.
                    fontsByName.put(fontFamilyName, normalFont);
                }
                return new DefaultComboBoxModel<>(displayNames);
            }

            @Override
            protected JComponent createFontChooserPanel() {
                // The superclass panel is built first and its return value is dropped; the name
                // combo box and size spinner are then placed in a new two-column MigLayout panel.
                super.createFontChooserPanel();

                // The spinner starts at 12 and allows 8 to 32 in steps of 1.
                _sizeSpinner.setModel(new SpinnerNumberModel(12, 8, 32, 1));

                JComponent mainPanel = new JPanel(new MigLayout("insets 3, wrap",
                        "[][grow]"));
                mainPanel.add(new JLabel(Messages.getString("font.label")));
                mainPanel.add(_fontNameComboBox, "growx");
                mainPanel.add(new JLabel(Messages.getString("size.label")));
                mainPanel.add(_sizeSpinner);

                return mainPanel;
            }
        };
    }

    private class FontNameRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The model holds family-name Strings, so the cast matches what
            // createFontNameComboBoxModel supplies.
            String fontFamilyName = (String) value;

            Component renderer = super.getListCellRendererComponent(list, fontFamilyName, index, isSelected, cellHasFocus);

            // The family's own face is tried only if that font can draw its own family name. For
            // example, if the face makes the row 24 px high, the preferred size becomes width
            // minus 20 by 20 and the list font is restored.
            Font fontGlyphTester = fontsByName.get(fontFamilyName);
            if (fontGlyphTester != null && fontGlyphTester.canDisplayUpTo(fontGlyphTester.getFamily()) == -1) {
                Font originalFont = renderer.getFont();
                renderer.setFont(fontGlyphTester);
                Dimension preferredSize = renderer.getPreferredSize();
                // Rows that would not be 1 to 20 px high keep the list font
                if (preferredSize.height > 20 || preferredSize.height <= 0) {
                    renderer.setPreferredSize(new Dimension(preferredSize.width - 20, 20));
                    renderer.setFont(originalFont);
                }
            }

            return renderer;
        }

        @Override
        protected void paintComponent(Graphics g) {
            long startMs = 0;
            if (DEBUG_FONTS) {
                startMs = System.currentTimeMillis();
            }

            super.paintComponent(g);

            if (DEBUG_FONTS) {
                long elapsedMs = System.currentTimeMillis() - startMs;
                // With a millisecond clock, only paints of 1 ms or more are printed.
                if (elapsedMs > 0) {
                    System.err.println("Painting \"" + getText() + "\": " + elapsedMs + " ms");
                }
            }
        }
    }
}
