package com.zendeno.frontend.chart;

import com.zendeno.core.list.ListItem;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Chart component for lists with a time axis.
 */
public abstract class ListChart<M extends GraphModel> extends LabeledChart<M> implements ListDataListener {

    /** row color for "striped" lists */
    public static final Color ROW_STRIPE_COLOR = new Color(210, 210, 210);
    /** row line color if the row has an item */
    private static final Color SELECTED_LINE_COLOR = new Color(64, 64, 64);
    /** row line color if the row has no item */
    private static final Color LINE_COLOR = AXIS_COLOR;

    /** The maximum portion of the enclosing canvas to give for the label (33%). */
    private static final double MAX_WIDTH_RATIO = 0.33;

    /** The model for this list chart. */
    private ListModel model;

    /** the row height */
    private int rowHeight;
    /** ten times the row height */
    private int scaledRowHeight;

    /** the cached filled rectangle of stripy mode */
    private Rectangle2D rowRect;

    /**
     * Class constructor.
     *
     * @param view the view in which this chart is embedded.
     * @param model the list model.
     */
    public ListChart(GraphView<M, ?> view, ListModel model) {
        // The superclass constructor runs before the model field is set, so overridden methods it
        // calls would see a null model.
        super(view);
        
        this.model = model;
        
        // This chart registers itself as a listener, but the listener methods below do nothing.
        model.addListDataListener(this);

        // The rectangle is reused for every striped row so no new object is created while
        // painting.
        this.rowRect = new Rectangle2D.Double();
    }
    
    /**
     * Obtain the height of one row.
     *
     * @return the height (1 row).
     */
    protected abstract int getBaseRowHeight();

    /**
     * Determine whether or not the rows should be drawn painted "striped", instead of solid.
     *
     * @return the striped state of the rows.
     */
    protected abstract boolean isStriped();
    
    /**
     * Determine whether or not to draw a line under each single row.
     *
     * @return the state of the "draw line" property.
     */
    protected abstract boolean hasRowLines();

    /**
     * Paint one single item.
     *
     * @param g2d the 2D graphics object to paint with.
     * @param item the item to paint.
     * @param labelWidth the width of the name column.
     * @param width the available width for the paint area.
     */
    protected abstract void paintItem(Graphics2D g2d, ListItem item, int labelWidth, int width);

    // implementation of the ListDataListener interface

