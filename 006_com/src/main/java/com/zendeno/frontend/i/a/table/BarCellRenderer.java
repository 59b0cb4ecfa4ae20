package com.zendeno.frontend.i.a.table;

import com.welneria.framework.report.Exportable;
import com.selmevel.ui.html.HtmlUtils;
import com.welneria.framework.gui.StyledCellRenderer;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.table.ExportableCell;
import com.zendeno.frontend.history.table.TableModelAdapter;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Renderer that can display a bar in a cell
 */
public class BarCellRenderer extends StyledCellRenderer implements Exportable, ExportableCell {
    /**
     * Bar length in exported reports, in units, at full scale.
     */
    private static final int BAR_HEIGHT = 150;
    private static final int ROW_HEIGHT = 16;
    private static final Color EVEN_BAR_COLOR = new Color(0x80, 0x0, 0x0);
    private static final Color ODD_BAR_COLOR = new Color(0xFF, 0x33, 0x0);
    private static final Color EVEN_FILL_COLOR = new Color(0x0, 0x80, 0x0);
    private static final Color ODD_FILL_COLOR = new Color(0x33, 0xFF, 0x0);
    private static final int INDENT_STEP = 5;

    private AbstractMetricTableModel ownerView;
    int maxBarWidth;

    private CallTree valueMetric;
    int barWidth;
    Color barColor;
    Color fillColor;
    private BarIcon barIcon;
    BarData barData;

    // fields to render bar and text together
    private long maxValue = 1;
    private long totalValue;
    private boolean showBar = true;
    private int textWidth = 0;
    private long total = 0;
    private boolean showPercent = true;
    private boolean showTotal = false;
    private TableColumn column;
    private JLabel textLabel;

    private UnitFamily metricMode;
    // nesting depth of the row that is rendered
    int barIndent;

    /**
     * @param maxBarWidth - height of the bar icon in pixel
     */
    public BarCellRenderer(AbstractMetricTableModel ownerView, int maxBarWidth, CallTree start) {
        // Left aligned, so the bar icon comes first with the value text after it.
        super(SwingConstants.LEFT, false, true);

        this.ownerView = ownerView;
        this.maxBarWidth = maxBarWidth;
        this.valueMetric = start;

        barIcon = new BarIcon(this);
        barData = new BarData(this);
        textLabel = new DefaultTableCellRenderer();

        // add text after bar
        setIconTextGap(INDENT_STEP);

        setHorizontalTextPosition(SwingConstants.TRAILING);
    }

    @Override
    public void appendHeaderText(List items, String header) {
        // add unit
        String unit = valueMetric.getUnitName();
        // Headers with an empty unit label get no suffix.
        if (unit.length() > 0) {
            header += " (" + unit + ")";
        }
        items.add(header);
    }

    @Override
    public void appendValueText(List items, Object value) {
        String text;
        // Bars are exported by their raw value, not their formatted text.
        if (value instanceof BarData) {
            text = String.valueOf(((BarData) value).getValue());
        } else if (value instanceof Integer) {
            text = value.toString();
        } else {
            text = value.toString();
        }
        items.add(text);
    }

    @Override
    public void export(PrintWriter pw, File colorFile) {
        if (barColor != null && barData.isVisible()) {
            String barCode = HtmlUtils.createPixelImage(barColor, colorFile);
            long barValue = barData.getValue();
            long total = barData.getTotal();

            // scale to a bar of BAR_HEIGHT units
            int tWidth = Math.round((float) BAR_HEIGHT * total / maxValue);
            int oWidth = Math.round((float) BAR_HEIGHT * barValue / maxValue) - tWidth;

            // write total part filled, rest of the bar empty
            if (tWidth > 0) {
                HtmlUtils.printImage(pw, HtmlUtils.createPixelImage(fillColor, colorFile), tWidth, ROW_HEIGHT, false);
            }
            // The outline part is always written, even when the total part has no width.
            HtmlUtils.printImage(pw, barCode, oWidth, ROW_HEIGHT, true);
        }
    }

    /**
     * set metric in which to display value
     */
    public void setMetric(UnitFamily metricFamily) {
        this.metricMode = metricFamily;
    }

