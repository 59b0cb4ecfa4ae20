/*
 * Draws a three-segment elbow connector. In HORIZONTAL mode start and end are y positions joined
 * through the horizontal midpoint; any other orientation uses them as x positions joined through
 * the vertical midpoint. Each setter calls repaint so the new line shows at once.
 */
package com.welneria.framework.gui;

import java.awt.Graphics;

import javax.swing.JComponent;

public class ElbowLine extends JComponent {
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    
    private int orientation;
    private int start;
    private int end;

    public ElbowLine(int orientation) {
        this.orientation = orientation;
    }

    public void setStart(int start) {
        this.start = start;
        repaint();
    }
    
    public void setEnd(int end) {
        this.end = end;
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (orientation == HORIZONTAL) {
            // Example: width 40, start 5, end 30 draws (0,5)-(20,5), then (20,5)-(20,30), then
            // (20,30)-(40,30).
            int mid = getWidth() / 2;
            g.drawLine(0, start, mid, start);
            g.drawLine(mid, start, mid, end);
            g.drawLine(mid, end, getWidth(), end);
        } else {
            int mid = getHeight() / 2;
            g.drawLine(start, 0, start, mid);
            g.drawLine(start, mid, end, mid);
            g.drawLine(end, mid, end, getHeight());
        }
    }
}