    /**
     * {@inheritDoc}
     */
    public void contentsChanged(ListDataEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    public void intervalAdded(ListDataEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    public void intervalRemoved(ListDataEvent event) {
    }

    // overriding chart methods

    /**
     * {@inheritDoc}
     */
    public int getScaledRowHeight(int tableId) {
        // Only table id 1 is served from the cached values of updateRowHeight; other ids go to the
        // superclass.
        if (tableId == 1)
            return scaledRowHeight;
        else
            return super.getScaledRowHeight(tableId);
    }

    /**
     * {@inheritDoc}
     */
    public int getRowHeight(int tableId) {
        if (tableId == 1)
            return rowHeight;
        else
            return super.getRowHeight(tableId);
    }

    /**
     * {@inheritDoc}
     */
    public void refresh() {
        // Order matters: the layout is updated first, then the row height and content height, then
        // the viewport.
        updateLayout();
        updateRowHeight();

        updateViewport2();
    }

    /**
     * {@inheritDoc}
     */
    protected ListModel getModel() {
        return model;
    }

    /**
     * {@inheritDoc}
     */
    protected ChartComponent createCellRenderer() {
        return new ListRenderer(this);
    }

    /**
     * {@inheritDoc}
     */
    protected int computeLabelWidth() {
        // getGraphics returns null on a component that is not displayable, and the call below
        // would then fail.
        Graphics graphics = this.getGraphics();
        try {
            FontMetrics fontMetrics = graphics.getFontMetrics();
            double labelWidth = 0d;

            // compute maximum name size of labels
            for (int i=0,len=model.getSize() ; i<len ; i++) {
                labelWidth = Math.max(
                    labelWidth,
                    fontMetrics.getStringBounds(((ListItem)model.getElementAt(i)).getText(), graphics).getWidth()
                );
            }

            // In headless mode there is no real size, so the width is left uncapped; otherwise it
            // is held to 33% of the chart width.
            if (!FrontendApplication.getInstance().isHeadless()) {
                labelWidth = Math.min(labelWidth, this.getSize().width * MAX_WIDTH_RATIO);
            }

            return (int)labelWidth;
        }
        finally {
            // The graphics object obtained here is disposed, whatever the outcome.
            graphics.dispose();
        }
    }

    /**
     * Obtain the index for the first row to paint by using the given clip rectangle
     * divided by the current row height.
     *
     * @param r the clip rectangle.
     * @return the first row to paint.
     */
    protected int getFirstRow(Rectangle r) {
        int height = getBaseRowHeight();
        // A clip that starts above the content would give a negative row, so the index is clamped
        // at 0.
        return Math.max(r.y / height, 0);
    }

    /**
     * Obtain the index for the last row to paint by using the given clip rectangle
     * divided by the current row height.
     *
     * @param r the clip rectangle.
     * @return the last row to paint.
     */
    protected int getLastRow(Rectangle r) {
        int height = getBaseRowHeight();
        // Two extra rows cover a partly visible row at the bottom edge. The loop that uses this
        // excludes the end value.
        return (r.y + r.height) / height + 2;
    }

    /**
     * Paint the rows using the specified graphics object.
     *
     * @param g2d 2D graphics object to paint with.
     * @param labelWidth the width of the label column.
     * @param width the available width for the panel.
     */
    protected void paintRows(Graphics2D g2d, int labelWidth, int width) {
        Rectangle r = g2d.getClipBounds();
        int canvasWidth = r.width;
        int clipX = r.x;
        int rowHeight = getBaseRowHeight();
        int firstRow = getFirstRow(r);
        int lastRow = getLastRow(r);

        // The item width is limited by both the available width and the content height.
        int max = Math.min(width, getContentHeight());

        // for each row to paint - draw a single row
        for (int i=firstRow ; i<lastRow ; i++) {
            // Each row is painted in local coordinates with y 0 at its top, and the translation is
            // undone after the row.
            g2d.translate(0, i * rowHeight);

            // Rows past the end of the model still get a background and grid, so the visible area
            // is filled.
            boolean hasItem = (i < model.getSize());
            paintRowBackground(g2d, i, canvasWidth, clipX, labelWidth, width, hasItem);

            if (hasItem) {
                paintItem(g2d, (ListItem)model.getElementAt(i), labelWidth, max);
            }

            // draw bookmark lines on the chart if bookmarks exist
            if (getView().getBookmarks() != null) {
                paintMarkers(g2d, labelWidth, width, rowHeight);
            }

            g2d.translate(0, -i * rowHeight);
        }
    }

    /**
     * Paint the row background, frame and grid.
     *
     * @param g2d 2D graphics object to paint with.
     * @param row the row count.
     * @param canvasWidth the available width for the canvas panel.
     * @param clipX the x base coordinate or the clip rectangle.
     * @param labelWidth the width of the label column.
     * @param width the available width for the canvas.
     * @param selected <code>true</code> if the row has an item.
     */
    protected void paintRowBackground(Graphics2D g2d, int row, int canvasWidth, int clipX,
        int labelWidth, int width, boolean selected) {
        int rowHeight = getBaseRowHeight();
        // fill alternate rows with stripe color
        if (isStriped() && (row % 2 == 1)) {
            rowRect.setRect(clipX, 0d, canvasWidth, rowHeight);
            Color oldColor = g2d.getColor();
            g2d.setColor(ROW_STRIPE_COLOR);
            g2d.fill(rowRect);
            g2d.setColor(oldColor);
        }

        paintGridLines(g2d, labelWidth, width, rowHeight);

        if (hasRowLines()) {
            // the line lies two pixels above the row bottom
            int scaledHeight = rowHeight - 2;

            Color oldColor = g2d.getColor();
            g2d.setColor(selected ? SELECTED_LINE_COLOR : LINE_COLOR);

            Line2D line = getLine();
            line.setLine(clipX, scaledHeight, clipX + canvasWidth, scaledHeight);
            g2d.draw(line);

            // restore color
            g2d.setColor(oldColor);
        }
    }
    
    /**
     * Show a tooltip with the current time position.
     */
    protected void showTimeTooltip(Point point) {
        String tooltip = null;
        String timeInfo = getTimeText(point);
        if (timeInfo != null) {
            tooltip = "time: " + timeInfo;
        }

        getViewContext().getTooltipHolder().setTooltip(tooltip);
    }

    /**
     * Update the row height.
     */
    private void updateRowHeight() {
        int rowHeight = getBaseRowHeight();

        // The content height grows by one row per item, so an empty model gives a height of 0.
        setContentHeight(model.getSize() * rowHeight);

        this.rowHeight = rowHeight;
        // This caches ten times the row height for getScaledRowHeight.
        this.scaledRowHeight = this.rowHeight * 10;
    }
}
