/*
 * Base class for table columns whose cells show byte sizes. It declares a custom column type and
 * renders cells through an inner renderer. When formatSize is on, the renderer turns each Long
 * value into automatically scaled size text before the shared label renderer styles it; when it is
 * off, values pass through unchanged.
 */
package com.zendeno.frontend.k.c.b.b.columns;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.display.units.SizeScale;

import javax.swing.JTable;

public abstract class SizeColumn extends AbstractColumn {
	/**
	 * Starts true; subclasses such as the object list column can switch it off with setFormatSize.
	 */
	private boolean formatSize = true;

	public SizeColumn(String title) {
		super(title);
	}

	@Override
	public ColumnType getType() {
		return ColumnType.CUSTOM;
	}

	@Override
	protected SearchCellRenderer createDefaultRenderer() {
		return new SizeCellRenderer();
	}

	private class SizeCellRenderer extends TableUtils.LabelCellRenderer {
		private SizeCellRenderer() {
			super(4, false, true);
		}

		@Override
		protected void customizeStyledLabel(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int col) {
			// With formatting on, the cell value must be a Long, because it is cast before being
			// converted to size text.
			if (SizeColumn.this.formatSize) {
				StringBuilder sb = new StringBuilder();
				ValueFormatter.appendValue(sb, ((Long) obj).longValue(), StatisticsUnit.SIZE, SizeScale.AUTOMATIC);
				obj = sb.toString();
			}
			// The base renderer receives either the formatted string or the original object.
			super.customizeStyledLabel(table, obj, isSelected, hasFocus, row, col);
		}
	}

	public void setFormatSize(boolean formatSize) {
		this.formatSize = formatSize;
	}
}
