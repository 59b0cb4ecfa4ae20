/*
 * An offset (x, y) that gets its screen position by adding the offset to the coordinates of a
 * Flags anchor, and belongs to the AbstractEdge given to setOwner. draw and contains use the same
 * 6 x 6 square centred on that position. contains and getAnchorPoint pick the edge's first anchor
 * when this port is the edge's first port, and the second anchor otherwise. The setters notify the
 * owner before storing the new value, and writeData/readData exchange the offset as two floats
 * behind a format byte.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import com.welneria.obf.graph.io.CorruptDataException;
import com.welneria.obf.graph.geom.Point2;

public class Port {

	protected double x, y;
	protected AbstractEdge owner;

	public Port() {
		this(0, 0);
	}

	public Port(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Port(Port p) {
		this(p.x, p.y);
	}

	public Port copy() {
		return new Port(x, y);
	}

	/**
	 * Maps (x, y) to (y, -x): for example, (2, 5) becomes (5, -2).
	 */
	public Port rotate() {// 90' cclockwise
		return new Port(getY(), -getX());
	}

	void setOwner(AbstractEdge edge) {
		this.owner = edge;
	}

	public AbstractEdge getOwner() {
		return owner;
	}

	public boolean intersects(Flags owner, double x1, double y1, double x2,
			double y2, Point2D point) {
		return owner.intersectsLine2(x1, y1, x2, y2, point);
	}

	public void draw(Graphics2D g, Flags owner) {
		if (AbstractEdge.isDrawable(this.owner, g)) {
			Scratch s = Scratch.getInstance();
			Rectangle2D.Double r = s.rect2;
			r.height = 6;
			r.width = 6;
			r.x = getScreenX(owner) - 3;
			r.y = getScreenY(owner) - 3;

			g.setColor(Color.black);
			g.fill(r);
		}
	}

	/**
	 * Notifies the owner that this port has changed.
	 */
	protected void notifyChanged() {
		if (owner != null) {
			owner.refresh();
		}
	}

	/**
	 * Returns true if the given location (in screen coordinates) is contained
	 * within the port.
	 */
	public boolean contains(double x, double y) {
		// owner is dereferenced without a null check, so setOwner must have been called before
		// contains or getAnchorPoint.
		if (owner.isAttached() == false) {
			return false;
		}
		Flags anchorNode;
		if (owner.getFirstPort() == this) {
			anchorNode = owner.getFirstAnchor();
		} else {
			anchorNode = owner.getSecondAnchor();
		}
		double x2 = getScreenX(anchorNode);
		double y2 = getScreenY(anchorNode);
		// Same 6 x 6 square that draw() fills.
		return (x2 - 3 <= x) && ((x2 + 3) >= x) && ((y2 - 3) <= y)
				&& ((y2 + 3) >= y);
	}

	/**
	 * Returns the anchor point for this port type.
	 */
	Point2 getAnchorPoint() {
		Flags anchorNode;
		if (owner.getFirstPort() == this) {
			anchorNode = owner.getFirstAnchor();
		} else {
			anchorNode = owner.getSecondAnchor();
		}
		double x2 = getScreenX(anchorNode);
		double y2 = getScreenY(anchorNode);
		return new Point2(x2, y2);
	}

	public void addToBounds(Rectangle2D bounds, Flags owner) {
		bounds.add(getScreenX(owner), getScreenY(owner));
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getScreenX(Flags owner) {
		return owner.getX() + x;
	}

	public double getScreenY(Flags owner) {
		return owner.getY() + y;
	}

	public void setX(double x) {
		notifyChanged();
		this.x = x;
	}

	public void setY(double y) {
		notifyChanged();
		this.y = y;
	}

	public void setLocation(double x, double y) {
		notifyChanged();
		this.x = x;
		this.y = y;
	}

	public void writeData(java.io.ObjectOutputStream s) throws IOException {
		s.writeByte(1);
		// The coordinates are narrowed to float, so any precision beyond float is lost in a
		// write/read round trip.
		s.writeFloat((float) x);
		s.writeFloat((float) y);
	}

	public void readData(java.io.ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		switch (s.readByte()) {
		// Format 0 carries one extra byte ahead of the coordinates, which is read and thrown away;
		// any leading byte other than 0 or 1 raises CorruptDataException.
		case 0:
			s.readByte();// consume an extra byte
			x = s.readFloat();
			y = s.readFloat();
			break;
		case 1:
			x = s.readFloat();
			y = s.readFloat();
			break;
		default:
			throw new CorruptDataException();
		}
	}

	public String toString() {
		return "Port: (" + getX() + ',' + getY() + ')';
	}
}
