/*
 * Table cell renderer that draws a Delta as formatted text next to a horizontal bar measured from
 * a zero line. ProfileTableModel feeds it the unit, display type and scale, plus the value range
 * through setRange, which fixes where zero sits and how much width the text needs. Each cell then
 * needs setEntry to supply its Delta, since rendering formats that entry rather than the cell
 * value. The bar geometry computed while rendering is kept in fields that the icon and the HTML
 * export read afterwards, and text export turns each value into two strings, difference then base.
 */
package com.zendeno.frontend.results.table;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.image.ExportUtils;
import com.welneria.framework.image.Exportable;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DeltaFormatter;
import com.zendeno.frontend.d.b.grid.TableTextUtils;
import com.zendeno.frontend.d.b.grid.TextAppender;
import com.zendeno.frontend.d.display.StatisticsUnit;
import com.zendeno.views.options.DifferenceDisplayType;
import com.zendeno.display.units.ScaleOption;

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

public class BarCellRenderer extends TableUtils.LabelCellRenderer implements Exportable, TextAppender {

    private static final int BAR_WIDTH = 150;
    private static final int BAR_HEIGHT = 16;

    /**
     * Taken from a new JTable's default row height; for a height of 16 the fill is 11 pixels high
     * and BAR_TOP is ceil(2.5) = 3, which centers the bar.
     */
    private static final int ROW_HEIGHT = new JTable().getRowHeight();
    private static final int BAR_FILL_HEIGHT = ROW_HEIGHT - 5;
    private static final int BAR_TOP =
            (int) Math.ceil(0.5f * (ROW_HEIGHT - BAR_FILL_HEIGHT));

    private static final Color NEGATIVE_COLOR = new Color(128, 0, 0);
    private static final Color POSITIVE_COLOR = new Color(0, 128, 0);

    private ProfileTableModel model;
    private StatisticsUnit frame;
    private DifferenceDisplayType valueType = DifferenceDisplayType.VALUES;
    private ScaleOption valueFormat = null;
    /**
     * Set during rendering: the signed bar length in pixels, the x of the zero line, and the x
     * where the filled rectangle starts; negative lengths extend left of the zero line.
     */
    private int barLength;
    private int zeroLineX;
    private int barStart;
    private int columnWidth;
    private BarIcon barIcon;
    private Delta entry;
    /**
     * Display-value range from setRange; these defaults apply until it is first called.
     */
    private long minValue = -1;
    private long maxValue = 1;
    private boolean showBar = true;
    private int textWidth = 0;
    /**
     * Fraction of the bar width given to the negative side of zero, computed in setRange.
     */
    private float zeroFraction = 0;
    private boolean showAbsolute = true;
    private TableColumn tableColumn;
    private JLabel measureLabel;
    /**
     * Per-cell override of showBar; null means showBar is used, and setEntry resets it, so it must
     * be set after setEntry.
     */
    private Boolean alignmentOverride;

    public BarCellRenderer(ProfileTableModel model, StatisticsUnit frame) {
        super(SwingConstants.LEFT, false, true);

        this.model = model;
        this.frame = frame;

        barIcon = new BarIcon();

        // Separate label used only to measure preferred text width, so measuring does not disturb
        // this renderer's own text.
        measureLabel = new DefaultTableCellRenderer();
        setIconTextGap(5);
        setHorizontalTextPosition(SwingConstants.TRAILING);
    }

    public DifferenceDisplayType getValueType() {
        return valueType;
    }

    @Override
    public void appendString(List<String> list, String title) {
        String unit = TableTextUtils.parenthesize(frame.getSuffix());
        list.add(title + " Difference" + unit);
        list.add(title + " Base" + unit);
    }

    @Override
    public void appendValue(List<String> list, Object value) {
        Delta delta = (Delta) value;
        list.add(String.valueOf(delta.getDelta()));
        list.add(String.valueOf(delta.getBase()));
    }

    @Override
    public void writeHtml(PrintWriter out, File baseDir) {
        // Exports the bar from the geometry of the last render: a white spacer as wide as the bar
        // start, then the bar itself. With barStart 51 and columnWidth 200, the spacer is 51 / 200
        // × 150 = 38 pixels. Colors are chosen as in the icon.
        String barColor = ExportUtils.colorImage(barLength >= 0 ? NEGATIVE_COLOR : POSITIVE_COLOR, baseDir);
        String transparent = ExportUtils.colorImage(Color.WHITE, baseDir);

        int translate = (int) (1f * barStart / columnWidth * BAR_WIDTH);
        int barWidth = (int) (1f * Math.abs(barLength) / columnWidth * BAR_WIDTH);

        ExportUtils.writeImage(out, transparent, translate, BAR_HEIGHT, true);
        ExportUtils.writeImage(out, barColor, barWidth, BAR_HEIGHT, true);
    }

    public void setValueType(DifferenceDisplayType valueType) {
        this.valueType = valueType;
    }

    public void setValueFormat(ScaleOption valueFormat) {
        this.valueFormat = valueFormat;
    }

    public void setShowAbsolute(boolean showAbsolute) {
        this.showAbsolute = showAbsolute;
    }

