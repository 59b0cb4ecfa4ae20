/*
 * Base for range-selection views that draw one row per Row2 of the panel's BookmarkListModel, with
 * a uniform row height supplied by the subclass. updateSize derives the content height and the
 * vertical scroll steps from the row count and the row height. paintContent paints the visible
 * rows, each with the origin moved to its top. Backgrounds and separators come from
 * paintRowBackground and the row body from the subclass's paintRow. The label column is a
 * LabelCellRenderer created as the axis. scrollToRow, rowAtPoint, getFirstRow and getLastRow
 * convert between pixels and row indexes through the row height.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.scroll.Bounds;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.zendeno.core.metrics2.Row2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class ListViewBase<F extends ProfilerWindow> extends AbstractRangeSelectionView<F> implements ListDataListener
{
    public static final Color ROW_ALTERNATE_BACKGROUND = new Color(0xD2D2D2);
    private static final Color TEXT_COLOR = new Color(0x40, 0x40, 0x40);
    /**
     * Used only for separators of rows past the end of the model.
     */
    private static final Color SEPARATOR_COLOR = GRID_COLOR;
    /**
     * Caps the label column at this fraction of the view width, outside headless mode.
     */
    private static final double WIDTH_RATIO = 0.33;

    private BookmarkListModel model;
    /**
     * rowHeight and scrollWidth are cached by updateSize and stay 0 until it first runs.
     */
    private int rowHeight;
    private int scrollWidth;
    private Rectangle2D rowRect;

    protected ListViewBase(SelectableListPanel<F, ?, ?, ?> panel) {
        super(panel);

        model = panel.getSelectedItems();
        model.addListDataListener(this);
        rowRect = new Rectangle2D.Double();
    }

    @Override
    public int getBlockIncrement(int axisIndex) {
        // For axis 1 a block step is ten rows and a unit step is one row; 20 px rows give 200 and
        // 20. Other axes use the inherited values.
        if (axisIndex == 1) return scrollWidth;
        return super.getBlockIncrement(axisIndex);
    }

    @Override
    public int getUnitIncrement(int axisIndex) {
        if (axisIndex == 1) return rowHeight;
        return super.getUnitIncrement(axisIndex);
    }

    /**
     * Scrolls to show a specified row.
     *
     * @param rowIndex the row index.
     */
    public void scrollToRow(int rowIndex) {
        int hight = getRowHeight();
        ScrollPanel panel = getScrollPanel();
        // The row's top relative to the current scroll: row 10 at 20 px with a scroll of 150 gives
        // 50.
        int y = rowIndex * hight - panel.getScrollY();

        // Both the row header and the content view are scrolled, so the label column stays aligned
        // with the data.
        scrollToRow(hight, y, panel.getRowHeader());
        scrollToRow(hight, y, panel.getContentView());
    }

    private void scrollToRow(int hight, int y, Bounds bndes) {
        // Reaches one pixel past every edge of the row, so the row's borders also come into view.
        Rectangle rectangle = new Rectangle(-1, y - 1, bndes.getWidth() + 2, hight + 2);
        bndes.scrollToVisible(rectangle);
    }

    @Override
    public void refresh() {
        beforeRefresh();
        updateSize();
        afterRefresh();
    }

    public ListModel<Row2> getListModel() {
        return model;
    }

    public Row2 getElementAt(int index) {
        return model.getElementAt(index);
    }

    public int indexOfItem(Row2 item) {
        return model.indexOf(item);
    }

    public int rowAtPoint(Point point) {
        ScrollPanel panel = getScrollPanel();
        int hight = getRowHeight();
        // With y 30, a scroll of 150 and 20 px rows, the target is 180 / 20 = 9; it becomes -1
        // when the model has 9 rows or fewer.
        int target = (point.y + panel.getScrollY()) / hight;

        return (model.getSize() <= target) ? -1 : target;
    }

    public String getItemText(Row2 item) {
        return StyledLabelUtil.toStyledText(item.getLabel());
    }

    protected LabelCellRenderer createRenderer() {
        return new LabelCellRenderer(this);
    }

    public LabelCellRenderer getRenderer() {
        // The cast holds because createAxis returns createRenderer(), which is typed
        // LabelCellRenderer.
        return (LabelCellRenderer)getAxis();
    }

    @Override
    protected int getMinimumWidth() {
        // no graphics context is available while the component is not displayable
        Graphics graphics = getGraphics();
        if (graphics != null) {
            try {
                double width = 0.0;

                // Each getRowSize call loads that row's text into the renderer's shared label, so
                // this loop leaves the last row's text in it.
                for (int i = 0, count = model.getSize(); i < count; i++) {
                    Row2 item = model.getElementAt(i);
                    Dimension dim = getRenderer().getRowSize(item);

                    width = Math.max(width, dim.width);
                }

                if (FrontendApplication.getInstance().isHeadless()) return (int)width;
                // A 600 px wide view caps the result at 198 even if a label is wider; headless
                // mode returns the full widest label.
                return (int)Math.min(width, getSize().width * WIDTH_RATIO);
            } finally {
                // getGraphics makes a new context, which is disposed here after every measurement.
                graphics.dispose();
            }
        }

        return 0;
    }

    public abstract int getRowHeight();

    protected abstract boolean hasAlternatingRows();

    protected int getFirstRow(Rectangle clip) {
        int hight = getRowHeight();

        // Clamped to 0 for clips that begin above the content.
        return Math.max(clip.y / hight, 0);
    }

    protected int getLastRow(Rectangle clip) {
        int hight = getRowHeight();

        // Two rows past the clip's bottom, exclusive in the paint loops: a clip from 0 with height
        // 100 at 20 px gives 7.
        return ((clip.y + clip.height) / hight) + 2;
    }

    @Override
    protected void paintContent(Graphics2D graphics, int scaleLabels, int labelAreaWidth, List<Runnable> tasks) {
        Rectangle clip = graphics.getClipBounds();
        int width = clip.width;
        int labelXPos = clip.x;
        int hight = getRowHeight();
        int start = getFirstRow(clip);
        int end = getLastRow(clip);
        // The label width is the smaller of the available label area and the widest label.
        int longestStringPixels = Math.min(labelAreaWidth, getMaxLabelWidth());

        for (int i = start; i < end; i++) {
            graphics.translate(0, i * hight);
            boolean exists = i < model.getSize();
            Row2 item = null;
            if (exists) item = model.getElementAt(i);
            paintRowBackground(graphics, i, width, labelXPos, scaleLabels, labelAreaWidth, exists, (item != null) && item.isSelected());
            if (item != null) {
                // A 5 px gap scaled for the display; at a factor of 2 it is 10, taken from the
                // scale position and added to the label width.
                int labelHorizantalDistance = (int)(5.0 * getScaleFactor());
                paintRow(graphics, item, scaleLabels - labelHorizantalDistance, longestStringPixels + labelHorizantalDistance, tasks);
            }
            // Drawn per row while the origin is still at that row's top.
            if (hasOverlay()) paintOverlay(graphics, scaleLabels, labelAreaWidth, hight);
            graphics.translate(0, -i * hight);
        }

        // Painted after the rows, so anything it draws lies on top of them.
        super.paintContent(graphics, scaleLabels, labelAreaWidth, tasks);
    }

    protected abstract boolean showSeparators();

    protected void paintRowBackground(Graphics2D graphics, int index, int dataAreaStartX, int labelXPos, int scaleLabels, int labelAreaWidth, boolean exists, boolean selected) {
        int hight = getRowHeight();

        // Rows past the model's end are painted only while paintsEmptyRows is true, as it is by
        // default.
        if (paintsEmptyRows() || exists) {
            // Selected rows get the selection color; unselected rows are filled gray only on odd
            // indexes, and even rows are left unfilled.
            if (selected) fillRow(labelXPos, dataAreaStartX, hight, graphics, UIManager.getColor("List.selectionBackground"));
            else if (hasAlternatingRows() && ((index % 2) == 1)) fillRow(labelXPos, dataAreaStartX, hight, graphics, ROW_ALTERNATE_BACKGROUND);

            // The range selection is painted on unselected rows only.
            if (!selected) paintSelection(graphics, scaleLabels, labelAreaWidth, hight);

            if (showSeparators()) {
                // The separator sits two pixels above the row's bottom. Rows with items use the
                // darker text color; empty rows use the grid color.
                int y = hight - 2;
                Color oldColor = graphics.getColor();
                graphics.setColor(exists ? TEXT_COLOR : SEPARATOR_COLOR);
                Line2D line = getLine();
                // dataAreaStartX serves as the length of the line, not as an x position.
                line.setLine(labelXPos, y, labelXPos + dataAreaStartX, y);
                graphics.draw(line);
                graphics.setColor(oldColor);
            }
        }
    }

    protected boolean paintsEmptyRows() {
        return true;
    }

    protected void fillRow(int x, int dataAreaStartX, int hight, Graphics2D graphics, Color color) {
        // One rectangle is reused for every fill; x is the left edge and dataAreaStartX the width.
        rowRect.setRect(x, 0.0, dataAreaStartX, hight);
        Color oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fill(rowRect);
        graphics.setColor(oldColor);
    }

    protected abstract void paintRow(Graphics2D graphics, Row2 item, int labelHorizantalDistance, int labelAreaWidth, List<Runnable> tasks);

    @Override
    public void contentsChanged(ListDataEvent event) {
    }

    @Override
    public void intervalAdded(ListDataEvent event) {
    }

    @Override
    public void intervalRemoved(ListDataEvent event) {
    }

    @Override
    protected void showPositionInfo(Point position) {
        String result = null;
        String xValue = formatTimeAt(position);

        // result stays null when no time is found at the point, and the null is passed on to the
        // status bar.
        if (xValue != null) result = "time: " + xValue;
        getHostPanel().getStatusBar().setText(result);
    }

    public void updateSize() {
        int hight = getRowHeight();

        // At least one row high even when the model is empty: 0 items at 20 px give 20 and 30
        // items give 600.
        setContentHeight(Math.max(1, model.getSize()) * hight);
        this.rowHeight = hight;
        // A block scroll step is ten rows.
        this.scrollWidth = this.rowHeight * 10;
    }

    @Override
    protected AbstractRulerRenderer createAxis() {
        // The axis is the label renderer; getRenderer relies on this.
        return createRenderer();
    }
}
