/*
 * Shows a Long table cell as a formatted, right-aligned size. If `relative` is set, it first
 * subtracts the session's heap baseline. Each call lets the base text renderer set itself up for
 * the cell, then replaces the text with the formatted value.
 */
package com.zendeno.frontend.ui.views;

import com.toolkit.gui.util.TableRenderers;
import com.zendeno.frontend.framework.view.SizeFormatter;
import com.zendeno.frontend.ProfilingSession;

import java.awt.Component;

import javax.swing.JTable;

public class SizeCellRenderer extends TableRenderers.TextRenderer
{
	private ProfilingSession source;
	private boolean relative;
	private boolean fractional;
	private SizeFormatter.Unit unit;

	public SizeCellRenderer(ProfilingSession source, boolean relative, boolean fractional, SizeFormatter.Unit unit)
	{
		super(RIGHT, false, true);
		this.source = source;
		this.relative = relative;
		this.fractional = fractional;
		this.unit = unit;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value != null)
		{
			long l = (Long) value;
			// For example, 5000 with a baseline of 3000 shows as 2000, and a value below the
			// baseline gives a negative result. A null cell skips this block and keeps the text
			// the base renderer set.
			if (relative)
				l -= source.getHeapData().getBaseline();
			setText(SizeFormatter.format(l, fractional, unit));
		}
		return this;
	}
}
