/*
 * An overlay graph that paints its own edge and, while the owner's label preview is on, the
 * owner's preview edge and selected node. getBounds unions its computed bounds with those same
 * extra shapes so the repainted area covers them.
 */
package app.layout3;

import app.geom.Box2;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class SelectedLabelPreview extends Graph implements Boundable
{
	private final Layouter owner;
	
	SelectedLabelPreview(Layouter owner) {
		this.owner = owner;
	}
	
	public void paint(Graphics2D g)
	{
		getEdgeRealizer(getEdge()).paint(g);
		if (Layouter.isLabelPreviewEnabled(owner)) {
			if (owner.isVisible() && Layouter.getPreviewEdge(owner) != null) {
				owner.paintEdge(g, Layouter.getPreviewEdge(owner));
				if (!DiagramNode.debugFlag) return;
			}
			if (Layouter.getSelectedNode(owner) != null) {
				owner.paintNode(g, owner.getGraph().getNodeRealizer(Layouter.getSelectedNode(owner)));
			}
		}
	}

	public Rectangle getBounds()
	{
		DiagramNode tmp;
		Rectangle ret = computeBounds();
		if (Layouter.isLabelPreviewEnabled(owner)) {
			if (Layouter.getSelectedNode(owner) != null) {
				tmp = owner.getGraph().getNodeRealizer(Layouter.getSelectedNode(owner));
				// union returns a new rectangle, so ret is replaced rather than changed in place.
				ret = ret.union(owner.getNodeShape(tmp).getBounds()).getBounds();
			}
			if (owner.isVisible() && Layouter.getPreviewEdge(owner) != null) {
				Box2 border = Layouter.getPreviewEdge(owner).getBox();
				// Adding the box's two opposite corners grows ret to enclose the whole preview
				// edge.
				ret.add(border.getOriginX(), border.getOriginY());
				ret.add(border.getOriginX() + border.getWidth(), border.getOriginY() + border.getHeight());
			}
		}
		return ret;
	}
	
}
