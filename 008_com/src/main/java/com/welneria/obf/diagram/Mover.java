package com.welneria.obf.diagram;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.Vector2;

/**
 * Scrolls a Graph2DView along a direction vector each time an action event
 * arrives, and can show an arrow painter that indicates the current velocity.
 */
public class Mover implements java.awt.event.ActionListener {

	// The local velocity of the object. Used as a scale-factor to moveStep().
	private double speed = 1;
	// The number of units to advance on each moveStep() call.
	private double step;
	// The absolute, virtual velocity of the object.
	private double velocityX, velocityY;
	private Graph2DView target;
	private boolean attached;
	private Figure painter = new MoverPainter();
	// The direction the object is moving, as a normalized vector.
	private double dirX, dirY;
	// The offset from the view origin.
	private double offsetX, offsetY;
	private boolean painterShown;

	public Mover(Graph2DView graphView, double offsetX, double offsetY) {
		attach(graphView, offsetX, offsetY);
	}

	/**
	 * Resets the Mover to an initial status, use to reuse an instance.
	 * <p>
	 * <i>Note:</i> Removes the current painter.
	 */
	public void attach(Graph2DView graphView, double offsetX, double offsetY) {
		if (graphView == null) {
			return;
		}
		// Remove the last painter.
		if (painterShown) {
			if (target != null && painter != null) {
				target.removeNode(painter);
				painterShown = false;
			}
		}

		this.target = graphView;
		// setVelocity() calls target.refresh(), so target must be assigned before this call.
		setVelocity(0, 0);
		attached = true;

		// The offset is stored relative to the view origin, so getPosition() moves with scrolling.
		this.offsetX = offsetX - target.getViewOrigin().getX();
		this.offsetY = offsetY - target.getViewOrigin().getY();
		velocityX = 0;
		velocityY = 0;
		dirX = 0;
		dirY = 0;
	}

	public void setSpeed(double f) {
		speed = f;
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * The old painter is removed from the view before being replaced, so it cannot stay visible.
	 */
	public void setPainter(Figure painter) {
		// Remove the last painter.
		if (painterShown) {
			if (target != null && this.painter != null) {
				target.removeNode(this.painter);
				painterShown = false;
			}
		}
		this.painter = painter;
	}

	public Figure getPainter() {
		return painter;
	}

	/**
	 * Adds the painter to the graph.
	 */
	public void showPainter() {
		// Nothing happens before attach() has set a target.
		if (target != null) {
			if (painterShown == false && painter != null) {
				target.addSelection( painter);
				painterShown = true;
			}
			// Refresh the depicted graph.
			target.refresh();
		}
	}

	/**
	 * Removes the painter from the graph.
	 */
	public void hidePainter() {
		if (target != null) {
			if (painterShown) {
				target.removeNode( painter);
				painterShown = false;
			}
			// Refresh the graph.
			target.refresh();
		}
	}

	/**
	 * @param vx the horizontal velocity of the object
	 * @param vy the vertical velocity of the object
	 */
	public void setVelocity(double vx, double vy) {
		double vn = Math.sqrt((vx * vx) + (vy * vy));
		// set the absolute (virtual) velocity
		
		this.velocityX = vx;
		this.velocityY = vy;
		// set the object's direction (as a normalized vector)
		if (vn == 0) {
			dirX = 0;
			dirY = 0;
		} else {
			dirX = vx / vn;
			dirY = vy / vn;
		}
		// Step grows with the square root of the velocity magnitude; for example, velocity (3,4)
		// gives a magnitude of 5 and a step of speed * sqrt(5), about 2.24.
		step = this.speed * Math.sqrt(vn);
		// Throws if no target was ever attached.
		target.refresh();
	}

	/** called by a timer -- moves the view by one step,
	 * @param e a timer-event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		moveStep();
		target.refresh();
	}

	private void moveStep() {
		Point2D origin = target.getViewOrigin();
		// The view scrolls along the unit direction, so zero velocity leaves the view in place.
		double x = origin.getX() + dirX * step;
		double y = origin.getY() + dirY * step;

		target.scrollTo(x, y);
	}

	/**
	 * Direction of the virtual object, normalized.
	 */
	public Vector2 getVelocity() {
		// Returns the unit direction, not the velocity magnitude set in setVelocity().
		return new Vector2(dirX, dirY);
	}

	/**
	 * Current grid position of the object.
	 */
	public Point2 getPosition() {

		// Return the current position.
		double x = target.getViewOrigin().getX() + offsetX;
		double y = target.getViewOrigin().getY() + offsetY;
		return new Point2(x, y);
	}

	/**
	 * Basic arrow painter.
	 */
	class MoverPainter implements Figure {

		private double originX, originY;
		private Line2D line = new Line2D.Double();
		private ArrowStyle head = ArrowStyle.DEFAULT;

		public void draw(Graphics2D g) {

			// Set the origin of the line to the current position.
			originX = target.getViewOrigin().getX() + offsetX;
			originY = target.getViewOrigin().getY() + offsetY;
			// The end of the line is indicating the velocity.
			line.setLine(originX, originY, originX + velocityX, originY
					+ velocityY);
			// Paint the line.
			g.draw(line);
			head.drawHead(g, originX + velocityX, originY + velocityY, dirX,
					dirY);
			
		}

		public Rectangle getBounds() {
			Rectangle b = line.getBounds();
			// A margin of 5 on each side covers the arrow head, which reaches beyond the line
			// itself.
			b.x -= 5;
			b.y -= 5;
			b.width += 10;
			b.height += 10;
			return b;
		}
	}
}
