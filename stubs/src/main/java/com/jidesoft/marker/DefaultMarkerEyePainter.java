// Stand-in for the commercial JIDE class of this name (com.jidesoft.marker), written only with the members this project calls.
package com.jidesoft.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints the marker eye: green when there is nothing, yellow for warnings, red for errors. */
public class DefaultMarkerEyePainter {
    public DefaultMarkerEyePainter() {
    }

    public void paint(MarkerArea markerArea, Graphics g, Rectangle rect) {
        int mode = markerArea.getMode();
        Color c = mode >= MarkerArea.MODE_ERROR ? MarkerArea.DEFAULT_ERROR_COLOR
                : mode >= MarkerArea.MODE_WARNING ? MarkerArea.DEFAULT_WARNING_COLOR : new Color(0x4CAF50);
        int size = Math.min(rect.width, rect.height) - 6;
        int x = rect.x + (rect.width - size) / 2;
        int y = rect.y + (rect.height - size) / 2;
        g.setColor(c);
        g.fillRect(x, y, size, size);
        g.setColor(c.darker());
        g.drawRect(x, y, size, size);
        if (markerArea.isInspecting()) {
            g.setColor(Color.WHITE);
            g.fillOval(x + size / 2 - 2, y + size / 2 - 2, 4, 4);
        }
    }
}
