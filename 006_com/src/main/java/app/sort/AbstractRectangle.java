/*
 * Base for boundable shapes: setBounds keeps the position as given but rounds width and height up,
 * and getBounds truncates all four values to ints.
 */
package app.sort;

import app.layout3.Boundable;

import java.awt.Rectangle;

abstract class AbstractRectangle implements Boundable {

    protected double x, y;
    protected double width, height;

    public void setBounds(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = Math.ceil(w);
        this.height = Math.ceil(h);
    }

    public Rectangle getBounds() {
        return new Rectangle((int)x, (int)y, (int)width, (int)height);
    }
}
