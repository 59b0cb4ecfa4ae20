package app.layout3;

import java.awt.font.FontRenderContext;

/**
 * Text layer of a ToolContext configuration.
 */
public interface TextLayer {
	/**
	 * Prepares the layer of the given context for the given font render context.
	 */
	void prepare(ToolContext context, FontRenderContext frc);
	
	/**
	 * Returns whether (x,y) hits the given context.
	 */
	boolean hitTest(ToolContext context, double x, double y);
}
