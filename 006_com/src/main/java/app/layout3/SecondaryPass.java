/*
 * Render pass that routes LayerRenderer's shared paint loop to the secondary element source and
 * the plain secondary draw hooks.
 */
package app.layout3;

import java.awt.Graphics2D;

final class SecondaryPass implements RenderPass {
	private final LayerRenderer renderer;

	private SecondaryPass(LayerRenderer renderer) {
		this.renderer = renderer;
	}

	public ElementIteratorSource getSource() {
		return renderer.getSecondary();
	}

	public void drawItem(Graphics2D g, EdgeRealizer item) {
		renderer.drawSecondaryItem(g, item);
	}

	public void drawShape(Graphics2D g, DiagramNode shape) {
		renderer.drawSecondaryShape(g, shape);
	}

	/**
	 * The token is unused; this constructor just forwards to the private one.
	 */
	SecondaryPass(LayerRenderer renderer, AccessToken2 token) {
		this(renderer);
	}
}
