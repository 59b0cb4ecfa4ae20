/*
 * Decorates another decoration renderer by letting it draw first and then outlining the
 * decoration's bounds, padded by 3 on every side, in one of three styles. The Graphics2D color and
 * stroke are saved before the outline is drawn and restored afterwards, so the outline's black
 * default stroke does not carry into later drawing.
 */
package app.canvas;

import app.geom.Bounds;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class HighlightRenderer implements Decoration.Renderer
{
	public static final byte STYLE_PLAIN	= 0;
	public static final byte STYLE_DASHED	= 1;
	public static final byte STYLE_DOTTED	= 2;
	
	
	private final Decoration.Renderer wrapped;
	private final BasicStroke stroke;
	
	private byte style;
	
	public HighlightRenderer(Decoration.Renderer wrapped)
	{
		this.wrapped = wrapped;
		stroke = new BasicStroke();
	}
	
	public byte getStyle()
	{
		return style;
	}
	
	/**
	 * The field starts at 0, the plain style, and any value other than the three constants is
	 * rejected before it is stored.
	 */
	public void setStyle(byte style)
	{
		switch(style)
		{
		case STYLE_PLAIN:
		case STYLE_DASHED:
		case STYLE_DOTTED:
			break;
		default:
			throw new IllegalArgumentException("Unsupported style: "+style);
		}
		this.style = style;
	}

	@Override
	public void draw(Decoration d, Graphics2D g)
	{
		if(wrapped != null) wrapped.draw(d, g);
		drawHighlight(d, g, false);
	}
	
	private void drawHighlight(Decoration d, Graphics2D g, boolean useTransform)
	{
		if(!Decoration.isVisible(d, g)) return;
		
		Bounds b = d.getBounds();
		
		double pad = 3;
		
		double x = b.getX() - pad;
		double y = b.getY() - pad;
		double w = b.getWidth() + 2 * pad;
		double h = b.getHeight() + 2 * pad;
		
		Shape s;
		
		switch(getStyle())
		{
		case STYLE_PLAIN:{
			// small arrow tips pointing outwards from the middle of each side
			double bend = Math.min(w * .2, 3);
			
			bend = Math.min(h * .2, bend);
			
			double bendX = bend, bendY = bend;
			
			
			GeneralPath gp = new GeneralPath();
			
			gp.reset();
			
			double depth = 3;
			
			gp.moveTo(x + w*0.5 - bendX, y);
			gp.lineTo(x + w * 0.5, y - depth);
			gp.lineTo(x + w*0.5 + bendX, y);
			
			gp.moveTo(x + w, y + h*0.5 - bendY);
			gp.lineTo(x + w + depth, y + h * 0.5);
			gp.lineTo(x + w, y + h*0.5 + bendY);
			
			gp.moveTo(x + w*0.5 + bendX, y + h);
			gp.lineTo(x + w * 0.5, y + h + depth);
			gp.lineTo(x + w*0.5 - bendX, y + h);
			
			gp.moveTo(x, y + h*0.5 + bendY);
			gp.lineTo(x - depth, y + h * 0.5);
			gp.lineTo(x, y + h*0.5 - bendY);
			
			
			s =	gp;
		}	break;
		case STYLE_DASHED:{
			
			s = new Rectangle2D.Double(x, y, w, h);
		}	break;
		case STYLE_DOTTED:{
			
			double a = 8, b1 = 2, z;
			
			// The corner arc is a quarter of the shorter padded side, clamped to the range 2 to 8:
			// a side of 16 gives 4, 100 gives 8 and 4 gives 2.
			z = Math.max(b1, Math.min(w, h) * .25);
			z = Math.min(a, z);
			
			s = new RoundRectangle2D.Double(x, y, w, h, z, z);
		}	break;
		default: throw new IllegalStateException("Unsupported style: "+getStyle());
		}
		Color c = g.getColor();
		Stroke st = g.getStroke();
		
		Settings v = d.getSettings();
		
		if(isVisible(v, d, g)) g.draw(s);
		
		g.setStroke(st);
		g.setColor(c);
	}
	
	/**
	 * This hook both prepares the graphics and decides whether to draw. Here it sets black and the
	 * default stroke and always returns true; drawHighlight restores the previous color and stroke
	 * afterwards.
	 */
	protected boolean isVisible(Settings i, Decoration d, Graphics2D g)
	{
		g.setColor(Color.BLACK);
		g.setStroke(stroke);
		return true;
	}
}
