/*
 * Strategy used by LayerRenderer.paint: supplies the element source and draw hooks.
 */
package app.layout3;

import java.awt.Graphics2D;

interface RenderPass {
	ElementIteratorSource getSource();

	void drawItem(Graphics2D g, EdgeRealizer item);

	void drawShape(Graphics2D g, DiagramNode shape);
}
