package app.layout3;

import app.geom.Outline;
import java.awt.Graphics2D;

/**
 * Describes the appearance of a ToolContext: painting and shapes.
 */
public interface Renderer {
	/**
	 * Paints the context.
	 */
	void paint(ToolContext context, Graphics2D g);

    /**
     * Paints on top of the context at the position (px, py) with the given zoom and horizontal
     * scroll in pixels.
     */
    void paintOverlay(ToolContext context, Graphics2D g, double px, double py, double zoom, double scrolxpix);
    
    /**
     * Paints the outline.
     */
    void paintOutline(ToolContext ownerObject, Graphics2D g, double px, double py, double zoom, double scrolxpix);
    
    /**
     * Returns the interactive area of the context.
     */
    Outline getHandleShape(ToolContext context);
    
    /**
     * Returns the shape of the context.
     */
    Outline getShape(ToolContext context);
}
