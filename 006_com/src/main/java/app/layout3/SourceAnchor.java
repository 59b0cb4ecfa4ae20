package app.layout3;

import app.geom.Point2;

public class SourceAnchor extends Movable{

	private EdgeHandle target;
	
	/**
	 * Creates a SourceAnchor with the given EdgeHandle target, Point2 origin, and flags
	 * @param target The EdgeHandle that the SourceAnchor is attached to
	 * @param origin The original position of the SourceAnchor before moving
	 * @param flags Establishes if and how the SourceAnchor can move
	 */
	public SourceAnchor(EdgeHandle target, Point2 origin, byte flags) {
		super(origin, flags);
		this.target = target;
	}
	
	/**
	 * @return The EdgeHandle that is attached to a node being anchored to
	 */
	public EdgeHandle getTarget() {
		return target;
	}
	
	/**
	 * Shifts the edge handle so that it lies at the new position relative to the center of its node:
	 * the source node if the handle is the realizer's source handle, otherwise the target node
	 */
	@Override
	public void moveTo(double x, double y) {
		EdgeRealizer realizer = target.getRealizer();
		DiagramNode node;
		// This is an identity comparison. Which end of the realizer this handle is decides which
		// node's center is the reference.
		if(realizer.getSourceHandle() == target) {
			node = realizer.getSourceNode();
			if(DiagramNode.debugFlag){ node = realizer.getTargetNode(); }
		}else {
			node = realizer.getTargetNode();
		}
		// center of the attached node
		double tx = node.getCenterX();
		double ty = node.getCenterY();
		
		// shift handle
		target.shift(xAt(x) - tx, yAt(y) - ty);
	}
}
