/*
 * Draws one numeric table column as formatted text beside a horizontal bar that grows left or
 * right from a zero axis, and exports the same column as text pairs or HTML bars. The owning
 * TimingModel calls setRange with the visible minimum and maximum first. That call fixes how much
 * of the bar area lies left of zero and how wide the text must be. Each cell render then
 * recomputes bar length, start and axis position into shared fields that IconPainter and writeBars
 * read afterwards, so an export reflects the cell rendered last. Text comes from the value given
 * to setValue, which must be set before each render.
 */
package com.zendeno.frontend.timing;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.export.ITableCellRenderer;
import com.welneria.framework.gui.Renderers;
import com.zendeno.config.option.DifferenceDisplayType;
import com.zendeno.config.option.ScaleRules;
import com.zendeno.frontend.comparison.view.result.ColumnFormatter;
import com.zendeno.frontend.comparison.view.result.ColumnValue;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.result.table.ListFormatter;
import com.zendeno.frontend.ui.base.table.UnitLabels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class ColumnState extends Renderers.MultiLineRenderer implements ITableCellRenderer, ListFormatter {
    private static final int BAR_MAX_WIDTH = 150;
    private static final int BAR_HEIGHT = 16;
    /**
     * Row height of a default JTable, read once at class load; the bar icon is always this tall.
     */
    private static final int ROW_HEIGHT = new JTable().getRowHeight();
    private static final int BAR_INNER_HEIGHT = ROW_HEIGHT - 5;
    /**
     * The inner bar is always 5 pixels shorter than the row, so this offset is ceil(2.5) = 3,
     * centring the bar vertically.
     */
    private static final int BAR_Y_OFFSET = (int) Math.ceil(0.5f * (ROW_HEIGHT - BAR_INNER_HEIGHT));
    private static final Color DARK_RED = new Color(128, 0, 0);
    private static final Color DARK_GREEN = new Color(0, 128, 0);

    private TimingModel owner;
    private StatisticsUnit valueFormat;
    private DifferenceDisplayType valueMode = DifferenceDisplayType.VALUES;
    private ScaleRules unitStyle = null;
    /**
     * Signed bar length in pixels: zero or positive draws red to the right of the axis, negative
     * draws green to the left.
     */
    private int barValue;
    /**
     * Holds the x position of the zero axis inside the icon, which equals the width reserved for
     * negative values.
     */
    private int positiveWidth;
    private int barStartX;
    private ColumnState.IconPainter barIcon;
    private ColumnValue value;
    /**
     * Display range from setRange; the defaults keep both divisors in the bar formula non-zero
     * before the first call.
     */
    private long rangeMin = -1, rangeMax = 1;
    private boolean rightAligned = true;
    /**
     * Widest formatted total measured in updateLabelWidth, subtracted from the column width so
     * text and bar share the cell.
     */
    private int labelWidth = 0;
    /**
     * Fraction of the bar area given to negative values, e.g. min -50 and max 150 give 50 / 200 =
     * 0.25.
     */
    private float negativeRatio = 0;
    private int barAreaWidth;
    private boolean shareScale = true;
    private TableColumn column;
    private JLabel valueLabel;

    /**
     * Overrides rightAligned when deciding whether a bar is drawn; null means use rightAligned,
     * and setValue clears it.
     */
    private Boolean forcedWidth;

    public ColumnState(TimingModel owner, StatisticsUnit format) {
        super(2, false, true);
        this.owner = owner;
        this.valueFormat = format;

        this.barIcon = new IconPainter();
        this.valueLabel = new DefaultTableCellRenderer();

        this.setIconTextGap(5);
        this.setHorizontalTextPosition(JLabel.TRAILING);
    }

    public DifferenceDisplayType getValueMode() {
        return this.valueMode;
    }

    @Override
    public void appendText(List<String> texts, String m) {
        String units = UnitLabels.suffixOf(this.valueFormat.getUnit());
        texts.add(m + " Difference" + units);
        texts.add(m + " Base" + units);
    }

    @Override
    public void appendValue(List<String> texts, Object source) {
        ColumnValue cv = (ColumnValue) source;
        texts.add(String.valueOf(cv.getTotal()));
        texts.add(String.valueOf(cv.getValue()));
    }

    @Override
    public void writeBars(PrintWriter w, File file) {
        // The fill colour follows the same sign rule as paintIcon, and both sizes come from the
        // last rendered cell.
        String fillColor = HtmlExport.colorImage(this.barValue >= 0 ? DARK_RED : DARK_GREEN, file);
        String spaceColor = HtmlExport.colorImage(Color.WHITE, file);

        // Pixel positions are rescaled to the fixed 150-pixel export width, e.g. barStartX 51 in a
        // 200-pixel area gives 38, and a bar of 75 gives 56.
        int startLength = (int) ((1.0f * this.barStartX / this.barAreaWidth) * BAR_MAX_WIDTH);
        int fill = (int) ((1.0f * Math.abs(this.barValue) / this.barAreaWidth) * BAR_MAX_WIDTH);

        HtmlExport.writeBar(w, spaceColor, startLength, BAR_HEIGHT, true);
        HtmlExport.writeBar(w, fillColor, fill, BAR_HEIGHT, true);
    }

    public void setValueMode(DifferenceDisplayType valueMode) {
        this.valueMode = valueMode;
    }

    public void setUnitStyle(ScaleRules unitStyle) {
        this.unitStyle = unitStyle;
    }

    public void setShareScale(boolean shareScale) {
        this.shareScale = shareScale;
    }

    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
        // True puts content at the left edge, false at the right; the flag also decides whether a
        // bar is drawn unless forcedWidth is set.
        this.setHorizontalAlignment(rightAligned ? SwingConstants.LEFT : SwingConstants.RIGHT);
    }

    public void setColumn(TableColumn column) {
        this.column = column;
    }

    public void setRange(long min, long max, long minTotal, long maxTotal) {
        this.rangeMin = min;
        this.rangeMax = max;

        // Span of the range; when min equals max the ratio stays 0 and the whole area counts as
        // positive.
        long y = -min + max;
        if (y == 0) {
            this.negativeRatio = 0;
        } else {
            this.negativeRatio = (-1.0f * min) / y;
        }

        this.updateLabelWidth(minTotal, maxTotal);
    }

    private void updateLabelWidth(long minTotal, long maxTotal) {
        setIcon(null);

        boolean hasRangeLabels = this.hasRangeLabel();

        // Formats the largest and smallest totals with the cell options and keeps the wider
        // preferred width as the space reserved for text.
        valueLabel.setText(ColumnFormatter.format(new ColumnValue(0, maxTotal), this.valueMode, this.valueFormat,
            this.unitStyle, shareScale, true, hasRangeLabels));
        labelWidth = valueLabel.getPreferredSize().width;

        valueLabel.setText(ColumnFormatter.format(new ColumnValue(0, minTotal), this.valueMode, this.valueFormat,
            this.unitStyle, shareScale, true, hasRangeLabels));
        labelWidth = Math.max(labelWidth, valueLabel.getPreferredSize().width);
    }

    private boolean hasRangeLabel() {
        return this.owner.getRowCountLabel().getController().isRangeLabelShown();
    }

    public StatisticsUnit getFormat() {
        return valueFormat;
    }

    public void setValueFormat(StatisticsUnit valueFormat) {
        this.valueFormat = valueFormat;
    }

    public void setValue(ColumnValue value) {
        this.value = value;
        // A new value drops any forced bar setting, so setForcedWidth applies only until the next
        // value.
        this.forcedWidth = null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);
        // A null cell returns with only the superclass setup, leaving the bar fields from the
        // previous cell untouched.
        if (value == null) return this;

        setIcon(null);

        // The text is built from the value stored by setValue; the cell argument only decides the
        // null case.
        this.setText(ColumnFormatter.format(this.value, this.valueMode, this.valueFormat, this.unitStyle,
            shareScale, false, hasRangeLabel()));

        long rawValue = ColumnFormatter.toBarValue(this.value, this.valueMode);

        // Bars are drawn only when forcedWidth, or rightAligned if that is null, is true;
        // otherwise the cell shows text alone.
        if (Objects.requireNonNullElseGet(forcedWidth, () -> this.rightAligned)) {
            // Uses the table column the owner reports for its difference column, falling back to
            // the one given to setColumn.
            TableColumn tableColumn = owner != null && owner.hasTotals() != null ? owner.hasTotals() : this.column;

            if (owner != null && owner.isShowingPercentages()) {
                // With the owner's flag set the bar area is a fixed 1000 pixels instead of the
                // column width less label and gaps.
                barAreaWidth = 1000;
            } else {
                barAreaWidth = tableColumn.getWidth() - labelWidth - 2 * this.getIconTextGap() - 1;
            }
            // Splits the area by negativeRatio: 200 pixels at ratio 0.25 give 150 positive and 50
            // negative.
            int positiveWidth = (int) (barAreaWidth * (1.0f - this.negativeRatio));
            int negativeWidth = barAreaWidth - positiveWidth;

            // Scales against the range end on the same side, keeping the sign, e.g. 75 of max 150
            // over 150 pixels gives 75, and -25 of min -50 over 50 pixels gives -25.
            if (rawValue > 0) {
                this.barValue = (int) ((1.0f * rawValue / this.rangeMax) * positiveWidth);
            } else {
                this.barValue = (int) ((-1.0f * rawValue / this.rangeMin) * negativeWidth);
            }
            // The field keeps the negative width, which is the axis x; a positive bar starts one
            // pixel right of it and a negative bar ends at it, e.g. axis 50 and bar -25 start at
            // 25.
            this.positiveWidth = negativeWidth;
            this.barStartX = this.barValue > 0 ? this.positiveWidth + 1 : this.positiveWidth + this.barValue;

            this.setIcon(this.barIcon);
        }

        return this;
    }

    public void setForcedWidth(Boolean forcedWidth) {
        this.forcedWidth = forcedWidth;
    }

    /**
     * Paints from the outer renderer's fields; its width covers the negative side, the axis pixel
     * and any positive bar, e.g. 50 + 1 + 75 = 126.
     */
    private class IconPainter implements Icon {
        @Override
        public int getIconWidth() {
            return ColumnState.this.positiveWidth + 1 + Math.max(0, ColumnState.this.barValue);
        }

        @Override
        public int getIconHeight() {
            return ROW_HEIGHT;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D) g;

            g2d.setColor(ColumnState.this.barValue >= 0 ? DARK_RED : DARK_GREEN);
            g2d.fillRect(x + ColumnState.this.barStartX, y + BAR_Y_OFFSET, Math.abs(ColumnState.this.barValue),
                BAR_INNER_HEIGHT);
            g2d.setColor(Color.DARK_GRAY);
            g2d.drawLine(x + ColumnState.this.positiveWidth, y, x + ColumnState.this.positiveWidth,
                y + getIconHeight());
        }
    }
}
