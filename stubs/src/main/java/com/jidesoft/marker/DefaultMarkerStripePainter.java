// Stand-in for the commercial JIDE class of this name (com.jidesoft.marker), written only with the members this project calls.
package com.jidesoft.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints the markers of a {@link MarkerArea} as short colored bars along its height. */
public class DefaultMarkerStripePainter {
    public DefaultMarkerStripePainter() {
    }

    void paint(MarkerArea area, Graphics g, Rectangle rect) {
        int total = Math.max(1, area.getTotalLength());
        for (MarkerModel.Marker m : area.getMarkerModel().getMarkers()) {
            Color c = area.getMarkerColor(m.getType());
            if (c == null) {
                continue;
            }
            int y = rect.y + (int) ((long) area.positionOf(m.getStartOffset()) * (rect.height - 3) / total);
            g.setColor(c);
            g.fillRect(rect.x + 2, y, rect.width - 4, 3);
        }
    }
}
