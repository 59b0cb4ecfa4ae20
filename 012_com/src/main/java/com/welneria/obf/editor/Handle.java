/*
 * Keeps the position and selected flag of one draggable point belonging to a BaseEdge, and
 * notifies that owner after every position change. Selection changes reach the owner's diagram
 * only when the flag actually flips and a diagram exists. It also offers click-radius and
 * rectangle hit tests, and draws itself as a marker of four small squares.
 */
package com.welneria.obf.editor;

import com.welneria.obf.graph.base.Edge;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class Handle {

    private BaseEdge owner;
    double x;
    double y;
    private boolean selected;

    public Edge getItem() {
    	return owner.getEdge();
    }

    /**
     * sets the x/y
     * @param x double
     * @param y double
     */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
        owner.notifyChanged();
    }

    public void translate(double dx, double dy)  {
        x += dx;
        y += dy;
        // The owner gets the position held before the move, recovered as x-dx and y-dy, before the
        // general change notice.
        owner.onHandleMoved(this, x-dx,y-dy);
        owner.notifyChanged();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean kind) {
        if ( kind != selected ) {
            selected = kind;
            Diagram diagram = owner.getDiagram();
            if ( diagram != null  )
                diagram.onHandleChanged( this );
        }
    }

    void setX(double x) {
        setPosition(x, y);
    }

    void setY(double y) {
        setPosition(x, y);
    }

    public boolean isNear(double x, double y)  {
        // Compares squared distances, so no square root is needed: a point 3 right and 4 down
        // gives 9+16=25, which is not below 25 and so is not near.
        return (this.x-x)*(this.x-x) + (y-this.y)*(y-this.y) < 5*5;
    }

    public boolean isInRect(double x, double y, double w, double h) {
        return this.x <= x+w && this.x >= x &&
                this.y <= y+h && this.y >= y;
    }

	public void paint(Graphics2D g) {
		paintMarker(g, x, y, Color.black);
	}

	public static void paintMarker(Graphics2D g, double x, double y) {
		paintMarker(g, x, y, Color.black);
	}

	public static void paintMarker(Graphics2D g, double x, double y, Color color) {
		Color old = g.getColor();
		// The rectangle is a shared instance from ShapeCache and is overwritten here; color and
		// stroke are put back at the end.
		Rectangle2D.Double rect = ShapeCache.getInstance().rect;
		rect.height = 4;
		rect.width = 4;

		Stroke oldStroke = g.getStroke();
		g.setStroke(Strokes.HANDLE);

		g.setColor(color);
		// Four 4x4 squares at offsets -5 and +1 leave a 2-unit gap centred on (x,y).
		rect.x = x-5;
		rect.y = y-5;
		g.fill(rect);
		rect.x = x+1;
		rect.y = y+1;
		g.fill(rect);
					rect.x = x-5;
					rect.y = y+1;
		g.fill(rect);
					rect.x = x+1;
					rect.y = y-5;
		g.fill(rect);

		g.setColor(old);
		g.setStroke(oldStroke);
	}

	/**
     * Create a Handle
     */
    protected Handle(BaseEdge owner, double x, double y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return new StringBuffer().append("(").append(x).append(' ').
                append(y).append(')').toString();
    }
}
