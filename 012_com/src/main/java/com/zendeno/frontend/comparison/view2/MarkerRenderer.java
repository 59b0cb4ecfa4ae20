/*
 * Draws each comparison series with the base graph's lines and then overlays a marker at every
 * point. The marker shape comes from the view's comparison settings: a square outline drawn with a
 * 2-pixel stroke, an antialiased filled circle, or nothing. Series labels are numbered from 1 and
 * add the file name of the snapshot at that position. The horizontal extent is the profile's
 * sample count. The legend and series names are shown and the axis is hidden.
 */
package com.zendeno.frontend.comparison.view2;

import com.zendeno.core.data.DataSeries;
import com.zendeno.frontend.chart.StandardGraph;
import com.zendeno.frontend.chart.options.MarkerShape;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.SnapshotFile;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Renderer for the feed graph.
 */
public class MarkerRenderer extends StandardGraph<ComparisonWindow> {

    //#################################################################################################################
    // Instance data
    //#################################################################################################################

    /** The model that provides comparison data. */
    private ComparisonView model;

    /**
     * Created once per renderer and used only for rectangle outlines.
     */
    private Stroke stroke2 = new BasicStroke(2.0f);

    //#################################################################################################################
    // Constructor
    //#################################################################################################################

    public MarkerRenderer(ComparisonView model) {
        super(model);
        this.model = model;
    }

    //#################################################################################################################
    // Overwritten methods
    //#################################################################################################################

    protected boolean
    isLegendVisible() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected int
    getMaxWidth() {
        // The width bound follows the profile's sample count, so it changes with the loaded data.
        return model.getProfile().getSampleCount();
    }

    protected boolean
    isAxisVisible() {
        return false;
    }

    protected boolean
    showSeriesName() {
        return true;
    }

    protected String
    getSeriesLabel(int i) {
        // Labels count from 1 while the list counts from 0. For example, i = 2 gives "2 (" plus
        // the second snapshot's file name and ")". An i of 0 or past the end falls back to the
        // base label.
        List snapshots = model.getModel().getInfo().getSnapshots();

        if (i < 1 || i > snapshots.size())
            return super.getSeriesLabel(i);

        SnapshotFile file = (SnapshotFile)snapshots.get(i - 1);

        // Index and file name
        return String.valueOf(i) + " (" + file.getFile().getName() + ")";
    }

    /**
     * {@inheritDoc}
     */
    protected void
    drawSegments(DataSeries series, Graphics2D g2, StandardGraph.Polyline polyline) {
        // The lines are drawn first so the markers paint over them.
        super.drawSegments(series, g2, polyline);

        // Color, stroke and antialiasing hint are saved here because they are changed below and
        // must be restored for later drawing on the same Graphics2D.
        Color        color  = g2.getColor();
        Stroke        stroke = g2.getStroke();
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g2.setColor(series.getColor());

        // Find marker shape to render
        MarkerShape shape = model.createOptions().getMarkerShape();

        // Only the setting the chosen shape needs is changed: antialiasing for circles, the
        // thicker stroke for squares.
        if (shape == MarkerShape.CIRCLE)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        else if (shape == MarkerShape.RECT)
            g2.setStroke(stroke2);

        // The loop is bounded by polyline.count rather than by the array lengths.
        for (int i = 0 ; i < polyline.count ; ++i) {
            int x = polyline.xs[i];
            int y = polyline.ys[i];

            switch (shape) {
            case RECT:
                // Centers an 8-pixel square on the point; for (100, 50) it spans 96 to 104
                // horizontally and 46 to 54 vertically.
                g2.drawRect(x - RECT_HALF,
                            y - RECT_HALF,
                            RECT_SIZE,
                            RECT_SIZE);
                break;

            case CIRCLE:
                // Centers a 10-pixel circle on the point; for (100, 50) the bounding box starts at
                // (95, 45).
                g2.fillOval(x - OVAL_HALF,
                            y - OVAL_HALF,
                            OVAL_SIZE,
                            OVAL_SIZE);
                break;

            // Any other shape adds no marker, and the base lines remain.
            default:
                break;
            }
        }

        // Restore old state
        g2.setColor(color);
        // The stroke and hint are restored even when they were not changed, which is harmless and
        // keeps the code simple.
        g2.setStroke(stroke);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
    }

    //#################################################################################################################
    // Class data
    //#################################################################################################################

    /** Size of a marker rect. */
    private static final int RECT_SIZE = 8;

    /** Half of the size of a marker rect. */
    private static final int RECT_HALF = RECT_SIZE / 2;

    /** Size of a marker oval. */
    private static final int OVAL_SIZE = 10;

    /** Half of the size of a marker oval. */
    private static final int OVAL_HALF = OVAL_SIZE / 2;
}
