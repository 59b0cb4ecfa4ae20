/*
 * Graph base that paints one row per element of a Swing list model, with row height in pixels
 * taken from the subclass's computeScales. refreshView recalculates, then resizes the panel to
 * rows times row height and sets the vertical scroll increments from it. paintContent translates
 * the graphics to each visible row, lets paintRow draw the background, selection and bottom line,
 * and lets the subclass paint the item. The label column is a separate ListRowPainter layer that
 * reuses paintRow, getFirstRow and getLastRow, so both sides share the same row geometry.
 * getTotalCount returns the label column width measured from the row labels.
 */
package com.zendeno.frontend.d.b.charts;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.scroll.RowHeader;
import com.welneria.framework.gui.scroll.ScrollPane;
import com.welneria.framework.gui.scroll.Viewport;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.model2.ItemFilter;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Graph that shows one row per element of a list model, with the label of
 * each element painted next to the graph.
 */
public abstract class AbstractListView extends IntervalSelectionGraph implements ListDataListener {

    /**
     * Background for odd rows, used only when createScrollPane returns true.
     */
    public static final Color ALTERNATE_ROW_COLOR = new Color(210, 210, 210);

    /**
     * Bottom line color under rows that have an item; rows past the model end use the light color.
     */
    private static final Color DARK_LINE_COLOR = new Color(64, 64, 64);
    /**
     * This refers to the inherited LIGHT_GRAY.
     */
    private static final Color LIGHT_LINE_COLOR = TimelinePanel.LIGHT_GRAY;

    /**
     * In non-console mode the label column is capped at this fraction of the component width.
     */
    private static final double MAX_WIDTH_RATIO = 0.33;

    private ListModel model;

    /**
     * Both increments are set by updateSize and stay 0 until it first runs.
     */
    private int unitIncrement;
    private int blockIncrement;

    /**
     * Scratch rectangle reused for every background fill, so painting does not allocate per row.
     */
    private Rectangle2D rowRect;
    /**
     * Used only to measure label widths in getTotalCount, never added to the component tree.
     */
    private StyledLabel measureLabel;

    protected AbstractListView(AbstractGraphView view, ListModel model) {
        super(view);

        this.model = model;
        // The three listener callbacks below do nothing, so list changes are shown only when
        // refreshView is called.
        model.addListDataListener(this);

        rowRect = new Rectangle2D.Double();
        measureLabel = new StyledLabel();
    }

    @Override
    public void intervalAdded(ListDataEvent e) {

    }

    @Override
    public void intervalRemoved(ListDataEvent e) {

    }

    @Override
    public void contentsChanged(ListDataEvent e) {

    }

    @Override
    public int getBlockIncrement(int dir) {
        // Vertical scrolling pages by ten rows; other directions keep the base class behavior.
        return dir == SwingConstants.VERTICAL ? blockIncrement : super.getBlockIncrement(dir);
    }

    @Override
    public int getUnitIncrement(int dir) {
        return dir == SwingConstants.VERTICAL ? unitIncrement : super.getUnitIncrement(dir);
    }

    public void adjustScroll(int index) {
        int rowHeight = computeScales();

        ScrollPane sp = getChart();
        // Converts the row to visible coordinates: with index 3, row height 20 and scroll value
        // 40, y is 20.
        int y = index * rowHeight - sp.getVerticalValue();
        RowHeader rh = sp.getRowHeader();
        rh.repaintArea(new Rectangle(0, y, rh.getWidth(), rowHeight));
        Viewport vp = sp.getViewport();
        vp.repaintArea(new Rectangle(0, y, vp.getWidth(), rowHeight));
    }

    @Override
    public void refreshView() {
        // recalculate runs first so that updateSize sizes the panel from the current row height.
        recalculate();

        updateSize();
        repaintChart();
    }

    public ListModel getModel() {
        return model;
    }

    public ItemFilter getRow(int index) {
        // Elements of the model must be ItemFilter instances; anything else fails the cast.
        return (ItemFilter) model.getElementAt(index);
    }

    public int getRowAt(Point p) {
        ScrollPane sp = getChart();
        int rowHeight = computeScales();

        // Adds the scroll offset before dividing: p.y 15, scroll 40, row height 20 gives row 2;
        // computeScales must return a positive height, since it is the divisor.
        int index = (p.y + sp.getVerticalValue()) / rowHeight;
        return model.getSize() <= index ? -1 : index;
    }

    public String getRowLabel(ItemFilter item) {
        return StyledLabelUtil.format(item.getName(), true);
    }

    protected abstract int computeScales();

    protected abstract void paintItem(Graphics2D g, ItemFilter item, int start, int end);

    @Override
    protected ChartBase createSelectionLayer() {
        return new ListRowPainter(this);
    }

