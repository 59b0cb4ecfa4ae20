/*
 * Render pass that routes LayerRenderer's shared paint loop to the primary element source and the
 * primary draw hooks.
 */
package app.layout3;

import java.awt.Graphics2D;

final class PrimaryPass implements RenderPass {
	private final LayerRenderer renderer;

	private PrimaryPass(LayerRenderer renderer) {
		this.renderer = renderer;
	}

	public ElementIteratorSource getSource() {
		return renderer.getPrimary();
	}

	public void drawItem(Graphics2D g, EdgeRealizer item) {
		renderer.drawPrimaryItem(g, item);
	}

	public void drawShape(Graphics2D g, DiagramNode shape) {
		renderer.drawPrimaryShape(g, shape);
	}

	/**
	 * The token is unused; this constructor just forwards to the private one.
	 */
	PrimaryPass(LayerRenderer renderer, AccessToken2 token) {
		this(renderer);
	}
}
