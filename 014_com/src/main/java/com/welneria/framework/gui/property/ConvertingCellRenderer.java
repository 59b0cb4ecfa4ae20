/*
 * Renders a cell value on one line. Multi-line text is cut to its first non-blank line with a
 * marker. When an ObjectConverter is set, the converter's string form of the value is used. Under
 * the Alloy look and feel, foreground and background are taken from the table's selection or
 * normal colors on every call.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.grid.MultilineTableCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

public class ConvertingCellRenderer extends MultilineTableCellRenderer {

	private ObjectConverter converter;

	public ConvertingCellRenderer() {
		// Wrapping is off, which suits text that setText has already reduced to one line.
		setLineWrap(false);
	}

	@Override public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (SwingLafUtils.isAlloyLaf()) {
			if (isSelected) {
				// Wrapping the table color in a new Color yields a plain Color rather than any
				// subclass the table returns.
				setForeground(new Color(table.getSelectionForeground().getRGB()));
				setBackground(new Color(table.getSelectionBackground().getRGB()));
			} else {
				setForeground(new Color(table.getForeground().getRGB()));
				setBackground(new Color(table.getBackground().getRGB()));
			}
		}
		return this;
	}

	@Override public void setText(String text) {
		if (text != null) {
			// For example, "a\nb" is displayed as "a [...]".
			text = TextUtil.summarize(text);
		}
		super.setText(text);
	}

	public void setConverter(ObjectConverter converter) {
		this.converter = converter;
	}

	@Override protected void setValue(Object value) {
		//If we're using a ObjectConverter, just use the String representation
		//of the value.
		if (converter != null) {
			ConverterContext converterContext = getConverterContext();
			// If the renderer has no converter context of its own, the library's default context
			// is used.
			setText(converter.toString(value, converterContext != null ? converterContext : ConverterContext.DEFAULT_CONTEXT));
		} else {
			super.setValue(value);
		}
	}

}
