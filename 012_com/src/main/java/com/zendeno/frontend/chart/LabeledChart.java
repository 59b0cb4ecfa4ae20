package com.zendeno.frontend.chart;

import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.GraphModel;
import com.app.ui.BorderPanel;
import com.nortatec.PreferredSizePainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chart component with a label and a time axis grid.
 */
public abstract class LabeledChart<M extends GraphModel> extends TimeUnits<M> {

    /**
     * Gap in pixels for the chart header; this file does not use it.
     */
    protected static final int HEADER_GAP = 5;

    /** the label for this component. */
    private JLabel label;

    /** the label component for this component. */
    private JPanel panel;

    /** the cached line object */
    private Line2D line;

    /**
     * Class constructor.
     *
     * @param view the view in which this chart is embedded.
     */
    public LabeledChart(GraphView<M, ?> view) {
        super(view);
        // One line object is shared by all painting methods, so painting must stay on a single
        // thread.
        this.line = new Line2D.Double();
    }

    /**
     * Create the custom cell renderer for this component.
     *
     * @return the custom cell renderer.
     */
    protected abstract ChartComponent createCellRenderer();

    /**
     * Obtain the width of one single cell.
     *
     * @return the cell width for the display area.
     */
    protected abstract int getCellWidth();
    
    /**
     * Compute the label width.
     *
     * @return the required label width.
     */
    protected abstract int computeLabelWidth();

    /**
     * Paint the time grid lines.
     *
     * @param g2d 2D graphics object to paint with.
     * @param labelWidth the width of the label column.
     * @param width the available width for the canvas.
     * @param rowHeight the row height to use.
     */
    protected void paintGridLines(Graphics2D g2d, int labelWidth, int width, int rowHeight) {
        // paint time lines
        boolean majorTicks = hasMajorTicks();
        boolean minorTicks = hasExtendedMinorTicks();
        // A value of -1 for either width means no layout yet, so nothing is painted.
        if ((majorTicks || minorTicks) && labelWidth > -1 && width > -1) {
            paintTicks(g2d, labelWidth, width, minorTicks, rowHeight);
        }
    }

    /**
     * Draw bookmarks if such exist for a given interval.
     *
     * @param g2d 2D graphics object to paint with.
     * @param labelWidth the width of the label column.
     * @param width the available width for the canvas.
     * @param rowHeight the height of the current series rows.
     */
    protected void paintMarkers(Graphics2D g2d, int labelWidth, int width, int rowHeight) {
        // The label width and width are passed as the interval bounds of the bookmark query.
        if (hasMarkers() && labelWidth > -1 && width > -1) {
            // for each bookmark in the given interval
            Iterator notes = getView().getBookmarks().getBookmarks(labelWidth, width).iterator();
            double pixelMillis = getScale();

            Color oldColor;
            Stroke oldStroke;
            while (notes.hasNext()) {
                ProfileNode notesNode = (ProfileNode)notes.next();

                // The x position is the bookmark index minus the start time, divided by the scale,
                // and is relative to the chart origin.
                int shift = (int)((notesNode.getIndex() - getStartTime()) / pixelMillis);

                line.setLine(shift, 0, shift, rowHeight);

                // save state and set attributes of the bookmark
                oldColor = g2d.getColor();
                oldStroke = g2d.getStroke();
                g2d.setColor(notesNode.getColor());
                g2d.setStroke(notesNode.getStroke());

                // draw bookmark line
                g2d.draw(line);

                // restore graphics object.
                g2d.setColor(oldColor);
                g2d.setStroke(oldStroke);
            }
        }
    }

    // overriding chart methods

    /**
     * {@inheritDoc}
     */
    protected void initComponents() {
        // The label must exist before the superclass init runs, because createComponent adds it to
        // the panel.
        this.label = new JLabel();

        super.initComponents();
    }

    /**
     * {@inheritDoc}
     */
    protected PreferredSizePainter getRenderer() {
        return createCellRenderer();
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent createComponent(int row, int col) {
        // Grid cell (1,2) holds the title panel with the label; (3,2) and (1,4) get partial
        // borders.
        if (row == 1 && col == 2) {
            panel = new JPanel(new BorderLayout());
            panel.setBackground(Color.white);
            panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 16));
            panel.add(label, BorderLayout.WEST);
            return panel;
        }
        else if (row == 3 && col == 2) {
            return new BorderPanel(true, false, false, true);
        }
        else if (row == 1 && col == 4) {
            return new BorderPanel(false, true, true, false);
        }
        else {
            return super.createComponent(row, col);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void refreshLayout() {
        super.refreshLayout();
    }

    /**
     * Set the specified label text for this list.
     *
     * @param text the text to set.
     */
    protected void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * Obtain the line object from this component.
     *
     * @return the line object from this component.
     */
    protected Line2D getLine() {
        return line;
    }

    /**
     * Draw the time axis and ticks for the given clip rectangle.
     *
     * @param g2d the 2D graphics object.
     * @param labelWidth the width of the label column.
     * @param width the available width for the canvas.
     * @param minorTicks draw minor ticks for the given zoom level.
     * @param panelHeight the height of the target panel.
     */
    private void paintTicks(Graphics2D g2d, int labelWidth, int width, boolean minorTicks, int panelHeight) {
        int tickSpan = getTickSpan();

        if (tickSpan == 0) {
            return;
        }

        // The first line is aligned down to a multiple of tickSpan, so the grid lines stay fixed
        // while scrolling.
        for (int i=labelWidth-labelWidth%tickSpan ; i<=width ; i+=tickSpan) {
            int loc = (int)(i / getScale());

            // The color is restored after each major line, which also resets the minor tick color
            // set in paintMinorTicks.
            Color oldColor = g2d.getColor();
            g2d.setColor(AXIS_COLOR);

            line.setLine(loc, 0d, loc, panelHeight);

            g2d.draw(line);

            if (minorTicks) {
                paintMinorTicks(g2d, loc, panelHeight);
            }

            g2d.setColor(oldColor);
        }
    }

    /**
     * Paint minor ticks if necessary for the current zoom level.
     *
     * @param g2d graphics object.
     * @param loc the location of the major tick (x coordinate).
     * @param panelHeight the height of the target panel.
     */
    private void paintMinorTicks(Graphics2D g2d, int loc, int panelHeight) {
        int tickSpan = getTickSpan();

        int minorTicks = getMinorInterval();

        if (isWholeSeconds() || minorTicks == 0) {
            return;
        }

        // The color is set before the spacing check, but the caller restores it either way.
        g2d.setColor(MINOR_TICK_COLOR);

        double pixelMillis = getScale();

        // only paint minor ticks if their pixel distance is 5 pixels or more
        if (minorTicks / pixelMillis < 5) {
            return;
        }

        for (int i=minorTicks ; i<tickSpan ; i+=minorTicks) {
            int minorLoc = loc + (int)(i / pixelMillis);

            line.setLine(minorLoc, 0d, minorLoc, panelHeight);

            g2d.draw(line);
        }
    }
}
