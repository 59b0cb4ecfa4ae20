/*
 * Renders a comparison value as formatted text and, when right-aligned, a horizontal bar icon
 * whose zero line and scale come from the range given to setRange. The model binds a value and
 * unit with setValue and setMeasureUnit. getTableCellRendererComponent then formats that stored
 * value and works out the bar geometry, which BarIcon paints and writeHtml scales for HTML export.
 * Bar geometry is kept in fields, so export reflects the last cell rendered.
 */
package com.zendeno.frontend.hotspot;

import com.selmevel.ui.html.HtmlUtils;
import com.selmevel.ui.html.HtmlWritable;
import com.app.ui.TableRenderers;
import com.zendeno.frontend.comparison.view.model.ComparisonValue;
import com.zendeno.frontend.comparison.model.ValueFormatter;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.tables.MeasureUnit;
import com.zendeno.frontend.ui.detail.table.CsvColumn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class BarCellRenderer extends TableRenderers.StyledCellRenderer implements HtmlWritable, CsvColumn {
    private static final int BAR_MAX_WIDTH = 150;
    private static final int HTML_BAR_HEIGHT = 16;
    /**
     * Bar height is the row height minus 5, centred vertically: for a 16-pixel row the bar is 11
     * high at offset ceil(8 - 5.5) = 3.
     */
    private static final int ROW_HEIGHT = new JTable().getRowHeight();
    private static final int BAR_HEIGHT = ROW_HEIGHT - 5;
    private static final int BAR_Y_OFFSET = (int) Math.ceil(ROW_HEIGHT * 0.5f - BAR_HEIGHT * 0.5f);

    private static final Color POSITIVE_COLOR = new Color(128, 0, 0);
    private static final Color NEGATIVE_COLOR = new Color(0, 128, 0);

    /**
     * The separate label measures sample texts without touching this renderer's own text.
     */
    private BarIcon barIcon;
    private JLabel label;

    private BarTableModel model;

    private MeasureUnit measureUnit;
    private SortBy displayMode = SortBy.VALUES;
    private Unit unit = null;
    /**
     * Range of bar values in the current display measure; zeroRatio is the share of the bar width
     * left of zero.
     */
    private long minRatio = -1;
    private long maxRatio = 1;
    private boolean rightAligned = true;
    private boolean includeZero = true;
    private int textWidth = 0;
    private float zeroRatio = 0f;
    private int zeroX;
    private int barWidth;
    private int barLength;
    private int barStart;
    private ComparisonValue value;
    private TableColumn column;


    public BarCellRenderer(BarTableModel model, MeasureUnit measureUnit) {
        super(SwingConstants.LEFT, false, true);
        this.model = model;
        this.measureUnit = measureUnit;

        barIcon = new BarIcon();
        label = new DefaultTableCellRenderer();

        setIconTextGap(5);
        setHorizontalTextPosition(SwingConstants.TRAILING);
    }

    /**
     * CSV header pair: the title with difference and with base, each followed by the unit in
     * parentheses only when the unit text is non-empty.
     */
    public void addHeaders(List<String> row, String diffTitle) {
        String unitText = measureUnit.getUnit();
        if (unitText.length() > 0)
            unitText = " (" + unitText + ")";

        row.add(diffTitle + " difference" + unitText);
        row.add(diffTitle + " base" + unitText);
    }

    /**
     * The CSV values are the absolute difference and the base, read from the given value rather
     * than the stored one.
     */
    public void addValues(List<String> row, Object value) {
        ComparisonValue cv = (ComparisonValue) value;
        row.add(String.valueOf(cv.getAbsolute()));
        row.add(String.valueOf(cv.getBase()));
    }

/**
 * Exports the last bar computed as a white spacer as wide as barStart followed by a bar as wide as
 * the bar length, both scaled from barWidth to 150 pixels. With barWidth 200, barStart 20 and
 * length -20, both images are 15 pixels wide.
 */
public void writeHtml(PrintWriter out, File file) {
    String image = HtmlUtils.createPixelImage(barLength >= 0 ? POSITIVE_COLOR : NEGATIVE_COLOR, file);
    String image2 = HtmlUtils.createPixelImage(Color.WHITE, file);

    int x = (int) (((float) barStart / barWidth) * BAR_MAX_WIDTH);
    int width = (int) (((float) Math.abs(barLength) / barWidth) * BAR_MAX_WIDTH);

    HtmlUtils.printImage(out, image2, x, HTML_BAR_HEIGHT, true);
    HtmlUtils.printImage(out, image, width, HTML_BAR_HEIGHT, true);
}

    public void setDisplayMode(SortBy type) {
        displayMode = type;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public void setIncludeZero(boolean b) {
        includeZero = b;
    }

    /**
     * Only when rightAligned is true does getTableCellRendererComponent compute and attach the bar
     * icon.
     */
    public void setRightAligned(boolean right) {
        rightAligned = right;

        setHorizontalAlignment(rightAligned ? SwingConstants.LEFT : SwingConstants.RIGHT);
    }

    public void setColumn(TableColumn column) {
        this.column = column;
    }

    /**
     * The zero line sits at -min / (max - min) of the bar width: min -20 and max 80 give 0.2, and
     * an empty range gives 0.
     */
    public void setRange(long min, long max, long absMin, long absMax) {
        minRatio = min;
        maxRatio = max;

        long total = -min + max;
        if (total == 0)
            zeroRatio = 0;
        else
            zeroRatio = -1f * min / total;

        updateTextWidth(absMin, absMax);
    }

    /**
     * Formats values built from absMax and absMin and keeps the wider preferred width, which is
     * later taken out of the bar width.
     */
    private void updateTextWidth(long absMin, long absMax) {
        setIcon(null);

        label.setText(ValueFormatter.format(new ComparisonValue(0, absMax), displayMode, measureUnit, unit, includeZero, true));
        textWidth = label.getPreferredSize().width;

        label.setText(ValueFormatter.format(new ComparisonValue(0, absMin), displayMode, measureUnit, unit, includeZero, true));
        textWidth = Math.max(textWidth, label.getPreferredSize().width);
    }

    public void setMeasureUnit(MeasureUnit measureUnit) {
        this.measureUnit = measureUnit;
    }

    public void setValue(ComparisonValue value) {
        this.value = value;
    }

    /**
     * Uses the passed value only for the null check and formats the value bound by setValue.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value == null)
            return this;

        setIcon(null);

        setText(ValueFormatter.format(this.value, displayMode, measureUnit, unit, includeZero, false));

        long amount = ValueFormatter.getValue(this.value, displayMode);

        if (rightAligned) {
            TableColumn tableColumn;
            if (model == null || model.getBarColumn() == null)
                tableColumn = this.column;
            else
                tableColumn = model.getBarColumn();

            if (model != null && model.isFullWidth()) {
                barWidth = 1000;
            } else {
                // The bar gets the column width minus the widest text, two icon gaps and one
                // pixel.
                barWidth = tableColumn.getWidth() - textWidth - 2 * getIconTextGap() - 1;
            }
            // Splits the width at the zero line: with width 200 and zeroRatio 0.2, positive bars
            // get 160 pixels and negative ones 40, and zeroX is 40.
            int posRatio = (int) (barWidth * (1 - zeroRatio));

            int negRatio = barWidth - posRatio;

            if (amount > 0) {
                // Bars scale against the range end on their own side: amount 40 with max 80 gives
                // 80 pixels, and amount -10 with min -20 gives -20, a bar drawn leftwards.
                barLength = (int) (1f * amount / maxRatio * posRatio);
            } else {
                barLength = (int) (-1f * amount / minRatio * negRatio);
            }

            zeroX = negRatio;
            // Positive bars start just right of the zero line and negative ones at zeroX plus
            // their negative length, e.g. 20.
            barStart = barLength > 0 ? zeroX + 1 : zeroX + barLength;
            setIcon(barIcon);
        }

        return this;
    }

    /**
     * Paints the bar from the renderer's current geometry, in one colour for lengths of zero or
     * more and another for negative ones, then draws a dark grey zero line over the full row
     * height.
     */
    private class BarIcon implements Icon {
        final BarCellRenderer renderer;

        private BarIcon() {
            renderer = BarCellRenderer.this;
        }

        /**
         * The width reaches the zero line plus any positive bar, so negative bars fit inside the
         * left part.
         */
        public int getIconWidth() {
            return renderer.zeroX + 1 + Math.max(0, renderer.barLength);
        }

        public int getIconHeight() {
            return ROW_HEIGHT;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D) g;

            g2d.setColor(renderer.barLength >= 0 ? POSITIVE_COLOR : NEGATIVE_COLOR);
            g2d.fillRect(x + barStart, y + BAR_Y_OFFSET, Math.abs(renderer.barLength), BAR_HEIGHT);

            g2d.setColor(Color.DARK_GRAY);

            g2d.drawLine(x + zeroX, y, x + zeroX, y + getIconHeight());
        }
    }
}
