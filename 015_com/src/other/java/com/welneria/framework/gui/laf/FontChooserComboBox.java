/*
 * Provides a font picker combo box. Its popup lists only the installed font families that can draw
 * an uppercase Latin test string, and it shows each name in its own face where the row stays
 * small. The converter formats a selected font as "family, size" text and refuses to parse text
 * back. createFontNameComboBoxModel fills fontByFamily, which FontListCellRenderer reads, so rows
 * only get their own face once the model has been built.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.ComboBoxUtils;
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
	 * Read from the system property ejt.debugFontChooser; when true, each row's paint time is
	 * printed to stderr.
	 */
	private static final Boolean debugFontChooser = Boolean.getBoolean("ejt.debugFontChooser");
	private static final int sampleFontSize = 14;
	/**
	 * Filled for every installed family at sample size 14, including families left out of the
	 * list.
	 */
	private HashMap<String, Font> fontByFamily = new HashMap<>();

	public FontChooserComboBox() {
		setConverter(new ObjectConverter() {
			@Override
			public String toString(Object object, ConverterContext context) {
				if (object instanceof Font) {
					Font font = (Font) object;
					// Example: a 12-point Dialog font becomes "Dialog, 12"; any value that is not
					// a font gives null.
					return font.getFamily() + ", " + font.getSize();
				} else {
					return null;
				}
			}

			@Override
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

				// Replaces the font name list's renderer with FontListCellRenderer after the base
				// listeners are installed.
				ComboBoxUtils.installRenderer(_fontNameComboBox, new FontListCellRenderer());
			}

			@Override
			protected JComponent createPreviewPanel() {
				JComponent panel = super.createPreviewPanel();
				panel.setPreferredSize(new Dimension(300, 70));
				return panel;
			}

			@Override
			protected DefaultComboBoxModel createFontNameComboBoxModel() {
				String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getAvailableFontFamilyNames();
				Vector fonts = new Vector();
				for (String fontName : fontNames) {
					Font font = new Font(fontName, Font.PLAIN, sampleFontSize);
					// Families starting with either prefix are excluded, as are fonts that cannot
					// draw every test letter; canDisplayUpTo returns -1 only when all of them can
					// be drawn.
					if (!fontName.startsWith("Noto Sans") &&
							!fontName.startsWith("Source Han Sans") &&
							font.canDisplayUpTo("ABCDEFHIJKLMNOPQRSTUVWXYZ") == -1) {
						fonts.add(fontName);
					}
					fontByFamily.put(fontName, font);
				}
				return new DefaultComboBoxModel(fonts);
			}

			@Override
			protected JComponent createFontChooserPanel() {
				super.createFontChooserPanel();

				// The size spinner starts at 12 and steps by 1 between 8 and 32.
				_sizeSpinner.setModel(new SpinnerNumberModel(12, 8, 32, 1));

				// The panel returned by super is discarded; only its fields are reused here, laid
				// out in a two-column grid.
				JComponent panel = new JPanel(new MigLayout("insets 3, wrap",
						"[][grow]"));
				panel.add(new JLabel("Font:"));
				panel.add(_fontNameComboBox, "growx");
				panel.add(new JLabel("Size:"));
				panel.add(_sizeSpinner);
				return panel;
			}
		};
	}

	private class FontListCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String family = (String) value;
			Component comp = super.getListCellRendererComponent(list, family, index, isSelected,
					cellHasFocus);
			Font font = fontByFamily.get(family);
			// Only families that can draw their own name are previewed in their own face.
			if (font != null && font.canDisplayUpTo(font.getFamily()) == -1) {
				// Shows the name in its own font, unless that makes the row too high
				Font previous = comp.getFont();
				comp.setFont(font);
				Dimension ps = comp.getPreferredSize();
				// Example: a face that gives a 26-pixel row is reverted to the previous font, with
				// the row fixed at 20 pixels high; a zero height is handled the same way.
				if (ps.height > 20 || ps.height <= 0) {
					comp.setPreferredSize(new Dimension(ps.width - 20, 20));
					comp.setFont(previous);
				}
			}
			return comp;
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Timing happens only in debug mode, and durations of 0 ms are not printed.
			long s = 0;
			if (debugFontChooser) {
				s = System.currentTimeMillis();
			}
			super.paintComponent(g);
			if (debugFontChooser) {
				long elapsed = System.currentTimeMillis() - s;
				if (elapsed > 0) {
					System.err.println("Painting \"" + getText() + "\": " + elapsed + " ms");
				}
			}
		}
	}
}