    public void setShowBar(boolean showBar) {
        this.showBar = showBar;
        // With a bar the content is laid out from the left; without one the text is right-aligned.
        setHorizontalAlignment(showBar ? SwingConstants.LEFT : SwingConstants.RIGHT);
    }

    public void setTableColumn(TableColumn tableColumn) {
        this.tableColumn = tableColumn;
    }

    public void setRange(long min, long max, long minDiff, long maxDiff) {
        minValue = min;
        maxValue = max;
        // zeroFraction is the negative share of the range: min -50 and max 150 give 50 / 200 =
        // 0.25. A zero range, such as all values being 0, gives 0.
        long range = -minValue + maxValue;
        if (range == 0) {
            zeroFraction = 0f;
        } else {
            zeroFraction = -1f * minValue / range;
        }

        measureText(minDiff, maxDiff);
    }

    private void measureText(long minDiff, long maxDiff) {
        // Measure the preferred text width at both ends of the range
        setIcon(null);

        boolean showFrame = isShowingFrame();
        // The wider of the two formatted extreme differences is reserved, so the bar is sized
        // around the widest text.
        Delta delta = new Delta(0, maxDiff);
        measureLabel.setText(
                DeltaFormatter.format(delta, valueType, frame, valueFormat, showAbsolute, true, showFrame));
        textWidth = measureLabel.getPreferredSize().width;

        delta = new Delta(0, minDiff);
        measureLabel.setText(
                DeltaFormatter.format(delta, valueType, frame, valueFormat, showAbsolute, true, showFrame));
        textWidth = Math.max(textWidth, measureLabel.getPreferredSize().width);
    }

    private boolean isShowingFrame() {
        // The frame is shown only when the results model reports the data as comparable.
        return model.getResultsView().getModel().isComparable();
    }

    public StatisticsUnit getFrame() {
        return frame;
    }

    public void setFrame(StatisticsUnit frame) {
        this.frame = frame;
    }

    public void setEntry(Delta value) {
        this.entry = value;
        // Clears any alignment override left over from the previous cell.
        alignmentOverride = null;
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // A null cell value gets no text or icon beyond what the superclass rendering sets.
        if (value != null) {
            setIcon(null);
            setText(DeltaFormatter.format(entry, valueType, frame, valueFormat,
                    showAbsolute, false, isShowingFrame()));

            long diff = DeltaFormatter.deltaAsLong(entry, valueType);
            boolean showBar = Objects.requireNonNullElseGet(alignmentOverride, () -> this.showBar);
            if (showBar) {
                TableColumn usedTableColumn = this.tableColumn;
                // The model's value column, when it exists, sets the width instead of the column
                // given through setTableColumn.
                if (model != null && model.getValueTableColumn() != null) {
                    usedTableColumn = model.getValueTableColumn();
                }
                if (model != null && model.isExporting()) {
                    // Fixed width while exporting
                    columnWidth = 1000;
                } else {
                    // The width left after the reserved text, the icon-text gap on both sides and
                    // one pixel for the zero line.
                    columnWidth = usedTableColumn.getWidth() - textWidth - 2 * getIconTextGap() - 1;
                }
                // Example: columnWidth 200 and zeroFraction 0.25 give leftSpace 150 and rightSpace
                // 50, so the zero line sits at x 50. A diff of 75 with maxValue 150 gives
                // barLength 75 starting at 51, and a diff of -10 with minValue -50 gives barLength
                // -10 starting at 40. A zero diff with minValue 0 computes NaN, which casts to a
                // length of 0.
                int leftSpace = (int) (columnWidth * (1 - zeroFraction));
                int rightSpace = columnWidth - leftSpace;
                if (diff > 0) {
                    barLength = (int) (1f * diff / maxValue * leftSpace);
                } else {
                    barLength = (int) (-1f * diff / minValue * rightSpace);
                }
                zeroLineX = rightSpace;
                barStart = barLength > 0 ? zeroLineX + 1 : zeroLineX + barLength;
                setIcon(barIcon);
            }
        }

        return this;
    }

    public void setAlignmentOverride(Boolean alignmentOverride) {
        this.alignmentOverride = alignmentOverride;
    }

    private class BarIcon implements Icon {

        /**
         * Wide enough for the negative side, the zero line and any positive bar.
         */
        @Override
        public int getIconWidth() {
            return zeroLineX + 1 + Math.max(0, barLength);
        }

        @Override
        public int getIconHeight() {
            return ROW_HEIGHT;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D) g;
            // Non-negative lengths are filled with NEGATIVE_COLOR and negative ones with
            // POSITIVE_COLOR; the zero line is drawn after the bar so it stays visible over it.
            g2d.setColor(barLength >= 0 ? NEGATIVE_COLOR : POSITIVE_COLOR);
            g2d.fillRect(x + barStart, y + BAR_TOP, Math.abs(barLength), BAR_FILL_HEIGHT);

            g2d.setColor(Color.DARK_GRAY);
            g2d.drawLine(x + zeroLineX, y, x + zeroLineX, y + getIconHeight());
        }
    }
}
