// Stand-in for the commercial JIDE class of this name (com.jidesoft.tooltip), written only with the members this project calls.
package com.jidesoft.tooltip;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;

/** The outline of a {@link BalloonTip} around content of a given size. */
public interface BalloonShape {
    /** Space between the outline and the content. */
    Insets getInsets(Dimension contentSize);

    /** The point of the balloon (relative to its top left) that points at the target. */
    Point getHotSpot(Dimension balloonSize);

    /** The outline for a balloon of the given size around content of the given size. */
    Shape createOutline(Dimension balloonSize, Dimension contentSize);

    /** How far the point is from the edge of the balloon. */
    double getEdgeDistance(Point point, BalloonTip tip);
}
