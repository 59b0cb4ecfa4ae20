/*
 * Moves a DrawingView a step at a time along a chosen direction, one step per action event, and
 * can show a preview arrow on that view. attach records where the view was grabbed as an offset
 * from its position. setDirection stores the drag vector and derives a unit vector and a step
 * length, and actionPerformed applies one step and repaints. The active flag tracks whether the
 * preview painter is on the view, so this class adds it at most once.
 */
package app.canvas;

import app.geom.Point2;
import app.geom.Vector2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class ElementDragger implements ActionListener
{
	private DrawingView target;
	private Painter indicator = new DragPreview();
	private boolean active;
	private boolean attached;
	/**
	 * This is the grab point relative to the target's position. getAnchor and the preview add it
	 * back to the current position, so the anchor follows the target as it moves.
	 */
	private double offsetX;
	private double offsetY;
	private double dirX;
	private double dirY;
	private double unitX;
	private double unitY;
	/**
	 * This multiplies the step length but is read only inside setDirection, so a new scale takes
	 * effect at the next setDirection call.
	 */
	private double scale = 1;
	private double stepLength;

	public ElementDragger(DrawingView target, double x, double y)
	{
		attach(target, x, y);
	}
	
	public void attach(DrawingView target, double x, double y)
	{
		if(target == null) return;
		// Without this, an indicator registered on the previous view would stay painted there
		// after the switch to the new target.
		if(active && this.target != null && indicator != null)
		{
			this.target.removePainter(indicator);
			active = false;
		}
		this.target = target;
		
		setDirection(0, 0);
		attached = true;
		
		offsetX = x - target.getPosition().getX();
		offsetY = y - target.getPosition().getY();
		
		dirX = 0;
		dirY = 0;
		unitX = 0;
		unitY = 0;
	}
	
	public void setScale(double scale)
	{
		this.scale = scale;
	}
	
	public double getScale()
	{
		return scale;
	}
	
	public void setIndicator(Painter indicator)
	{
		if(active && this.indicator != null && target != null)
		{
			target.removePainter(this.indicator);
			active = false;
		}
		this.indicator = indicator;
	}
	
	public Painter getIndicator()
	{
		return indicator;
	}
	
	public void showIndicator()
	{
		if(target != null)
		{
			if(!active && indicator != null)
			{
				target.addPainter(indicator);
				active = true;
			}
			target.repaint();
		}
	}
	
	public void hideIndicator()
	{
		if(target != null)
		{
			if(active)
			{
				target.removePainter(indicator);
				active = false;
			}
			target.repaint();
		}
	}
	
	public void setDirection(double dirX, double dirY)
	{
		double scale;
		// Example: direction (3, 4) has length 5, which gives unit (0.6, 0.8) and, at scale 1, a
		// step of about 2.24 per event.
		if(!((scale = Math.sqrt(dirX * dirX + dirY * dirY)) == 0))
		{
			this.dirX = dirX;
			this.dirY = dirY;
		
			this.unitX = dirX / scale;
			this.unitY = dirY / scale;
		} 
		else
		{
			this.dirX = dirX;
			this.dirY = dirY;
		
			this.unitX = 0;
			this.unitY = 0;
			if(Settings.ENABLED != 0)
			{
				this.unitX = dirX / scale;
				this.unitY = dirY / scale;
			}
		}
		
		// the step grows with the square root of the drag length
		stepLength = this.scale * Math.sqrt(scale);
	
		target.repaint();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		moveTarget();
		target.repaint();
	}
	
	private void moveTarget()
	{
		Point2D pos = target.getPosition();
		
		target.moveTo(pos.getX() + unitX * stepLength, pos.getY() + unitY * stepLength);
	}
	
	public Vector2 getDirection()
	{
		return new Vector2(unitX, unitY);
	}

	public Point2 getAnchor()
	{
		double x = target.getPosition().getX() + offsetX;
		double y = target.getPosition().getY() + offsetY;
		return new Point2(x, y);
	}

	class DragPreview implements Painter
	{
		private Line2D line;
		private Arrow head;
		private double startX;
		private double startY;
		
		DragPreview()
		{
			line = new Line2D.Double();
			head = Arrow.DEFAULT;
		}
		
		public void paint(Graphics2D graphics)
		{
			// The start is recomputed on every paint so the arrow stays on the moving target. The
			// line ends one full direction vector past the anchor, not one step.
			startX = target.getPosition().getX() + offsetX;
			startY = target.getPosition().getY() + offsetY;
			
			line.setLine(startX, startY, startX + dirX, startY + dirY);
			graphics.draw(line);
			head.draw(graphics, startX + dirX, startY + dirY, unitX, unitY);
		}
		
		public Rectangle getBounds()
		{
			// This uses the line from the most recent paint, widened by 5 on every side; before
			// the first paint that line sits at the origin with zero length.
			Rectangle rect = line.getBounds();
			
			rect.x -= 5;
			rect.y -= 5;
			rect.width += 10;
			rect.height += 10;
			
			return rect;
		}
	}
}
