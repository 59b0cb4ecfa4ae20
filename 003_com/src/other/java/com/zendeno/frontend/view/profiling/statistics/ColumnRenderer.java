/*
 * Renders a numeric table cell as text plus a horizontal bar, and exports the same cell as HTML
 * bar images and as plain text. One BarValues instance per renderer carries the current cell's
 * value, total, base and enabled flag between rendering, painting and export. setMax sets the
 * column maximum that scales the bars, and setPercentBase sets the divisor for percentages. In
 * tree grids, a cell whose installed renderer is a different ColumnRenderer is drawn by that
 * renderer with an indented bar for the row's nesting level. BarIcon paints using the width, level
 * and colors chosen by the most recent renderCell call.
 */
package com.zendeno.frontend.view.profiling.statistics;

import com.welneria.framework.export.HtmlExportHelper;
import com.welneria.framework.export.HtmlExportable;
import com.welneria.framework.gui.CellRenderers;
import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.rows.RowUtil;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.ui.common.ValueFormatter;
import com.zendeno.frontend.ui.common.display.DataType;
import com.zendeno.frontend.ui.common.grid.ColumnHeaders;
import com.zendeno.frontend.ui.common.grid.ColumnProvider;
import com.zendeno.frontend.ui.common.grid.GridRow;
import com.zendeno.frontend.ui.common.grid.TextExportable;
import com.zendeno.frontend.ui.common.grid.TreeGridTable;
import com.zendeno.views.options.Scale;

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
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ColumnRenderer extends CellRenderers.StyledCellRenderer implements HtmlExportable, TextExportable {

    /**
     * Fixed bar width in pixels for HTML export; on screen the bar width follows the column width
     * instead.
     */
    private static final int BAR_WIDTH = 150;
    private static final int BAR_HEIGHT = 16;

    private static final Color DARK_RED = GuiHelper.adaptColor(new Color(128, 0, 0));
    private static final Color RED = GuiHelper.adaptColor(new Color(255, 51, 0));
    private static final Color DARK_GREEN = GuiHelper.adaptColor(new Color(0, 128, 0));
    private static final Color GREEN = GuiHelper.adaptColor(new Color(51, 255, 0));

    private static final int ICON_GAP = 5;
    public static final Icon ICON = Icons.createColorIcon(DARK_RED);

    /**
     * Computed once when the class loads, from a default JTable row height minus ICON_GAP.
     */
    private static final int ICON_HEIGHT = new JTable().getRowHeight() - ICON_GAP;

    private ColumnProvider columnSource;
    private DataType dataType;
    private int barWidth;
    private Color backColor;
    private Color frontColor;
    private BarIcon barIcon;
    private BarValues values;
    /**
     * Column maximum. Starting at 1 keeps the bar-scaling divisor nonzero before setMax is called.
     */
    private long maxValue = 1;
    private long totalValue;
    private boolean detailed = true;
    /**
     * Pixel width of the formatted column maximum, measured by updateText and subtracted from the
     * column width when sizing the on-screen bar.
     */
    private int textWidth = 0;
    private long percentBase = 0;
    private boolean showPercentage = true;
    private boolean showSecondary = false;
    private TableColumn tableColumn;
    private JLabel textLabel;
    private Scale scale;
    /**
     * Nesting level of the last bar set up; BarIcon indents by ICON_GAP per level.
     */
    private int barLevel;
    private boolean notAvailable;

    public ColumnRenderer(DataType dataType) {
        this(null, dataType);
    }

    public ColumnRenderer(ColumnProvider columnSource, DataType dataType) {
        super(SwingConstants.LEFT, false, true);
        this.columnSource = columnSource;
        this.dataType = dataType;
        barIcon = new BarIcon();
        values = new BarValues();
        textLabel = new DefaultTableCellRenderer();
        setIconTextGap(ICON_GAP);
        setHorizontalTextPosition(SwingConstants.TRAILING);
    }

    @Override
    public void addHeaders(List<String> columnNames, String baseName) {
        columnNames.add(baseName + ColumnHeaders.formatUnit(dataType.getUnit()));
    }

    @Override
    public void addCells(List<String> cells, Object cellValue) {
        String text;
        // Bar values are written as their raw number; anything else is written using its toString.
        if (cellValue instanceof BarValues) {
            text = String.valueOf(((BarValues) cellValue).getValue());
        } else {
            if (cellValue instanceof Integer) {
                text = cellValue.toString();
            } else {
                text = cellValue.toString();
            }
        }
        cells.add(text);
    }

    @Override
    public void writeHtml(PrintWriter writer, File tempDir) {
        // the bar is written as the total part followed by the remaining part of the value
        if (backColor != null && values.isEnabled()) {
            // backColor is set only by renderCell, so nothing is written until a bar has been
            // rendered.
            String backColorText = HtmlExportHelper.createColorImage(backColor, tempDir);
            long value = values.getValue();
            // Widths scale against maxValue. For example, with maxValue 100, total 30 and value
            // 80, the front part is round(150*30/100) = 45 pixels and the back part is
            // round(150*80/100) - 45 = 75, giving 120 pixels in all.
            int proposedBarWidth = Math.round((float) BAR_WIDTH * values.getTotal() / maxValue);
            int valueWidth = Math.round((float) BAR_WIDTH * value / maxValue) - proposedBarWidth;
            if (proposedBarWidth > 0) {
                String frontColorText = HtmlExportHelper.createColorImage(getFrontColor(), tempDir);
                HtmlExportHelper.writeImage(writer, frontColorText, proposedBarWidth, BAR_HEIGHT, false);
            }
            HtmlExportHelper.writeImage(writer, backColorText, valueWidth, BAR_HEIGHT, true);
        }
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public void setShowPercentage(boolean showPercentage) {
        this.showPercentage = showPercentage;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
        // Detailed cells are left-aligned next to the bar; plain cells right-align the number.
        setHorizontalAlignment(detailed ? SwingConstants.LEFT : SwingConstants.RIGHT);
    }

    public boolean isShowSecondary() {
        return showSecondary;
    }

    public void setShowSecondary(boolean showSecondary) {
        this.showSecondary = showSecondary;
        updateText();
    }

    public void setTableColumn(TableColumn tableColumn) {
        this.tableColumn = tableColumn;
    }

    public void setMax(long maxValue, long totalValue) {
        this.maxValue = maxValue;
        this.totalValue = totalValue;
        updateText();
    }

    public void updateText() {
        // Nothing is measured until a percent base is set. setPercentBase must therefore run
        // before setMax or setShowSecondary for textWidth to be updated.
        if (percentBase == 0) {
            return;
        }
        setIcon(null);
        textLabel.setText(formatText(maxValue, totalValue));
        // The separate label measures the text without changing this component's own text.
        textWidth = textLabel.getPreferredSize().width;
    }

    public void setPercentBase(long percentBase) {
        this.percentBase = percentBase;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public long getPercentBase() {
        return percentBase;
    }

    public BarValues getValues() {
        return values;
    }

    public Color getBackColor() {
        return backColor;
    }

    public Color getFrontColor() {
        return frontColor;
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int rowIndex,
            int columnIndex) {
        // Only Long values update the bar value; any other type leaves the previous value in
        // place.
        if (value instanceof Long) {
            values.setValue((Long) value);
        }
        if (table instanceof TreeGridTable) {
            TreeGridTable grid = (TreeGridTable) table;
            Row row = grid.getRowAt(rowIndex);
            if (row instanceof GridRow) {
                TableCellRenderer cellRenderer = grid.getRendererAt(rowIndex, columnIndex);
                // When the renderer installed at that cell is another ColumnRenderer, it takes
                // over. It receives this renderer's column if one is set, otherwise the provider's
                // column, and the row level minus one as its nesting level.
                if (cellRenderer != this && cellRenderer instanceof ColumnRenderer) {
                    ColumnRenderer delegate = (ColumnRenderer) cellRenderer;
                    delegate.setTableColumn(tableColumn != null ? tableColumn : columnSource.getColumn());
                    int level = RowUtil.wrap((GridRow) row).getLevel() - 1;
                    return delegate.renderCell(table, value, isSelected, hasFocus, rowIndex, columnIndex, level);
                }
            }
        }
        // Otherwise this renderer draws the cell itself at level 0.
        return renderCell(table, value, isSelected, hasFocus, rowIndex, columnIndex, 0);
    }

    private Component renderCell(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int rowIndex,
            int columnIndex,
            int level) {
        // Here maxValue holds the cell's own value; this.maxValue is still the column maximum.
        long maxValue = values.getValue();

        // When notAvailable is set, a negative value marks a missing value and the cell is drawn
        // inactive.
        setInactive(isNotAvailable() && (maxValue < 0));

        super.getTableCellRendererComponent(
                table,
                value != null ? formatText(maxValue, values.getBase()) : null,
                isSelected,
                hasFocus,
                rowIndex,
                columnIndex);

        if (value != null) {
            setIcon(null);
            if (detailed) {
                if (values.isEnabled()) {
                    barLevel = level;
                    TableColumn tc = columnSource != null && columnSource.getColumn() != null ? columnSource.getColumn() : tableColumn;
                    // The bar area is the column width minus the text, both icon-text gaps and the
                    // indentation, never below 10. For example, a column of 300 with text 80 at
                    // level 1 gives 300 - 80 - 10 - 5 = 205.
                    int iconWidth = Math.max(10, tc.getWidth() - textWidth - 2 * getIconTextGap() - (level * ICON_GAP));
                    // Continuing the example, a cell value of 50 against a column maximum of 100
                    // gives 102, plus 5 for indentation, so 107. BarIcon later shifts by 5 and
                    // fills 102.
                    barWidth = (int) (1.0f * maxValue / this.maxValue * iconWidth) + (level * ICON_GAP);
                    // nesting levels alternate between the dark and the bright colors
                    if (level % 2 == 1) {
                        backColor = RED;
                        frontColor = GREEN;
                    } else {
                        backColor = DARK_RED;
                        frontColor = DARK_GREEN;
                    }
                    // The bar icon is shared and reads barWidth, barLevel and the colors when
                    // painted, so it reflects this latest call.
                    setIcon(barIcon);
                } else {
                    setIcon(null);
                }
            } else {
                setIcon(null);
            }
        } else {
            setIcon(null);
        }
        return this;
    }

    private String formatText(long maxValue, long totalValue) {
        // Without a data type the cell text is empty.
        if (dataType == null) {
            return "";
        }
        if (isNotAvailable() && (maxValue < 0)) {
            // Missing values show a fixed styled marker text instead of a number.
            return "{n/a:f:(128,128,128)}";
        } else {
            StringBuilder buf = new StringBuilder();
            ValueFormatter.appendValue(buf, maxValue, dataType, scale);
            if (showSecondary) {
                buf.append(" [");
                ValueFormatter.appendValue(buf, totalValue, dataType, scale);
                buf.append("]");
            }
            // Plain count columns omit the percentage; detailed cells and every other data type
            // include it.
            if ((dataType != DataType.COUNT) || detailed) {
                appendPercent(buf, maxValue);
            }
            return buf.toString();
        }
    }

    private void appendPercent(StringBuilder buf, long value) {
        // Nothing is appended when the base is zero or negative, which also avoids dividing by
        // zero.
        if (showPercentage && percentBase > 0) {
            buf.append(" (");
            // Integer division truncates the percentage: a value of 37 with a base of 200 gives
            // 3700 / 200 = 18, shown as " (18 %)".
            buf.append(100 * value / percentBase);
            buf.append(" %)");
        }
    }

    public void collectIcons(Set<Object> iconSet) {
        // Uses the barWidth left by the most recent render.
        if (barWidth > 0 && detailed) {
            iconSet.add(ICON);
        }
    }

    public boolean isNotAvailable() {
        return notAvailable;
    }

    public void setNotAvailable(boolean notAvailable) {
        this.notAvailable = notAvailable;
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
            int indentation = barLevel * ICON_GAP;
            x += indentation;

            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(backColor);
            // The background fills the bar width minus the indentation, starting at the indented
            // x.
            g2.fillRect(x, y, getIconWidth() - indentation, getIconHeight());

            long totalValue = values.getTotal();
            if (totalValue > 0) {
                // The front part is total's share of value, scaled to the bar: total 50, value 200
                // and a bar of 100 give 25 pixels. If value is 0, the float quotient is infinite,
                // the int cast saturates, and min caps the width at barWidth.
                int thisWidth = Math.min(
                        barWidth,
                        (int) (1.0f * totalValue / values.getValue() * barWidth));
                if (thisWidth > 0) {
                    g2.setColor(frontColor);
                    g2.fillRect(x, y, thisWidth, getIconHeight());
                }
            }
        }
    }

    public static class BarValues {

        private long value = 0;
        private long total = 0;
        private long base = 0;
        private boolean enabled = true;

        /**
         * The private constructor means only ColumnRenderer creates these, one per renderer.
         */
        private BarValues() {
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public long getBase() {
            return base;
        }

        public void setBase(long base) {
            this.base = base;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            // Text views show only the value, not the total or base.
            return String.valueOf(value);
        }
    }
}
