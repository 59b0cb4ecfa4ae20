/*
 * Renders a table cell as formatted text followed by a horizontal bar icon whose length is the
 * cell's value relative to a shared scale, and can write the same bar as image cells for export. A
 * caller sets the value kind, percent base and scale before rendering, as
 * CountSizeTableModel.filterRows does. getTableCellRendererComponent loads the value into the
 * renderer's single mutable BarValues and may hand the cell to the BarCellRenderer of a nested
 * tree model. renderBar then sizes and colors BarIcon. Bar width, colors and indent level are
 * fields written by renderBar and read later by the icon's paint, writeBar and addLegend, so they
 * reflect the most recently rendered cell.
 */
package com.zendeno.frontend.summaryview;

import com.welneria.framework.export.Exportable;
import com.welneria.framework.export.ImageUtils;
import com.app.ui.ColorSwatchIcon;
import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.treetable.RowPath;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.data.ValueKind;
import com.zendeno.frontend.table.ColumnProvider;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableCellRendererWrapper;
import com.zendeno.frontend.table.TreeRow;
import com.zendeno.frontend.table.TreeTableView;
import com.zendeno.frontend.table.ValueCollector;
import com.zendeno.view.config.option.UnitScale;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class BarCellRenderer extends TableSupport.StyledCellRenderer implements Exportable, ValueCollector {

	private static final int BAR_WIDTH = 150;

	private static final int ROW_HEIGHT = 16;

	private static final Color DARK_RED = new Color(128, 0, 0);

	private static final Color RED = new Color(255, 51, 0);

	private static final Color DARK_GREEN = new Color(0, 128, 0);

	private static final Color GREEN = new Color(51, 255, 0);
	
	private static final int INDENT_STEP = 5;


	public static final Icon LEGEND_ICON = ColorSwatchIcon.swatchIcon(DARK_RED);

	/**
	 * Computed once at class load from the default row height of a fresh JTable, so the bar is 5
	 * pixels shorter than a default row.
	 */
	private static final int ICON_HEIGHT = new JTable().getRowHeight() - 5;


	/**
	 * Mutable holder for one cell's numbers; each renderer creates exactly one in its constructor
	 * and reuses it for every cell, so values read from it are only valid until the next cell is
	 * filled.
	 */
	public class BarValues {
		
		private long value = 0;
		private long maximum = 0;
		private long total = 0;
		
		private boolean enabled = true;
		
		private BarValues() {
		}
		
		public long getValue() {
			return value;
		}
		
		public void setValue(long value) {
			this.value = value;
		}
		
		public long getMaximum() {
			return maximum;
		}
		
		public void setMaximum(long maximum) {
			this.maximum = maximum;
		}

		public long getTotal() {
			return total;
		}

		public void setTotal(long total) {
			this.total = total;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	private class BarIcon implements Icon {

		@Override
		public int getIconWidth() {
			return barWidth;
		}

		@Override
		public int getIconHeight() {
			return ICON_HEIGHT;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The bar rectangle starts indentLevel * INDENT_STEP pixels in and spans the rest of
			// barWidth, which renderBar already enlarged by the same indent.
			int indent = indentLevel * INDENT_STEP;
			int x2 = x + indent;
			
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(barColor);
			g2.fillRect(x2, y, getIconWidth() - indent, getIconHeight());

			long maximum = values.getMaximum();
			long value = values.getValue();

			// Paint foreground
			if (maximum > 0) {
				// The overlay is clamped to barWidth and drawn only when its computed width is
				// positive; with a maximum of 0 nothing is drawn over the bar color.
				int width = (int) (1.0f * maximum / value * barWidth);
				width = Math.min(barWidth, width);
				if (width > 0) {
					g2.setColor(fillColor);
					g2.fillRect(x2, y, width, getIconHeight());
				}
			}
		}
	}

	@Override
	public void writeBar(PrintWriter out, File targetDir) {
		// Nothing is written before a render has chosen a bar color, or when the values are
		// disabled.
		if (barColor == null || !values.isEnabled()) return;

		String swatchPath = ImageUtils.swatchPath(barColor, targetDir);
		long value = values.getValue();
		// Both widths are measured against the fixed BAR_WIDTH of 150 rather than the column: with
		// maximum 20, value 60 and scale 100, maxPixels is round(30) = 30 and valuePixels is
		// round(90) - 30 = 60, and the fill-colored cell is emitted first, only if it has width.
		int maxPixels = Math.round((float) BAR_WIDTH * values.getMaximum() / scale);
		int valuePixels = Math.round((float) BAR_WIDTH * value / scale) - maxPixels;
		if (maxPixels > 0) {
			ImageUtils.writeBarCell(out, ImageUtils.swatchPath(getFillColor(), targetDir), maxPixels, ROW_HEIGHT, false);
		}
		ImageUtils.writeBarCell(out, swatchPath, valuePixels, ROW_HEIGHT, true);
	}
	

	public void setValueSource(UnitScale valueSource) {
		this.valueSource = valueSource;
	}

	/**
	 * Fields
	 */
	private ColumnProvider columnProvider;
	/**
	 * Selects the unit used for formatting and the label appended to exported strings; null makes
	 * formatText return empty text.
	 */
	private ValueKind valueMode;

	/**
	 * Icon width in pixels for the current cell, recomputed by renderBar; addLegend also reads it.
	 */
	private int barWidth;
	private Color barColor;
	private Color fillColor;

	private BarIcon barIcon;
	private BarValues values;
	/**
	 * Value that fills the whole available bar width; CountSizeTableModel sets it to the largest
	 * primary value.
	 */
	private long scale = 1;
	private long secondaryScale;
	private boolean showBars = true;
	/**
	 * Width reserved for the text beside the bar, measured by refreshText from a sample string.
	 */
	private int textWidth = 0;
	/**
	 * Divisor for the percent text; 0 suppresses percent output and makes refreshText do nothing.
	 */
	private long percentBase = 0;
	private boolean showPercent = true;
	private boolean showSecondary = false;
	private TableColumn defaultColumn;
	private JLabel textRenderer;
	private UnitScale valueSource;
	private int indentLevel;
	private boolean showNA;


	/**
	 * Constructors
	 */
	public BarCellRenderer(ValueKind valueMode) {
		this(null, valueMode);
	}
	
	/**
	 * columnProvider may be null, as the one-argument constructor passes; renderBar then uses the
	 * column given by setColumn.
	 */
	public BarCellRenderer(ColumnProvider columnProvider, ValueKind valueMode) {
		super(LEFT, false, true);
		this.columnProvider = columnProvider;
		this.valueMode = valueMode;
		barIcon = new BarIcon();
		values = new BarValues();
		
		//we need a render for text so that we can
		//compute the text width
		textRenderer = new DefaultTableCellRenderer();
		
		// The 5-pixel gap is counted twice when renderBar subtracts the text space from the column
		// width.
		setIconTextGap(5);
		setHorizontalTextPosition(JLabel.TRAILING);
	}

	
	@Override
	public void addString(List<String> strings, String s) {
		// A non-empty value kind label is appended in parentheses, so s becomes s followed by " ("
		// label ")".
		String label = valueMode.getLabel();
		if (label.length() > 0) {
			s += " (" + label + ")";
		}
		strings.add(s);
	}
	
	@Override
	public void addValue(List<String> values, Object value) {
		String s;
		// BarValues cells export only their primary value; every other value is exported through
		// toString.
		if (value instanceof BarValues) {
			s = String.valueOf(((BarValues)value).getValue());
		} else if (value instanceof Integer) {
			s = value.toString();
		} else {
			s = value.toString();
		}
		values.add(s);
	}

	public void setShowPercent(boolean showPercent) {
		this.showPercent = showPercent;
	}

	public void setShowBars(boolean showBars) {
		this.showBars = showBars;
		// Text aligns left to follow the bar, and right when bars are hidden.
		setHorizontalAlignment(showBars ? JLabel.LEFT : JLabel.RIGHT);
	}
	
	public boolean getIconInset() {
		return showSecondary;
	}

	public void setShowSecondary(boolean showSecondary) {
		this.showSecondary = showSecondary;
		refreshText();
	}
	
	public void setColumn(TableColumn column) {
		this.defaultColumn = column;
	}

	/**
	 * Changing the scale re-measures the sample text built from it; set percentBase first, as
	 * filterRows does, or refreshText may skip or measure with a stale base.
	 */
	public void setScale(long scale, long secondaryScale) {
		this.scale = scale;
		this.secondaryScale = secondaryScale;
		refreshText();
	}

	public void refreshText() {
		// Before a percent base exists the previous textWidth is kept.
		if (percentBase == 0) return;

		setIcon(null);
		// The scale values are formatted as sample text so the bar leaves room for the widest text
		// in the column.
		textRenderer.setText(formatText(scale, secondaryScale));
		textWidth = textRenderer.getPreferredSize().width;
	}

	public void setPercentBase(long percentBase) {
		this.percentBase = percentBase;
	}


	public ValueKind getValueMode() {
		return valueMode;
	}


	public void setValueMode(ValueKind valueMode) {
		this.valueMode = valueMode;
	}

	public long getScale() {
		return scale;
	}
	
	public long getPercentBase() {
		return percentBase;
	}
	
	public BarValues getValues() {
		return values;
	}
	
	public Color getBarColor() {
		return barColor;
	}
	
	public Color getFillColor() {
		return fillColor;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, final Object value, boolean selected, boolean hasFocus, int viewRow, int column) {
		// Long values are copied into the shared BarValues; other values, such as the BarValues
		// object returned by CountSizeRow, leave it unchanged.
		if (value instanceof Long) {
			values.setValue((Long) value);
		}

		if (table instanceof TreeTableView) {
			Row treeRow = ((TreeTableView) table).getRowAt(viewRow);
			if (treeRow instanceof TreeRow) {
				SortableTableModel model = ((TreeRow) treeRow).getModel();
				
				// The cast assumes the tree row's model is a CountSizeTableModel; a wrapped
				// renderer is unwrapped so the identity test below compares the real renderer.
				TableCellRenderer rendererAtColumn = ((CountSizeTableModel) model).getCellRenderer(column);
				if (rendererAtColumn instanceof TableCellRendererWrapper) {
					rendererAtColumn = ((TableCellRendererWrapper) rendererAtColumn).getRenderer();
				}
				
				// When the row's model uses another BarCellRenderer for this column, that renderer
				// draws the cell with its own values and scale, takes this renderer's column for
				// its width, and is indented by the row's path depth minus one.
				if (rendererAtColumn != this && rendererAtColumn instanceof BarCellRenderer) {
					BarCellRenderer renderer = (BarCellRenderer) rendererAtColumn;
					
					renderer.setColumn(defaultColumn != null ? defaultColumn : columnProvider.getColumn());
					return renderer.renderBar(table, value, selected, hasFocus, viewRow, column, RowPath.fromRow((TreeRow)treeRow).getDepth() - 1);
				}
			}
		}
		
		return renderBar(table, value, selected, hasFocus, viewRow, column, 0);
	}

	private Component renderBar(JTable table, final Object value, boolean selected, boolean hasFocus, int viewRow, int column, int indentLevel) {
		long primaryValue = values.getValue();
		// Negative values become the n/a marker only when showNA is on; otherwise they are
		// formatted as numbers.
		setStyled(isShowNA() && primaryValue < 0);
		super.getTableCellRendererComponent(table, value == null ? null : formatText(primaryValue, values.total), selected, hasFocus, viewRow, column);

		if (value != null) {
			setIcon(null);

			// The text is already set, so a hidden or disabled bar leaves the cell text-only.
			if (!showBars || !values.isEnabled()) {
				setIcon(null);
				return this;
			}
			
			this.indentLevel = indentLevel;
			
			// The provider's column wins; defaultColumn is used when there is no provider or it
			// has no column yet.
			TableColumn cellColumn = (columnProvider == null || columnProvider.getColumn() == null) ? defaultColumn : columnProvider.getColumn();
			int indentAmount = indentLevel * INDENT_STEP;
			// Example: a column 300 wide, textWidth 80, gap 5 and indent level 1 give max(10, 300
			// - 80 - 10 - 5) = 205 pixels; a value of 50 with scale 100 then yields (int)(0.5 *
			// 205) + 5 = 107, and the icon paints 102 pixels after the 5-pixel indent.
			barWidth = Math.max(10, cellColumn.getWidth() - textWidth - 2 * getIconTextGap() - indentAmount);
			barWidth = (int) (1.0F * primaryValue / scale * barWidth) + indentAmount;
			
			// Odd indent levels use the bright red and green pair, even levels the dark pair.
			if (indentLevel % 2 == 1) {
				barColor = RED;
				fillColor = GREEN;
			} else {
				barColor = DARK_RED;
				fillColor = DARK_GREEN;
			}
			setIcon(barIcon);
		} else {
			setIcon(null);
		}
		
		return this;
	}

	private String formatText(long primaryValue, long total) {

		if (valueMode == null) {
			return "";
		}
		
		// Returns a styled n/a marker, matching the setStyled call in renderBar, which tests the
		// same condition.
		if (isShowNA() && primaryValue < 0) {
			return "{n/a:f:(128,128,128)}";
		}

		StringBuilder text = new StringBuilder();
		ValueFormatter.appendValue(text, primaryValue, valueMode, valueSource);
		// With showSecondary the total follows in brackets, as value [total].
		if (showSecondary) {
			text.append(" [");
			ValueFormatter.appendValue(text, total, valueMode, valueSource);
			text.append("]");
		}
		// COUNT values never get a percent suffix.
		if (valueMode != ValueKind.COUNT) {
			appendPercent(text, primaryValue);
		}
		return text.toString();
	}

	private void appendPercent(StringBuilder text, long value) {
		if (showPercent && percentBase > 0) {
			text.append(" (");
			// Integer division truncates: value 25 with base 200 gives 2500 / 200 = 12, shown as "
			// (12 %)".
			long percent = 100 * value / percentBase;
			text.append(percent);
			text.append(" %)");
		}
	}

	public void addLegend(Set<Object> entries) {
		// barWidth stays from the last rendered cell, so the legend is added only once a bar has
		// been sized and bars are shown.
		if (barWidth > 0 && showBars) {
			entries.add(LEGEND_ICON);
		}
	}

	/**
	 * Bean properties
	 */
	public boolean isShowNA() {
		return showNA;
	}
	
	public void setShowNA(boolean showNA) {
		this.showNA = showNA;
	}
	
}
