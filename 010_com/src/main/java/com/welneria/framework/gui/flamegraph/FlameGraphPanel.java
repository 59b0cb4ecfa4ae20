/*
 * Draws a flame graph from a FlameGraphModel inside a zoomable, scrollable panel, and converts
 * between mouse points, graph entries and on-screen rectangles. Layout uses unscaled units: each
 * row is ROW_HEIGHT tall, the content is inset by PADDING, and a node spans its fraction of the
 * current root times the drawable width. GuiUtils scale and unscale calls translate to screen
 * pixels and viewport offsets. paintRows picks the visible rows, and paintRow draws each through
 * drawNode, with the model's highlight as a gradient on top. setFitMode shares the fit flag with
 * the zoom machinery.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.zoom.ZoomCanvas;
import com.welneria.framework.gui.zoom.ZoomPosition;
import com.welneria.framework.gui.zoom.ZoomScaling;
import com.welneria.framework.gui.zoom.ZoomScrollPane;
import com.welneria.framework.gui.zoom.ZoomViewport;
import com.welneria.framework.gui.zoom.ZoomablePanel;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;

public class FlameGraphPanel<F extends FlameNode> extends ZoomablePanel implements FlameGraphView<F>
{
    /**
     * Row height in unscaled pixels; hit testing, entry bounds, content height and scroll
     * increments all derive from it, so they stay consistent.
     */
    private static final int ROW_HEIGHT = 16;
    /**
     * Inset around the graph; it is subtracted twice from the zoomed width to get the drawable
     * width.
     */
    public static final int PADDING = 10;
    private static final int MARGIN = 10;
    private static final int GAP = 2;
    /**
     * Unscaled distance over which the highlight fades out on each side of the highlighted node.
     */
    private static final int HIGHLIGHT_MARGIN = 30;

    private static final Color HIGHLIGHT_COLOR = new LightOrDarkColor(new Color(126, 243, 174, 128), new Color(24, 179, 84, 128));
    /**
     * Fully transparent copy of the GuiUtils text color, used for both outer stops of the
     * highlight gradient.
     */
    private static final Color TRANSPARENT_COLOR = new Color(GuiUtils.getLazyTextColor().getRed(), GuiUtils.getLazyTextColor().getGreen(), GuiUtils.getLazyTextColor().getBlue(), 0);
    /**
     * One color per stop built in paintRow: transparent, solid highlight across the node, then
     * transparent again.
     */
    private static final Color[] GRADIENT_COLORS = { TRANSPARENT_COLOR, HIGHLIGHT_COLOR, HIGHLIGHT_COLOR, TRANSPARENT_COLOR };

    private FlameGraphModel<F> model;
    /**
     * Fit-mode flag returned by isFitMode; the panel starts in fit mode.
     */
    private boolean active = true;

    /**
     * The model is assigned before the inherited setup calls run.
     */
    public FlameGraphPanel(FlameGraphModel<F> model)
    {
        this.model = model;
        initState();
        setUpComponents();
    }

    public FlameGraphModel<F> getModel()
    {
        return model;
    }

    /**
     * Hides the zoom reset button, which setFitMode shows only outside fit mode, and anchors the
     * viewport at ZoomPosition.BOTTOM.
     */
    @Override
    protected void createViewport()
    {
        super.createViewport();
        getZoomResetAction().setButtonVisible(false);
        getViewport().setPosition(ZoomPosition.BOTTOM);
    }

    /**
     * One unit scroll step moves one row, in screen pixels.
     */
    @Override
    public int getUnitIncrement(int direction)
    {
        return GuiUtils.scaleInt(ROW_HEIGHT);
    }

    /**
     * One block scroll step moves ten rows.
     */
    @Override
    public int getBlockIncrement(int direction)
    {
        return GuiUtils.scaleInt(ROW_HEIGHT * 10);
    }

    /**
     * On any axis, zoom is capped while the zoomed content is narrower than the scroll pane.
     */
    @Override
    protected boolean isZoomCapped(int axis)
    {
        return getZoomedWidth() < getViewport().getScrollPane().getWidth();
    }

    /**
     * Besides the base check, zooming in also requires the zoomed width to exceed the scroll pane
     * width.
     */
    @Override
    protected boolean canZoomIn()
    {
        return super.canZoomIn() && getZoomedWidth() > getViewport().getScrollPane().getWidth();
    }

    @Override
    public boolean isFitMode()
    {
        return active;
    }

    /**
     * Going from non-fit to fit mode resets the zoom level to 0 before the flag changes; the reset
     * button is visible only outside fit mode.
     */
    @Override
    public void setFitMode(boolean val)
    {
        if (val && !active) setZoomLevel(0);
        active = val;
        getZoomResetAction().setButtonVisible(!active);
        updateButtons();
    }

    /**
     * 10 raised to the initial exponent, so 10^6 = 1000000 with the exponent below.
     */
    @Override
    protected int getFitSize()
    {
        return (int) Math.pow(10, getInitialExponent());
    }

    @Override
    protected int getInitialExponent()
    {
        return 6;
    }

    @Override
    protected boolean isZoomEnabled()
    {
        return true;
    }

    @Override
    public int getMargin()
    {
        return MARGIN;
    }

    @Override
    public JComponent computeZoomExponent()
    {
        return getViewport().getScrollPane();
    }

    /**
     * One ROW_HEIGHT per model row plus PADDING above and below; e.g. 20 rows give 16 * 20 + 20 =
     * 340 unscaled pixels.
     */
    @Override
    public void updateSize2()
    {
        setContentHeight(ROW_HEIGHT * model.getRows().size() + 2 * PADDING);
        refreshPointer();
        getViewport().refreshLayout();
    }

    @Override
    protected void onLayoutComplete()
    {
        // After the base layout, the button bar is placed on a new row, stretched horizontally and
        // pushed to the right.
        add(createButtonBar(), "newline unrel, growx, gapleft push");
    }

    @Override
    protected boolean isPointerInside()
    {
        return model.isActive();
    }

    @Override
    protected boolean usesAutoFit()
    {
        return true;
    }

    /**
     * view is in unscaled units and is scaled before scrolling.
     */
    @Override
    public void setViewBounds(Rectangle view)
    {
        getViewport().getScrollPane().scrollToRect(GuiUtils.scaleRectangle(view));
    }

    /**
     * Ignores null; otherwise scrolls to make visible the full-width strip of the selected row,
     * converted to screen pixels.
     */
    @Override
    public void setHighlightBounds(FlameGraph.Entry<F> selection)
    {
        if (selection == null) return;
        Rectangle view = new Rectangle(0, GuiUtils.scaleInt(getEntryY(selection)), GuiUtils.scaleInt(getZoomedWidth()), GuiUtils.scaleInt(ROW_HEIGHT));
        getViewport().getScrollPane().scrollToRect(view);
    }

    @Override
    public FlameGraph.Entry<F> getEntryAt(Point point)
    {
        ZoomViewport viewport = getViewport();
        // Row index comes from the unscaled y plus the vertical offset, minus the top padding;
        // e.g. y = 50 with offset 0 gives (50 - 10) / 16 = 2.
        int row = (GuiUtils.unscaleInt(point.y) - PADDING + GuiUtils.unscaleInt(viewport.getOffsetY())) / ROW_HEIGHT;
        if (row < 0 || row > model.getRows().size() - 1) return null;
        FlameRow<F> rowObj = model.getRow(row);
        int x = GuiUtils.unscaleInt(point.x);
        // Asks the row for a node covering the one-pixel span from x to x + 1, given as fractions
        // of the drawable width relative to the current root.
        FlameNode node = rowObj.getNodeAt(toFraction(x), toFraction(x + 1), model.getRoot());
        if (node != null) return new FlameGraph.Entry<F>((F) node, row);
        return null;
    }

    /**
     * The node's rectangle in unscaled view coordinates, widened by one pixel on each side: x =
     * PADDING + fraction * drawableWidth - 1 - horizontal offset, and width = fraction *
     * drawableWidth + 2.
     */
    @Override
    public Rectangle getEntryBounds(FlameGraph.Entry<F> entry)
    {
        F node = entry.node;
        int drawableWidth = getDrawableWidth();
        FlameNode root = model.getRoot();
        int x = PADDING + (int) (node.getRelativeX(root) * drawableWidth) - 1
                - GuiUtils.unscaleInt(getViewport().getOffsetX());
        int width = (int) (node.getRelativeWidth(root) * drawableWidth) + 2;
        return new Rectangle(x, getEntryY(entry), width, ROW_HEIGHT);
    }

    @Override
    public void activate()
    {
        // Fit mode is switched on and applied only if it is currently off.
        if (!isFitMode())
        {
            setFitMode(true);
            applyFitMode();
        }
    }

    /**
     * Computes the entry's unscaled bounds the way drawNode does and scrolls each axis only when
     * the node is not fully inside the view. It then highlights the entry and has the model show
     * the node at its left edge, at the bottom of its row, relative to the view.
     */
    @Override
    public void scrollToEntry(FlameGraph.Entry<F> entry)
    {
        F node = entry.node;
        FlameNode root = model.getRoot();

        float left = node.getRelativeX(root);
        float width = node.getRelativeWidth(root);
        int drawableWidth = getDrawableWidth();
        // Same width rule as drawNode: two pixels of gap, with at least one pixel left.
        int w = (int) Math.max(1, width * drawableWidth - 2);
        int x = (int) (left * drawableWidth + PADDING);
        int y = entry.row * ROW_HEIGHT + PADDING;

        ZoomViewport viewport = getViewport();
        int unscaledOffsetX = GuiUtils.unscaleInt(viewport.getOffsetX());
        int unscaledOffsetY = GuiUtils.unscaleInt(viewport.getOffsetY());
        ZoomScrollPane scrollPane = viewport.getScrollPane();
        int viewWidth = scrollPane.getWidth();
        int viewHeight = scrollPane.getHeight();

        // Scrolling puts the node 20% of the view width from the left, clamped at 0; e.g. x = 900
        // with a view 500 wide sets the bar to the scaled value of 800.
        if (x < unscaledOffsetX || (x + w) > unscaledOffsetX + viewWidth)
        {
            viewport.getHorizontalBar().setValue(GuiUtils.scaleInt(Math.max(0, (int) (x - viewWidth * 0.2d))));
            model.update();
        }
        // The vertical bar follows the same 20% rule, measured from the row top.
        if (y < unscaledOffsetY || (y + ROW_HEIGHT) > unscaledOffsetY + viewHeight)
        {
            viewport.getVerticalBar().setValue(GuiUtils.scaleInt(Math.max(0, (int) (y - viewHeight * 0.2d))));
            model.update();
        }

        model.setHighlight(entry);
        model.showNodeAt(node, new Point(x - unscaledOffsetX, y - unscaledOffsetY + ROW_HEIGHT));
        model.repaint();
    }

    @Override
    public void refreshView()
    {
        getViewport().refresh();
    }

    /**
     * Converts an unscaled view x into a fraction of the drawable width by adding the horizontal
     * offset and removing the left padding; e.g. offset 0, x = 110 and width 1000 give 0.1.
     */
    private float toFraction(int x)
    {
        return 1.0f * (GuiUtils.unscaleInt(getViewport().getOffsetX()) + x - PADDING) / getDrawableWidth();
    }

    /**
     * Zoomed width minus PADDING on both sides; node fractions are multiplied by this value.
     */
    private int getDrawableWidth()
    {
        return getZoomedWidth() - 2 * PADDING;
    }

    /**
     * Unscaled top of the entry's row, relative to the visible area.
     */
    private int getEntryY(FlameGraph.Entry<F> entry)
    {
        return PADDING + ROW_HEIGHT * entry.row - GuiUtils.unscaleInt(getViewport().getOffsetY());
    }

    @Override
    public void paintRows(ZoomCanvas canvas, Graphics2D g)
    {
        // Scaling and translating by PADDING first lets drawing use unscaled coordinates with the
        // padding as origin; getVisibleRect then subtracts this translation.
        ZoomScaling.scale(g);
        g.translate(PADDING, PADDING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle rect = getVisibleRect(g);
        List<FlameRow<F>> rows = model.getRows();
        if (rows == null || rows.isEmpty()) return;
        // Rows that intersect the visible rect; e.g. y = 40 and height 100 give rows 2 through 140
        // / 16 = 8, clamped to the list.
        int firstRow = Math.max(0, rect.y / ROW_HEIGHT);
        int lastRow = Math.min(rows.size() - 1, (rect.y + rect.height) / ROW_HEIGHT);
        FlameGraph.Entry<F> highlight = model.getHighlight();
        // The highlight affects the painted area only when its row is among those painted.
        boolean hasSelection = highlight != null && highlight.row >= firstRow && highlight.row <= lastRow;
        if (hasSelection)
        {
            // widen the painted area so that the highlight gradient is covered
            int drawableWidth = getDrawableWidth();
            FlameNode root = model.getRoot();
            float highlightLeft = highlight.node.getRelativeX(root) * drawableWidth - HIGHLIGHT_MARGIN;
            float highlightRight = (highlight.node.getRelativeX(root) + highlight.node.getRelativeWidth(root)) * drawableWidth + HIGHLIGHT_MARGIN;
            // The rect grows only when the widened highlight overlaps it; rect.add includes each
            // point, and both points use rect.y, so the height is unchanged.
            if (highlightLeft < rect.getX() + rect.getWidth() && rect.getX() < highlightRight)
            {
                rect.add(new Point((int) highlightLeft, rect.y));
                rect.add(new Point((int) highlightRight, rect.y));
            }
        }

        Color oldColor = g.getColor();
        // The background fill covers the widened rect, so the gradient's fade zones sit on a
        // freshly cleared area.
        g.setColor(GuiUtils.getLazyTextColor());
        g.fill(rect);
        g.setColor(oldColor);

        for (int i = firstRow; i <= lastRow; ++i)
        {
            // Each row gets its own Graphics copy, so font, paint and clip changes in paintRow do
            // not carry over to later rows.
            paintRow(i, rect, (Graphics2D) g.create());
        }
    }

    // Visible area in unscaled coordinates, corrected for the current translation.
    private Rectangle getVisibleRect(Graphics2D g)
    {
        // Uses the rectangle ZoomCanvas stores as a rendering hint when it exists, removes the
        // transform's translation divided by its scale, and unscales the result; otherwise falls
        // back to the clip bounds.
        Rectangle visibleRect = (Rectangle) g.getRenderingHint(ZoomCanvas.VISIBLE_RECT_KEY);
        if (visibleRect != null)
        {
            AffineTransform transform = g.getTransform();
            return new Rectangle((int) GuiUtils.unscaleValue(visibleRect.getX() - GuiUtils.scaleValue(transform.getTranslateX()) / transform.getScaleX()),
                                 (int) GuiUtils.unscaleValue(visibleRect.getY() - GuiUtils.scaleValue(transform.getTranslateY()) / transform.getScaleY()),
                                 GuiUtils.unscaleInt((int) visibleRect.getWidth()),
                                 GuiUtils.unscaleInt((int) visibleRect.getHeight()));
        }
        return g.getClipBounds();
    }

    /**
     * Computes a node's unscaled rectangle within the row without painting; with a null Graphics,
     * drawNode skips the clip test and all drawing, and a lastRectVal of -1 matches no
     * non-negative x.
     */
    public Rectangle2D.Float getRowBounds(int row, F node)
    {
        int y = row * ROW_HEIGHT;
        Rectangle2D.Float rect = new Rectangle2D.Float();
        drawNode(node, y, rect, getDrawableWidth(), 0, 0, 0, null, -1);
        return rect;
    }

    /**
     * Draws plain nodes first and nodes that have a border color last, so their outlines stay
     * visible, then the highlight gradient with the highlighted node redrawn on top.
     */
    private void paintRow(int row, Rectangle clip, Graphics2D g)
    {
        setRowFont(g);
        FontMetrics metrics = g.getFontMetrics();
        // The text baseline sits descent + 1 above the bottom of the row.
        int descent = metrics.getDescent() + 1;

        int drawableWidth = getDrawableWidth();
        int y = row * ROW_HEIGHT;
        Rectangle2D.Float rect = new Rectangle2D.Float();
        FlameRow<F> flameRow = model.getRow(row);
        // The clip is turned into fractions of the drawable width so drawNode can compare it
        // directly with node fractions; e.g. clip.x = 250 at width 1000 gives 0.25.
        double clipX = 1.0d * clip.x / drawableWidth;
        double clipWidth = 1.0d * clip.width / drawableWidth;
        // nodes with a border are drawn after all other nodes
        List<F> borderedNodes = null;
        // Avoid drawing multiple empty rects
        int lastRectVal = -1;
        // lastRectVal passes from each drawNode call to the next, plain and bordered nodes alike.
        for (F node : flameRow.getNodes())
        {
            if (model.getBorderColor(node) != null)
            {
                if (borderedNodes == null) borderedNodes = new ArrayList<F>();
                borderedNodes.add(node);
            }
            else
            {
                lastRectVal = drawNode(node, y, rect, drawableWidth, descent, clipX, clipWidth, g, lastRectVal);
            }
        }
        if (borderedNodes != null)
        {
            for (F node : borderedNodes)
            {
                lastRectVal = drawNode(node, y, rect, drawableWidth, descent, clipX, clipWidth, g, lastRectVal);
            }
        }
        FlameGraph.Entry<F> highlight = model.getHighlight();
        if (highlight != null && highlight.row == row)
        {
            Rectangle2D.Double rect2 = new Rectangle2D.Double(0, y, drawableWidth, ROW_HEIGHT);
            F node = highlight.node;
            FlameNode root = model.getRoot();
            float left = node.getRelativeX(root);
            // Keeps the width positive (1e-6, or whatever remains up to 1) so stop1 and stop2 stay
            // apart.
            float width = Math.max(Math.min(1e-6f, 1 - left), node.getRelativeWidth(root));
            float delta = 0.01f * width;
            float right = left + width;
            float gradientLeft = 1.0f * HIGHLIGHT_MARGIN / getDrawableWidth();
            // Fade in starts HIGHLIGHT_MARGIN before the node, full color runs from 1% of the
            // width inside each edge, and fade out ends HIGHLIGHT_MARGIN after, clamped to 0..1;
            // e.g. left 0.4, width 0.2, margin 0.03 give 0.37, 0.402, 0.598, 0.63.
            float stop0 = Math.max(0, left - gradientLeft);
            float stop1 = left + delta;
            float stop2 = right - delta;
            float stop3 = Math.min(1, right + gradientLeft);
            float[] stops = new float[] { stop0, stop1, stop2, stop3 };
            // Paints only when the gradient span overlaps the clip; the node is then redrawn so it
            // sits above the translucent fill.
            if (stop0 < clipX + clipWidth && stop3 > clipX)
            {
                LinearGradientPaint paint = new LinearGradientPaint(0, 0, drawableWidth, 0, stops, GRADIENT_COLORS);
                g.setPaint(paint);
                g.fill(rect2);
                drawNode(node, y, rect, drawableWidth, descent, clipX, clipWidth, g, lastRectVal);
            }
        }
    }

    /**
     * Places the node in the row by its fraction of the root. When painting, a node outside the
     * clip returns 0. A one-pixel node at the same integer x as the previous one returns
     * lastRectVal unchanged. Otherwise it returns its integer x if one pixel wide, else -1. rect
     * is reused and ends up holding the node's bounds, inset by one pixel when a border is drawn.
     */
    protected int drawNode(F node, int y, Rectangle2D.Float rect, int drawableWidth, int descent, double clipX,
                           double clipWidth, Graphics2D g, int lastRectVal)
    {
        FlameNode root = model.getRoot();
        float left = node.getRelativeX(root);
        float width = node.getRelativeWidth(root);

        if (g != null && (left > clipX + clipWidth || clipX > left + width)) return 0;

        // Two pixels are removed for the gap between neighbours, with a floor of one; e.g.
        // fraction 0.001 at 1000 pixels gives max(1, -1) = 1.
        float w = Math.max(1.0f, width * drawableWidth - 2.0f);
        float x = left * drawableWidth;
        // A height of ROW_HEIGHT - 1 leaves a one-pixel gap between rows.
        rect.setRect(x, y, w, ROW_HEIGHT - 1);
        if (w == 1.0f && (int) x == lastRectVal) return lastRectVal;
        if (g != null)
        {
            Color color = model.getNodeColor(node);
            g.setColor(color);
            g.fill(rect);
            Shape clip = g.getClip();
            // Clipping to the node cuts a long label at the node's edge; the previous clip is
            // restored afterwards.
            g.setClip(rect);
            // Labels are drawn only on nodes wider than ten pixels.
            if (w > 10.0f)
            {
                Color fontColor = model.getTextColor(color);
                g.setColor(fontColor);
                g.drawString(node.getLabel(), x + 2.0f, (float) (y + ROW_HEIGHT - descent));
            }
            g.setClip(clip);
            Color borderColor = model.getBorderColor(node);
            if (borderColor != null)
            {
                g.setColor(borderColor);
                // The border is inset by one pixel on every side so the stroke stays inside the
                // node.
                rect.width -= 2.0f;
                rect.height -= 2.0f;
                rect.x += 1.0f;
                rect.y += 1.0f;
                g.draw(rect);
            }
        }
        // If this is min width then return it as lastRectVal
        return w == 1.0f ? (int) x : -1;
    }

    private void setRowFont(Graphics2D g)
    {
        int FONT_SIZE = 12;
        Font font = g.getFont();
        // Derives a plain 12-point font unless the current font already has size 12, in which case
        // that font and its style are kept.
        if (font.getSize() != FONT_SIZE) g.setFont(font.deriveFont(Font.PLAIN, FONT_SIZE));
    }

    @Override
    protected void setMousePosition(Point mousePosition)
    {
        // The base class handles the position first, then the model receives the same point.
        super.setMousePosition(mousePosition);
        model.setMousePosition(mousePosition);
    }

    /**
     * Subclasses may return false to leave out the back and reset-root buttons.
     */
    protected boolean hasButtons()
    {
        return true;
    }

    @Override
    protected void addButtons(Box box)
    {
        // Button order: back, reset root, a spacer whose visibility follows the back button,
        // colorize, then zoom level, fit and zoom-in when zoomable.
        if (hasButtons())
        {
            JButton backButton = model.getPreviousRootAction().createButton(false);
            box.add(backButton);
            box.add(model.getResetRootAction().createButton(false));
            box.add(GuiUtils.bindVisibility(Box.createHorizontalStrut(5), backButton));

        }
        box.add(model.getColorizeGraphAction().createButton(false));
        box.add(Box.createHorizontalStrut(5));
        if (isZoomable())
        {
            box.add(getZoomLevelButton());
            box.add(GuiUtils.bindVisibility(Box.createHorizontalStrut(5), getZoomLevelButton()));
            box.add(getFitButton());
            box.add(getZoomInButton());
        }
    }
}
