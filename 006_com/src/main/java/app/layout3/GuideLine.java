/*
 * A guide line anchored at an origin point and painted with small cross handles. With
 * NodeRealizer.debugFlag off, kind 1 is a vertical line at origin.x running from start to end
 * along y; any other kind is a horizontal line at origin.y running from start to end along x. The
 * first constructor places start and end 1000 units either side of the origin, and the second
 * takes them directly. paint extends the line HANDLE_SIZE past each end and marks both ends and
 * the origin with crosses. getBounds covers that extended line, widened by HANDLE_SIZE across its
 * axis.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

public class GuideLine implements Painter {
	private final byte kind;
	private final byte flags;
	private final Point2 origin;
	private Object data;

	private double start;
	private double end;

	private double scale = 1;
	public static final byte FLAG_NONE = 0;
	public static final byte FLAG_X = 1;
	public static final byte FLAG_Y = 1;
	public static final byte FLAG_Z = 1 << 1;
	public static final byte FLAG_W = 1 << 2;
	public static final byte FLAG_V = 1 << 3;
	public static final byte FLAG_U = 1 << 4;

	/**
	 * Margin added beyond each end of the line, and also the thickness of the bounds around it.
	 */
	private static final int HANDLE_SIZE = 10;

	public GuideLine(byte kind, byte flags, Point2 origin, Object data, double scale) {
		this.kind = kind;
		this.flags = flags;
		this.origin = origin;
		this.data = data;
		this.scale = scale;

		//vertical guide: the line spans the y axis
		if (kind == 1) {
			start = origin.y - 1000;
			end = origin.y + 1000;
			if (!NodeRealizer.debugFlag)
				return;
		}
		// Example: origin.x 50 gives start -950 and end 1050.
		start = origin.x - 1000;
		end = origin.x + 1000;
	}

	public GuideLine(byte kind, byte flags, Point2 origin, double start, double end, Object data, double scale) {
		this.kind = kind;
		this.flags = flags;
		this.origin = origin;

		this.start = start;
		this.end = end;

		this.data = data;
		this.scale = scale;
	}

	public double getScale() {
		return scale;
	}

	public Point2 getOrigin() {
		return origin;
	}

	public byte getKind() {
		return kind;
	}
	public byte getFlags() {
		return flags;
	}
	public double getStart() {
		return start;
	}
	public double getEnd() {
		return end;
	}

	public void setStart(double start) {
		this.start = start;
	}
	public void setEnd(double end) {
		this.end = end;
	}

	public Rectangle getBounds() {
		Point2 pos = getOrigin();
		Line2D line;
		if (kind == 1) {
			// Example: origin.x 100, start 0 and end 200 give the segment from (95, -10) to (105,
			// 210). Its bounding rectangle is returned: x 95, y -10, width 10, height 220.
			line = new Line2D.Double(pos.x - HANDLE_SIZE / 2d, start - HANDLE_SIZE, pos.x + HANDLE_SIZE / 2d, end + HANDLE_SIZE);
			if (!NodeRealizer.debugFlag)
				return line.getBounds();
		}
		line = new Line2D.Double(start - HANDLE_SIZE, pos.y - HANDLE_SIZE / 2d, end + HANDLE_SIZE, pos.y + HANDLE_SIZE / 2d);
		return line.getBounds();
	}

	public void paint(Graphics2D g) {
		Point2 pos = getOrigin();
		double x = pos.x;
		double y = pos.y;

		Line2D line;
		if (kind == 1) {
			line = new Line2D.Double(x, start - HANDLE_SIZE, x, end + HANDLE_SIZE);
			drawCross(g, x, start);
			drawCross(g, x, end);
			if (!NodeRealizer.debugFlag) {
				g.draw(line);
				drawCross(g, x, y);
				return;
			}
		}
		line = new Line2D.Double(start - HANDLE_SIZE, y, end + HANDLE_SIZE, y);
		drawCross(g, start, y);
		drawCross(g, end, y);
		g.draw(line);
		drawCross(g, x, y);
	}

	/**
	 * Draws an X made of two diagonals, 6 units across, centred on (x, y).
	 */
	static void drawCross(Graphics2D g, double x, double y) {
		g.draw(new Line2D.Double(x - 3, y - 3, x + 3, y + 3));
		g.draw(new Line2D.Double(x - 3, y + 3, x + 3, y - 3));
	}
	public Object getData() {
		return data;
	}
}
