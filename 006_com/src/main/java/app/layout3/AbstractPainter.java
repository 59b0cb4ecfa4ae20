package app.layout3;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * The abstract base implementation of the {@link Painter} interface.
 * <p>
 * The methods {@link #saveState(Graphics2D)} and
 * {@link #restoreState(Graphics2D)} save the color, stroke and paint of
 * the graphics before the content is painted and restore them afterwards.
 * The default paint behavior is implemented with small methods, which can
 * be overridden to customize the appearance.
 * </p>
 * 
 * The colors used come from {@link #borderPaint(DiagramNode, boolean)},
 * {@link #borderColor(DiagramNode, boolean)}, {@link #strokeOf(DiagramNode, boolean)}, {@link #fillColor(DiagramNode, boolean)} and {@link #shadowColor(DiagramNode, boolean)}.
 */
public abstract class AbstractPainter implements Painter {
	/**
	 * Saved state is kept in instance fields. A nested or concurrent paint with the same painter
	 * would overwrite the values saved by the outer one.
	 */
	private Color savedColor;
	private Stroke savedStroke;
	private Paint savedPaint;
	private static final double DARKEN_FACTOR = 0.7;
	
	public AbstractPainter()
	{
	}
	
	/**
	 * Renders the given node.
	 */
	public void paint(DiagramNode node, Graphics2D g2d) {
		paintWith(node, g2d, false);
	}		
	
	/**
	 * Called at the start of painting; saves the current color, stroke and paint
	 * of the graphics, which are restored at the end of the content rendering.
	 * @param g2d The graphics whose state is saved
	 */
	protected void saveState(Graphics2D g2d) {
		savedColor = g2d.getColor();
		savedStroke = g2d.getStroke();
		savedPaint = g2d.getPaint();
	}
	
	/**
	 * Renders the handles of a node if it is highlighted. 
	 * @param node The node to render
	 * @param g2d the graphics to render with
	 */
	protected void paintHandles(DiagramNode node, Graphics2D g2d)
	{
		if(isHighlighted(node, g2d))
			node.drawHandles(g2d);		
	}
	
	/**
	 * Renders the parts of a node if it has any. 
	 * @param node The node to render
	 * @param g2d the graphics to render with
	 */
	protected void paintParts(DiagramNode node, Graphics2D g2d)
	{
		if(node.getPartCount() > 0)
			node.paintParts(g2d);
	}
	
	/**
	 * Renders the connectors of a node. 
	 * @param node The node to render
	 * @param g2d the graphics to render with
	 */
	protected void paintConnectors(DiagramNode node, Graphics2D g2d)
	{
		node.paintConnectors(g2d);
	}
	
	/**
	 * Restores the state of the graphics stored in {@link #saveState(Graphics2D)}.
	 * @param g2d The graphics to restore
	 */
	protected void restoreState(Graphics2D g2d) {
		g2d.setColor(savedColor);
		g2d.setStroke(savedStroke);
		g2d.setPaint(savedPaint);
	}
	
	/**
	 * Gets the stroke of the border of the given node. 
	 * @param node the node to get the stroke for
	 * @param isShadow true if the node is highlighted
	 * @return the stroke of the border
	 */
	protected Stroke strokeOf(DiagramNode node, boolean isShadow)
	{
		return node.getAnchorType();
	}
	
	/**
	 * Gets the color of the border of the given node. 
	 * @param node the node to get the color for
	 * @param isShadow true if the node is highlighted
	 * @return the color of the border 
	 */
	protected Color borderColor(DiagramNode node, boolean isShadow)
	{
		return node.getBorderColor();
	}

	/**
	 * Gets the border paint of the given node, by default the {@link #borderColor}.
	 * @param node the node to get the border paint for
	 * @param isShadow true if the node is highlighted
	 * @return the paint of the border
	 */
	protected Paint borderPaint(DiagramNode node, boolean isShadow)
	{
		return borderColor(node, isShadow);
	}
	
	/**
	 * Gets a darker variant of the given color, multiplying each
	 * color component by a fixed factor and keeping the alpha.
	 * @param c The color to darken
	 * @return the created "darker" color
	 */
	protected Color darken(Color c) {
		// Components are truncated toward zero and alpha is kept. Red 255 becomes 178 (178.5), and
		// 200 becomes 140.
		return new Color(
			Math.max((int)(c.getRed()*DARKEN_FACTOR),0),
			Math.max((int)(c.getGreen()*DARKEN_FACTOR),0),
			Math.max((int)(c.getBlue()*DARKEN_FACTOR),0),
			c.getAlpha());
	}
	
	/**
	 * Gets the fill color of the given node, darkened if isShadow is true.
	 * @param node the node to get the fill color for
	 * @param isShadow true if the node is highlighted
	 * @return the fill color or null 
	 */
	protected Color fillColor(DiagramNode node, boolean isShadow) {		
		Color fc = node.getFillColor();
		// A missing fill stays null; applyFillPaint then applies nothing.
		return (fc != null) 
	   		?(Color)(isShadow?darken(fc):fc)
	   		:null;
	}

	/**
	 * Gets the gradient {@link Paint} of the given node. 
	 * @param node the node to paint the fill color for
	 * @param isShadow true if the node is highlighted
	 * @return a {@link GradientPaint} from the fill color to the shadow color, 
	 * 	the fill color if there is no shadow color, or null if there is no fill color
	 */
	protected Paint gradientPaint(DiagramNode node, boolean isShadow) {
		Color fc = fillColor(node, isShadow);
	    if(fc != null) {
	        Color sc = shadowColor(node, isShadow);
	        // A horizontal, cyclic gradient from a third of the width to the right edge. Example:
	        // x=0, width=300 runs from 99 to 300 and repeats back and forth outside that span.
	        return (sc != null) 
	            ?(Paint)new GradientPaint((float)(node.getX()+0.33*node.getWidth()),(float)(node.getY()),fc,(float)(node.getX()+node.getWidth()),(float)(node.getY()),sc,true)
	            :(Paint)fc;
	    }
	    return null;
	}

	/**
	 * Gets the shadow color of the given node, darkened if isShadow is true.
	 * @param node the node to get the shadow color for
	 * @param isShadow true if the node is highlighted
	 * @return the shadow color or null 
	 */
	protected Color shadowColor(DiagramNode node, boolean isShadow) {
		Color sc = node.getShadowColor();
		return (sc != null) 
			?(Color)(isShadow?darken(sc):sc)
			:null;
	}
	
	/**
	 * Paints the content of the node; connectors and parts are painted afterwards.
	 * @param node the node to paint
	 * @param g2d the graphics to render with
	 * @param isShadow true if the node's shadow is painted
	 */
	protected abstract void paintContent(DiagramNode node, Graphics2D g2d, boolean isShadow);
	
	/**
	 * Renders the given node's shadow.
	 */
	public void paintShadow(DiagramNode node, Graphics2D g2d) {
		paintWith(node, g2d, true);
	}
	
	private void paintWith(DiagramNode node, Graphics2D g2d, boolean isShadow) {
		// Invisible nodes paint nothing at all, including handles, parts and connectors.
		if(!node.isVisible())
			return;
		saveState(g2d);
		try {
			// Handles are painted only in the non-shadow pass and before the content, so the
			// content paints over them.
			if(!isShadow)
				paintHandles(node, g2d);
			paintContent(node, g2d, isShadow);
		} finally {
			restoreState(g2d);
		}
		// Connectors and parts are painted after the restore, with the caller's color, stroke and
		// paint, and each depends on its own antialiasing check.
		if(checkTextAntialiasing(g2d,isShadow))
			paintConnectors(node, g2d);
		
		if(checkAntialiasing(g2d,isShadow))		
			paintParts(node, g2d);
	}
	
	Paint fillPaintFor(DiagramNode node,Graphics2D g2d)
	{
		// The highlight flag is passed as isShadow, so highlighted nodes get a darkened fill.
		boolean highlighted = isHighlighted(node, g2d);
		return (useGradients(g2d) 
				? gradientPaint(node, highlighted) 
				: fillColor(node, highlighted));
	}
	
	Paint borderPaintFor(DiagramNode node,Graphics2D g2d)
	{
		boolean highlighted = isHighlighted(node, g2d);
		// Without gradients, borderColor is used directly and overrides of borderPaint are
		// bypassed.
		return (useGradients(g2d) 
				? borderPaint(node, highlighted) 
				: borderColor(node, highlighted));
	}
	
	static boolean useGradients(Graphics2D g2d)
	{
		return RenderHints.isGradientEnabled(g2d);						
	}
	
	static boolean isHighlighted(DiagramNode node,Graphics2D g2d)
	{
		return DiagramNode.isHighlighted(node, g2d);
	}
	
	static boolean checkAntialiasing(Graphics2D g2d, boolean isShadow)
	{
		return DiagramNode.checkAntialiasing(g2d, isShadow);
	}
	
	static boolean checkTextAntialiasing(Graphics2D g2d, boolean isShadow)
	{
		return DiagramNode.checkTextAntialiasing(g2d, isShadow);
	}

	/**
	 * Applies the border stroke and paint of a node, as given by {@link #strokeOf(DiagramNode, boolean)} and {@link #borderPaintFor(DiagramNode, Graphics2D)}.
	 * Does nothing if the border paint is null. 
	 * @param node the node to apply the border for
	 * @param g2d the graphics to render with
	 * @return true if a paint has been applied, false otherwise
	 */
	protected boolean applyBorderPaint(DiagramNode node, Graphics2D g2d) {
		Paint p = borderPaintFor(node,g2d);	
	    if(p != null) {
			// The stroke is changed only when a border paint exists.
			Stroke s = strokeOf(node, isHighlighted(node, g2d));
	        g2d.setStroke(s);
	        g2d.setPaint(p);
	    	return true;			
	    } else {
	    	return false;
	    }
	}

	/**
	 * Applies the fill paint of a node, as given by {@link #fillPaintFor(DiagramNode, Graphics2D)}.
	 * Does nothing if the node is selected or the fill paint is null. 
	 * @param node the node to apply the fill for
	 * @param g2d the graphics to render with
	 * @return true if a paint has been applied, false otherwise
	 */	
	protected boolean applyFillPaint(DiagramNode node, Graphics2D g2d) {
		boolean applied;
		if(node.isSelected()) {
			// selected nodes get no fill paint
			applied = false;
		} else {
			Paint p = fillPaintFor(node,g2d);
			if(p != null) {
		        g2d.setPaint(p);
		        applied = true;
			} else { 	// nothing to be done
				applied = false;
			}
		}
	    return applied;
	}
}
