/*
 * Paints the rows of a ListContentView that fall inside the current clip, and measures row text
 * for that view. For each row, the list paints the background; then a drag grip may be drawn, the
 * item's styled text is painted shifted right by the left padding, and the list draws a drop
 * indicator. One StyledLabel is reused for every cell, so applyText must run right before any
 * measuring or painting that reads it. Subclasses adjust colours, the baseline offset and the
 * right padding through the protected hooks.
 */
package com.zendeno.frontend.d.b.b.list;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.CachedView;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.chart.ChartMargins;
import com.zendeno.frontend.chart.IntervalSelectionChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ListModel;
import javax.swing.UIManager;

public class ListRenderer<R extends NamedItem> extends ChartMargins {

    private ListContentView<?, R> list;
    private StyledLabel label = new StyledLabel();

    public ListRenderer(ListContentView<?, R> list) {
        super(list);
        this.list = list;
    }

    public ListContentView<?, R> computeWidth() {
        return (ListContentView<?, R>)super.getGraph();
    }

    @Override
    public int getLeftPadding() {
        return 6;
    }

    @Override
    protected void paintContent(CachedView view, Graphics2D g) {
        Rectangle clipBounds = g.getClipBounds();
        int startRow = list.firstRowAt(clipBounds);
        int endRow = list.lastRowAt(clipBounds);
        paintRows(view, g, startRow, endRow);
    }

    private void paintRows(CachedView view, Graphics2D g, int startRow, int endRow) {
        // Rows have uniform height: row r starts at r times the value from createScrollPanel, and
        // each translate is undone at the end of its iteration.
        int rowHeight = list.createScrollPanel();
        int width = view.getWidth();
        ListModel model = list.getListModel();

        for (int row = startRow; row < endRow; row++) {
            int y = row * rowHeight;
            g.translate(0, y);

            // Rows past the end of the model still get a background, with inRange set to false and
            // no item.
            boolean inRange = row < model.getSize();
            NamedItem item = inRange ? (NamedItem) model.getElementAt(row) : null;
            boolean selected = item != null && item.isSelected();
            list.paintRow(g, row, width, 0, -1, -1, inRange, selected);

            if (item != null) {
                // The grip appears only on movable, fully visible rows while isDragAllowed is
                // false and no drag is in progress.
                if (item.isMovable() && list.isItemFullyVisible(row) && !list.getOwner().isDragAllowed() && !list.isDragging2()) {
                    paintGrip(g);
                }
                int leftPadding = getLeftPadding();
                g.translate(leftPadding, 0);
                paintCell((R) item, g, rowHeight, getRightPadding());
                g.translate(-leftPadding, 0);
                list.paintDropIndicator(row, 0, width, g);
            }

            g.translate(0, -y);
        }
    }

    protected void setTextColor(Color color) {
        label.setForeground(color);
    }

    private void paintGrip(Graphics2D g) {
        int rowHeight = list.createScrollPanel();
        int gripWidth = 2;
        int gripSpacing = 3;
        // Grips are 2 wide with 3 spacing, capped at 4. A row height of 20 gives (20-6+3)/5 = 3
        // grips; a height of 30 gives 5, which is capped to 4.
        int min = Math.min(4, (rowHeight - 6 + gripSpacing) / (gripWidth + gripSpacing));

        Color color = g.getColor();
        g.setColor(UIManager.getColor("SplitPaneDivider.gripColor"));
        FlatUIUtils.paintGrip(g, 0, 0, gripWidth, rowHeight, false, min, gripWidth, gripSpacing, true);
        g.setColor(color);
    }

    public void renderCell(R item, Graphics2D g, int height, int rightPadding) {
        paintCell(item, g, height, rightPadding);
    }

    protected void paintCell(R item, Graphics2D g, int height, int rightPadding) {
        if (item.isSelected()) {
            setTextColor(SwingUtils.getUiColor("List.selectionForeground"));
        } else {
            setTextColor(SwingUtils.getUiColor("Label.foreground"));
        }
        applyText(item);
        Rectangle clipBounds = g.getClipBounds();
        // The label width leaves room for both the caller's right padding and the item's own right
        // padding.
        label.setBounds(clipBounds.x, clipBounds.y, clipBounds.width - rightPadding - getItemRightPadding(item), clipBounds.height);
        FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
        // The baseline centres the font vertically. Height 20, font height 16, ascent 12 and
        // leading 0 give 2+12+0+1 = 15, minus the offset from revalidateGraph.
        paintLabel(item, g, (height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent() + fontMetrics.getLeading() + 1 - revalidateGraph(), fontMetrics);
    }

    protected int revalidateGraph() {
        return 0;
    }

    protected void paintLabel(R item, Graphics2D g, int baseline, FontMetrics fontMetrics) {
        if (item.isSelected()) {
            // For selected items the styled text's own colour settings are ignored so the
            // selection foreground shows; the flag is reset after painting so the next cell starts
            // normally.
            label.setIgnoreColorSettings(true);
        }
        StyledLabelUtil.paintStyledWithGraphics(label, g, 0, baseline);
        label.setIgnoreColorSettings(false);
    }

    protected int getItemRightPadding(R item) {
        return 0;
    }

    public Dimension measureRowHeight(R item) {
        applyText(item);
        Dimension preferredSize = label.getPreferredSize();
        // Keeps the text's preferred width but forces the height to the list's row height.
        preferredSize.height = list.createScrollPanel();
        return preferredSize;
    }

    public Dimension measureCell(R item) {
        applyText(item);
        return label.getPreferredSize();
    }

    protected void applyText(R item) {
        StyledLabelBuilder.setStyledText(label, textOf(item));
    }

    protected String textOf(R item) {
        return list.getItemText(item);
    }

    public int getRowHeight() {
        return 6;
    }

    @Override
    public IntervalSelectionChart getGraph() {
        return computeWidth();
    }
}
