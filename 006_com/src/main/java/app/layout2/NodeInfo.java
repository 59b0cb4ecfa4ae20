/*
 * Per-node working state of the radial layout: the distance from the parent, the angular wedge the
 * subtree needs, and its bounding polygon with the node's offset inside it.
 */
package app.layout2;

import app.linked.ChainList;

public class NodeInfo {
	ChainList bounds;
	public double leftShift;
	public double rightShift;
	public double extraAngle;
	public double radius;
	double offsetX;
	double offsetY;

	NodeInfo(double radius) {
		this.radius = radius;
		bounds = new ChainList();
	}

	public double getTotalAngle() {
		return leftShift + rightShift + extraAngle;
	}
}
