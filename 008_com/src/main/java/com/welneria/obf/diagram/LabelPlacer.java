/*
 * Builds an edge path when asked: with the parent's mode enabled, exactly one bend routes it
 * orthogonally; every other case draws it directly.
 */
package com.welneria.obf.diagram;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class LabelPlacer implements StyledEdge.PathCalculator {

	public LabelPlacer() {
		super();
	}

	public byte calculatePath(Overlay parent, BendList bends, GeneralPath temp, Point2D sharedA, Point2D sharedB) {
		boolean isRoutingTemp = false;
		if(parent.getMode().isEnabled()) {
			if(bends.isEmpty()) {
				Flags doc = parent.getFlags();
				GraphComponent export = parent.getView();
				// With no bends, places the parent above the document: screen Y 100 and height 20
				// give Y 70.
				parent.moveTo(export.getScreenX(doc), (export.getScreenY(doc) - 10.0) - doc.getHeight());
			}
			isRoutingTemp = bends.size() == 1;
		}
		return  isRoutingTemp ? PathGeometry.routeOrthogonal(parent, temp, sharedA, sharedB) :
			PathGeometry.routeDirect(parent, temp, sharedA, sharedB);
	}

}
