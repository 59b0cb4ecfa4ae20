// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.util), written only with the members this project calls.
package com.jidesoft.chart.util;

import com.jidesoft.chart.Chart;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Chart helpers. */
public final class ChartUtils {
    private ChartUtils() {
    }

    /** The chart painted into an image of its current size (at least 1x1). */
    public static BufferedImage createImage(Chart chart) {
        int w = Math.max(1, chart.getWidth());
        int h = Math.max(1, chart.getHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            chart.paint(g);
        } finally {
            g.dispose();
        }
        return image;
    }
}
