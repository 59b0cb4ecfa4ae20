/*
 * Provides a font combo box whose popup lists installed font families, each previewed in its own
 * face where that fits. It also lets the user pick a point size. While building the name list, the
 * popup fills `fontsByName` with one 14 pt plain font per family. `FontNameRenderer` later reads
 * that map to draw each entry, so the model must exist before any row is rendered. The selected
 * font is shown in the closed box as its family and size. That text cannot be parsed back into a
 * font.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.ListComboBox;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.search.StyledCellRenderer;
import com.jidesoft.combobox.FontChooserPanel;
import com.jidesoft.combobox.FontExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * A combo box for choosing a font. The font list shows previews and only offers
 * fonts that are suitable for the UI.
 */
class FontChooser extends FontExComboBox {

    /**
     * `Boolean.getBoolean` yields true only when the system property is set to "true", ignoring
     * case. When true, the renderer times each paint.
     */
    private static final Boolean DEBUG = Boolean.getBoolean("ejt.debugFontChooser");

    /**
     * Point sizes of fonts in the font list
     */
    private static final int SAMPLE_FONT_SIZE = 14;

    /**
     * Filled by `createFontNameComboBoxModel` for every available family, including the ones left
     * out of the list, and read by `FontNameRenderer`.
     */
    private HashMap<String, Font> fontsByName = new HashMap<>();

    public FontChooser() {
        super();

        // Show the font as family and size
        setConverter(new ObjectConverter() {
            @Override
            public String toString(Object value, ConverterContext context) {
                if (value instanceof Font font) {
                    return font.getFamily() + ", " + font.getSize();
                } else {
                    return null;
                }
            }

            @Override
            public boolean supportToString(Object value, ConverterContext context) {
                return true;
            }

            @Override
            public Object fromString(String line, ConverterContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean supportFromString(String line, ConverterContext context) {
                return false;
            }
        });
    }

    protected PopupPanel createFontChooserPanel() {
        return new FontChooserPanel() {

            @Override
            protected void installListeners() {
                super.installListeners();

                // Runs after the superclass has installed its listeners, then swaps in the preview
                // renderer for the name combo box.
                ListComboBox.applyRawRenderer(_fontNameComboBox, new FontNameRenderer());
            }

            @Override
            protected JComponent createPreviewPanel() {
                JComponent preview = super.createPreviewPanel();
                // Fixes the preview area at 300 by 70 pixels, whatever size the superclass chose.
                preview.setPreferredSize(new Dimension(300, 70));
                return preview;
            }

            // Asks the local graphics environment for every family name. A family is listed only
            // if its name starts with neither excluded prefix and its 14 pt plain font can show
            // the whole uppercase test string. `canDisplayUpTo` returns -1 exactly when every
            // character is displayable.
            protected DefaultComboBoxModel createFontNameComboBoxModel() {
                // Customize the model to use our own list with previews
                String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                Vector<String> items = new Vector<>();
                for (final String fontFamily : fontFamilies) {
                    Font font = new Font(fontFamily, Font.PLAIN, SAMPLE_FONT_SIZE);
                    if (!fontFamily.startsWith("Noto Sans") && !fontFamily.startsWith("Source Han Sans")) {
                        if (font.canDisplayUpTo("ABCDEFHIJKLMNOPQRSTUVWXYZ") == -1) { //Only show viable UI fonts
                            items.add(fontFamily);
                        }
                    }
                    // Every family is cached, listed or not, so a font selected elsewhere can
                    // still be found by name.
                    fontsByName.put(fontFamily, font);
                }

                // Model for the font name combo box
                return new DefaultComboBoxModel<>(items);
            }
            @Override
            protected JComponent createFontChooserPanel() {
                super.createFontChooserPanel();
                // Replaces the size spinner model: starts at 12, allows 8 through 32, and steps by
                // 1.
                _sizeSpinner.setModel(new SpinnerNumberModel(12, 8, 32, 1));

                // Layout
                JComponent panel = new JPanel(new MigLayout("insets 3, wrap", "[][grow]"));

                panel.add(new JLabel(Messages.getString("font.label")));
                panel.add(_fontNameComboBox, "growx");

                panel.add(new JLabel(Messages.getString("size.label")));
                panel.add(_sizeSpinner);

                return panel;
            }
        };
    }

    /**
     * Draws each family name in its own face when the face can render that name and the result
     * stays short enough. Otherwise the row keeps the previous font.
     */
    private class FontNameRenderer extends StyledCellRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        }

        @Override
        protected void renderFontName(JList list, Object value, boolean isSelected, boolean cellHasFocus, int index) {
            super.renderFontName(list, value, isSelected, cellHasFocus, index);
            String fontName = (String) value;
            Font font = fontsByName.get(fontName);
            if (font != null && font.canDisplayUpTo(font.getFamily()) == -1) { //Only show viable UI fonts
                Font current = getFont();
                setFont(font);

                // Limit the height of the preview, falling back to the previous font
                Dimension preferredSize = getPreferredSize();
                if (preferredSize.height > 20 || preferredSize.height <= 0) {
                    setPreferredSize(new Dimension(preferredSize.width - 20, 20));
                    setFont(current);
                }
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Timing is taken only when DEBUG is on. Paints that take 0 ms are not printed.
            long now = 0;
            if (DEBUG)
                now = System.currentTimeMillis();
            super.paintComponent(g);
            if (DEBUG) {
                long elapsed = System.currentTimeMillis() - now;
                if (elapsed > 0)
                    System.err.println("Painting \"" + getText() + "\": " + elapsed + " ms");
            }
        }
    }
}
