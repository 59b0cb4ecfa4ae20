// Stand-in for the commercial JIDE class of this name (com.jidesoft.marker), written only with the members this project calls.
package com.jidesoft.marker;

import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.JComponent;

/** The small square at the top of a {@link MarkerArea} that shows the overall state. */
public class MarkerEye extends JComponent {
    private final MarkerArea area;
    private DefaultMarkerEyePainter painter = new DefaultMarkerEyePainter();

    public MarkerEye(MarkerArea area) {
        this.area = area;
    }

    public DefaultMarkerEyePainter getPainter() {
        return painter;
    }

    public void setPainter(DefaultMarkerEyePainter painter) {
        this.painter = painter;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (painter != null) {
            painter.paint(area, g, new Rectangle(0, 0, getWidth(), getHeight()));
        }
    }
}