    @Override
    protected int getTotalCount() {
        // Despite the name, the result is the widest label width in pixels; it is 0 when
        // getGraphics returns null, as for a component that is not displayable.
        int width = 0;

        Graphics g = getGraphics();
        if (g != null) {
            try {
                for (int i = 0, n = model.getSize(); i < n; i++) {
                    String str = getRowLabel((ItemFilter) model.getElementAt(i));
                    StyledLabelBuilder.setStyledText(measureLabel, str);
                    width = Math.max(width, measureLabel.getPreferredSize().width);
                }

                if (!FrontendApplication.getInstance().isConsoleMode()) {
                    // Example: labels 80 and 150 wide on a 300-pixel component give min(150, 99),
                    // so 99.
                    width = (int) Math.min(width, getSize().width * MAX_WIDTH_RATIO);
                }
            } finally {
                // Graphics from getGraphics must be disposed by the caller, even if measuring
                // throws.
                g.dispose();
            }
        }

        return width;
    }

    protected int getFirstRow(Rectangle rect) {
        int rowHeight = computeScales();

        // Clip rectangles above the panel would give a negative row, so the result is clamped to
        // 0.
        return Math.max(rect.y / rowHeight, 0);
    }

    protected int getLastRow(Rectangle rect) {
        int rowHeight = computeScales();

        // The bound is exclusive and reaches two rows past the last partly visible one: y 30,
        // height 50, row height 20 gives 6; indices past the model size are painted as empty rows.
        return (rect.y + rect.height) / rowHeight + 2;
    }

    /**
     * The result is used here only to switch alternating row backgrounds on or off.
     */
    protected abstract boolean createScrollPane();

    protected abstract boolean hasBottomLine();

    @Override
    protected void paintContent(Graphics2D g, int start, int end) {
        Rectangle rect = g.getClipBounds();
        int width = rect.width;
        int x = rect.x;

        int rowHeight = computeScales();

        int firstIndex = getFirstRow(rect);
        int lastIndex = getLastRow(rect);

        // Items are painted only up to the graph length, while the row background still spans the
        // full range.
        int itemEnd = Math.min(end, getLength());

        for (int i = firstIndex; i < lastIndex; i++) {
            int yValue = i * rowHeight;
            // Row painting works in row-local coordinates with y 0 at the row top; the translation
            // is undone at the end of each pass.
            g.translate(0, yValue);

            boolean hasItem = i < model.getSize();
            ItemFilter item = hasItem ? (ItemFilter) model.getElementAt(i) : null;
            // A hidden item is passed as selected, so it gets the selection background.
            paintRow(g, i, width, x, start, end, hasItem, item != null && item.isHidden());

            if (item != null) {
                // Widens the item range by five times getPixelsPerUnit on each side: with 2.0,
                // start 100 and end 500 become 90 and 510.
                int indent = (int) (5 * getPixelsPerUnit());
                paintItem(g, item, start - indent, itemEnd + indent);
            }

            if (getIntervalGraph().getTimeline() != null) {
                paintIntervals(g, start, end, rowHeight);
            }

            g.translate(0, -yValue);
        }
        // The superclass paints after the rows, so its output lies on top of them.
        super.paintContent(g, start, end);
    }

    protected void paintRow(Graphics2D g, int row, int width, int startX, int start, int end, boolean hasItem, boolean selected) {
        int rowHeight = computeScales();

        if (selected) {
            fillRowBackground(startX, width, rowHeight, g, UIManager.getColor("List.selectionBackground"));
        } else if (createScrollPane() && row % 2 == 1) {
            fillRowBackground(startX, width, rowHeight, g, ALTERNATE_ROW_COLOR);
        }

        if (!selected) {
            // The selection overlay is skipped on selected rows, which already have the selection
            // background.
            paintSelection(g, start, end, rowHeight);
        }

        if (hasBottomLine()) {
            // The line sits 2 pixels above the next row's top, inside this row's band.
            int y = rowHeight - 2;
            Color color = g.getColor();
            g.setColor(hasItem ? DARK_LINE_COLOR : LIGHT_LINE_COLOR);
            Line2D line = getScratchLine();
            line.setLine(startX, y, startX + width, y);
            g.draw(line);

            g.setColor(color);
        }
    }

    private void fillRowBackground(int startX, int width, int rowHeight, Graphics2D g, Color color) {
        rowRect.setRect(startX, 0, width, rowHeight);
        Color oldColor = g.getColor();
        g.setColor(color);
        g.fill(rowRect);
        g.setColor(oldColor);
    }

    @Override
    protected void updateHover(Point p) {
        // A null message clears the status text when the point has no time.
        String text = null;

        String time = getTooltipText(p);
        if (time != null) {
            text = "time: " + time;
        }

        getSession().getStartupPage().setMessage(text);
    }

    private void updateSize() {
        int rowHeight = computeScales();

        // An empty model still gets one row of height, so the panel never has zero height.
        setPanelHeight(Math.max(1, model.getSize()) * rowHeight);
        unitIncrement = rowHeight;
        blockIncrement = unitIncrement * 10;
    }
}