    /**
     * render percent in cell
     */
    public void setPercentVisible(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public void setRightAligned(boolean rightAligned) {
        // The showBar flag and the alignment are set by the same call.
        showBar = rightAligned;
        setHorizontalAlignment(rightAligned ? SwingConstants.LEFT : SwingConstants.RIGHT);
    }

    /**
     * render total in brackets right of cell content
     */
    public boolean isShowTotal() {
        return showTotal;
    }

    public void setShowTotal(boolean showSelf) {
        this.showTotal = showSelf;
        updateText();
    }

    /**
     * saves a column for width calculation (in case the parent view is a tree)
     */
    public void setColumn(TableColumn column) {
        this.column = column;
    }

    /**
     * sets the metric to render
     */
    public void setValueMetric(CallTree valueType) {
        this.valueMetric = valueType;
    }

    /**
     * (Re)Set maximum and total value
     */
    public void setValues(long max, long total) {
        maxValue = max;
        totalValue = total;
        updateText();
    }

    /**
     * render text with current values
     */
    public void updateText() {
        // Until setTotal gets a non-zero value, textWidth stays 0 and the cached text is left as
        // it is.
        if (total == 0) {
            return;
        }
        //must be done before text width is taken
        setIcon(null);

        // use textLabel to format same text as renderCell()
        textLabel.setText(formatValue(maxValue, totalValue));
        // textWidth is later taken from the column width before the bar is sized.
        textWidth = textLabel.getPreferredSize().width;
    }

    /**
     * (Re)Set total value, percentages are related to it
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public CallTree getMetric() {
        return valueMetric;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public long getTotal() {
        return total;
    }

    public BarData getBarData() {
        return barData;
    }

    public Color getBarColor() {
        return barColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    /**
     * for nested rows, delegates to the renderer of the row's own model
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (table instanceof TreeTable) {
            Row rowObj = ((TreeTable) table).getRowAt(row);
            if (rowObj instanceof TableModelAdapter) {
                TableCellRenderer metricRenderer =  ((AbstractMetricTableModel) ((TableModelAdapter) rowObj).getModel()).getColumnRenderer(column);
                // render by proxy
                if (metricRenderer != this && metricRenderer instanceof BarCellRenderer) {
                    BarCellRenderer effectiveRenderer = (BarCellRenderer) metricRenderer;
                    effectiveRenderer.setColumn(this.column != null? this.column : ownerView.getValueColumn());

                    // indent with depth excluding root table
                    return effectiveRenderer.renderCell(table, value, isSelected, hasFocus, row, column, ((TableModelAdapter) rowObj).getLevel() - 1);
                }
            }
        }

        return renderCell(table, value, isSelected, hasFocus, row, column, 0);
    }

    private Component renderCell(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column, final int depth) {
        long activeValue = barData.getValue();

        // format value regardless of visibility
        super.getTableCellRendererComponent(table, value != null ? formatValue(activeValue, barData.maximum) : null, isSelected, hasFocus, row, column);

        if (value != null) {
            setIcon(null);

            // update scale according to current model size
            if (showBar && barData.isVisible()) {
                this.barIndent = depth;

                TableColumn txtColumn = (ownerView != null && ownerView.getValueColumn() != null)?
                                        ownerView.getValueColumn() : this.column;

                // also reserve indent in bar size
                int indent = depth * INDENT_STEP;
                // reduce bar width by indent and spacing
                int availableWidth = Math.max(10, txtColumn.getWidth()- textWidth - 2 * getIconTextGap() - indent);

                // Value over maxValue scaled to the free width, plus the indent that BarIcon skips
                // when painting.
                barWidth = (int) (1f * activeValue / maxValue * availableWidth) + indent;

                // Colors alternate with depth, so nested levels are told apart.
                if (depth  % 2 == 1) {
                    this.barColor = ODD_BAR_COLOR;
                    this.fillColor = ODD_FILL_COLOR;
                } else {
                    this.barColor = EVEN_BAR_COLOR;
                    this.fillColor = EVEN_FILL_COLOR;
                }
                setIcon(barIcon);
            } else {
                setIcon(null);
            }
        } else {
            setIcon(null);
        }
        return this;
    }

    /**
     * format a value with optional total and percentage
     */
    private String formatValue(long activeValue, long activeTotal) {
        if (valueMetric == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        ValueFormatter.appendValue(result, activeValue, valueMetric, metricMode);

        if (showTotal) {
            // append total value
            result.append(" [");
            ValueFormatter.appendValue(result, activeTotal, valueMetric, metricMode);
            result.append("]");
        }

        // append bar percentage
        if (valueMetric != CallTree.COUNT) {
            appendPercent(result, activeValue);
        }
        return result.toString();
    }

    /**
     * append the percentage of the total value
     */
    private void appendPercent(StringBuilder text, long barValue) {
        if (showPercent && total>0) {
            // Integer percent, rounded down; with total 0 nothing is added.
            text.append(" (").append(100*barValue/total).append(" %)");
        }
    }
}
