/*
 * Draws an edge as a chain of cubic Bézier curves whose control points are the edge's bends,
 * running from the source port to the target port. calculatePath turns the bend list into groups
 * of control points, flattens the curve with FLATNESS and hands the result to
 * PathGeometry.appendCurve together with outline. Bends are added through linkVertex and removed
 * through removeVertex, and both call onBendsChanged after editing the list. Hit tests, bounds and
 * rectangle tests work on the straight control polygon and the bend points rather than on the
 * drawn curve. State is written as a version byte followed by the superclass state.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.io.CorruptDataException;
import com.welneria.obf.graph.model.ListCell;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CurvedPolyline extends AbstractEdge {

    /**
     * Largest distance that the straight segments produced by flattening may stray from the true
     * curve; calculatePath passes it to getPathIterator.
     */
    private static final double FLATNESS = 0.75;

    /**
     * Holds the unflattened Bézier path; calculatePath resets and rebuilds it on every call, so
     * its contents only matter during that call.
     */
    private final GeneralPath curvePath = new GeneralPath();

    public CurvedPolyline() {
    }

    /**
     * Copies the shared edge state through the superclass constructor; createCopy relies on this
     * to produce a CurvedPolyline from another edge.
     */
    public CurvedPolyline(AbstractEdge source) {
        super(source);
    }

    public AbstractEdge createCopy(AbstractEdge source) {
        return new CurvedPolyline(source);
    }


    /**
     * Creates a bend at (x, y) owned by this edge and links it next to anchor, using the same
     * placement rule as linkVertex.
     */
    public Bend insertVertex(double x, double y, Bend anchor, int placement) {
        Bend vertex = new Bend(this, x, y);
        linkVertex(vertex, anchor, placement);
        return vertex;
    }

    /**
     * Placement 0 puts the vertex before anchor in the bend list, and any other value puts it
     * after; onBendsChanged runs once the list is updated.
     */
    public void linkVertex(Bend vertex, Bend anchor, int placement) {
        boolean debug = NodeRealizer.debug;
        if (placement == 0) {
            bends.insertBefore(vertex, bends.cellOf(anchor));
            if (debug) {
                bends.insertAfter(vertex, bends.cellOf(anchor));
            }
        } else {
            bends.insertAfter(vertex, bends.cellOf(anchor));
        }
        onBendsChanged();
    }

    /**
     * Takes the bend at the index of the first control-polygon segment within 5 units of (x, y) as
     * anchor and inserts the new bend after it; returns null when no segment is close enough.
     */
    public Bend addVertexAtPoint(double x, double y) {
        int segment = hitSegmentIndex(x, y);
        return segment >= 0 ? insertVertex(x, y, (Bend) bends.getAt(segment), 1) : null;
    }

    /**
     * With curves off, the superclass test decides; with curves on, a point counts when it lies
     * within 5 units of any straight segment of the control polygon, not of the drawn curve.
     */
    public boolean contains(double x, double y) {
        if (!isCurveEnabled()) return super.contains(x, y);
        return hitSegmentIndex(x, y) >= 0;
    }

    /**
     * Returns the same bend it was given, after unlinking it and notifying through onBendsChanged.
     */
    public Bend removeVertex(Bend vertex) {
        bends.remove(vertex);
        onBendsChanged();
        return vertex;
    }

    /**
     * Walks the control polygon one segment at a time: segment 0 runs from the source port to the
     * first bend, segment k from bend k-1 to bend k, and the last from the final bend to the
     * target port. Returns the index of the first segment whose distance to (x, y) is below 5.0,
     * or -1; a distance of exactly 5.0 is a miss. With two bends, a point next to the
     * bend-to-target segment yields 2.
     */
    private int hitSegmentIndex(double x, double y) {
        boolean debug = NodeRealizer.debug;
        // The first segment starts at the source port's screen position.
        double startX = getSourcePort().getScreenX(getSourceRealizer());
        double startY = getSourcePort().getScreenY(getSourceRealizer());
        int index = 0;
        ListCell current = bends.first();
        while (true) {
            int bendCompare;
            if (current != null) {
                Bend bend = (Bend) current.get();
                double endX = bend.getX();
                double endY = bend.getY();
                double distance = Line2D.ptSegDist(startX, startY, endX, endY, x, y);
                // bendCompare is -1 for a hit, 0 for exactly 5 and 1 otherwise; only -1 stops the
                // walk.
                bendCompare = distance < 5.0 ? -1 : (distance == 5.0 ? 0 : 1);
                if (!debug) {
                    if (bendCompare >= 0) {
                        // On a miss the bend becomes the start of the next segment.
                        startX = endX;
                        startY = endY;
                        current = current.next();
                        ++index;
                        if (debug) {
                            continue;
                        }
                        continue;
                    }
                    return index;
                }
            } else {
                // When the list is exhausted, the last segment ends at the target port, and a miss
                // there means no segment was hit.
                double endX = getTargetPort().getScreenX(getTargetRealizer());
                double endY = getTargetPort().getScreenY(getTargetRealizer());
                double distance = Line2D.ptSegDist(startX, startY, endX, endY, x, y);
                bendCompare = distance < 5.0 ? -1 : (distance == 5.0 ? 0 : 1);
            }
            if (bendCompare >= 0) {
                return -1;
            }
            return index;
        }
    }

    /**
     * Without bends a straight path is used. Otherwise the point arrays hold the source, the
     * bends, extra on-curve midpoints and the target, grouped so that each cubic takes the three
     * slots after the previous end point.
     */
    protected byte calculatePath(Point2D source, Point2D target) {
        boolean debug = NodeRealizer.debug;
        byte bo;
        if (this.getBendCount() == 0) {
            bo = PathGeometry.straightPath(this, outline, source, target);
            if (debug) {
                return bo;
            }
        } else {
            // Slot count is 2 for the ports plus the bends and midpoints. Odd n adds (3n+1)/2, so
            // n=1 gives 4 and n=3 gives 2+5=7; even n adds 3(n/2)-1, so n=2 gives 4 and n=4 gives
            // 7.
            int totalPoints = 2;
            if ((this.getBendCount() & 1) == 1) {
                totalPoints += (3 * this.getBendCount() + 1) >> 1;
                if (debug) {
                    totalPoints += ((3 * (this.getBendCount() >> 1)) - 1);
                }
            } else {
                totalPoints += ((3 * (this.getBendCount() >> 1)) - 1);
            }
            float[] xValues = new float[totalPoints];
            float[] yValues = new float[totalPoints];

            NodeRealizer sourceNode = getSourceRealizer();
            Port sourcePort = getSourcePort();
            xValues[0] = (float) sourcePort.getScreenX(sourceNode);
            yValues[0] = (float) sourcePort.getScreenY(sourceNode);
            // count is the next free slot; slot 0 already holds the source port.
            int count = 1;

            // Every third slot is an on-curve point placed midway between the neighbouring control points.
            BendIterator bendIter = bendIterator();
            while (true) {
                int xp;
                if (bendIter.hasNext()) {
                    Bend bend = bendIter.next();
                    xp = count % 3;
                    if (!debug) {
                        // With three bends, slot 3 gets the midpoint of bends two and three, and
                        // bend three then goes to slot 4.
                        if (xp == 0) {
                            xValues[count] = (float) (bend.getX() + xValues[count - 1]) / 2.0F;
                            yValues[count] = (float) (bend.getY() + yValues[count - 1]) / 2.0F;
                            ++count;
                        }

                        xValues[count] = (float) bend.getX();
                        yValues[count] = (float) bend.getY();
                        bendIter.advance();
                        ++count;
                        if (debug) {
                            continue;
                        }
                        continue;
                    }
                } else {
                    xp = count % 3;
                }

                // If the bends run out one slot short of a full cubic, the last bend is repeated
                // as the second control point. With one bend, slot 1 is the bend, slot 2 copies it
                // and slot 3 is the target.
                if (xp == 2) {
                    xValues[count] = xValues[count - 1];
                    yValues[count] = yValues[count - 1];
                }

                NodeRealizer targetNode = getTargetRealizer();
                Port targetPort = getTargetPort();
                // The target port fills the last slot, which the count formula leaves free for odd
                // and even bend counts alike.
                xValues[totalPoints - 1] = (float) targetPort.getScreenX(targetNode);
                yValues[totalPoints - 1] = (float) targetPort.getScreenY(targetNode);

                // Both paths are cleared so that a rebuild does not append to the previous curve.
                outline.reset();
                curvePath.reset();
                curvePath.moveTo(xValues[0], yValues[0]);

                // One curveTo per group of three slots, each starting where the previous one
                // ended; 7 slots give two curves.
                for (int idx = 0; idx < totalPoints - 3; idx += 3) {
                    curvePath.curveTo(xValues[idx + 1], yValues[idx + 1], xValues[idx + 2], yValues[idx + 2], xValues[idx + 3], yValues[idx + 3]);
                    if (debug) {
                        break;
                    }
                }

                // The curve is flattened into straight segments before PathGeometry sees it.
                // outline is then replaced by a fresh path sized from the bend count, which
                // appendCurve receives along with the flattened copy and both end points.
                outline.append(curvePath.getPathIterator(null, FLATNESS), false);
                GeneralPath flattened = outline;
                outline = new GeneralPath(GeneralPath.WIND_NON_ZERO, getBendCount() + 4);
                bo = PathGeometry.appendCurve(this, flattened, outline, source, target);
                if (debug) {
                    return bo;
                }
                break;
            }
        }
        return bo;
    }

    /**
     * Starts from the superclass bounds. With curves on, every bend and both port points are added
     * whatever a bend's visibility: a cubic Bézier lies inside the convex hull of its control
     * points, and the midpoints lie between bends, so these points enclose the drawn curve. With
     * curves off, only visible bends are added.
     */
    public void computeBounds(Rectangle2D bounds) {
        boolean debug = NodeRealizer.debug;
        super.computeBounds(bounds);
        if (isCurveEnabled()) {
            NodeRealizer sourceNode;
            Port sourcePort;
            NodeRealizer targetNode;
            Port targetPort;
            for (ListCell current = this.bends.first(); current != null; current = current.next()) {
                Bend bend = (Bend) current.get();
                bounds.add(bend.getX(), bend.getY());
                if (debug) {
                    return;
                }
                if (debug) {
                    break;
                }
            }
            sourceNode = getSourceRealizer();
            sourcePort = getSourcePort();
            bounds.add(sourcePort.getScreenX(sourceNode), sourcePort.getScreenY(sourceNode));
            targetNode = getTargetRealizer();
            targetPort = getTargetPort();
            bounds.add(targetPort.getScreenX(targetNode), targetPort.getScreenY(targetNode));
            if (!debug) {
                return;
            }
        }

        for (ListCell current = this.bends.first(); current != null; current = current.next()) {
            Bend bend = (Bend) current.get();
            if (bend.isVisible()) {
                bounds.add(bend.getX(), bend.getY());
            }
            if (debug) {
                break;
            }
        }
    }

    /**
     * Returns true when the superclass finds a hit. Otherwise, with curves on, it is true when
     * rect contains any bend or either port point; with curves off, when rect contains any visible
     * bend. The curve itself is not tested.
     */
    public boolean containsAny(Rectangle2D rect) {
        boolean debug = NodeRealizer.debug;
        if (!super.containsAny(rect)) {
            boolean found;
            NodeRealizer sourceNode;
            Port sourcePort;
            if (isCurveEnabled()) {
                for (ListCell current = bends.first(); current != null; current = current.next()) {
                    Bend bend = (Bend) current.get();
                    found = rect.contains(bend.getX(), bend.getY());
                    if (!debug) {
                        if (found) {
                            return true;
                        }
                        if (debug) {
                            break;
                        }
                    } else {
                        return found;
                    }
                }

                sourceNode = getSourceRealizer();
                sourcePort = getSourcePort();
                if (rect.contains(sourcePort.getScreenX(sourceNode), sourcePort.getScreenY(sourceNode))) {
                    return true;
                }

                NodeRealizer targetNode = getTargetRealizer();
                Port targetPort = getTargetPort();
                if (rect.contains(targetPort.getScreenX(targetNode), targetPort.getScreenY(targetNode))) {
                    return true;
                }
            } else {
                for (ListCell current = bends.first(); current != null; current = current.next()) {
                    Bend bend = (Bend) current.get();
                    found = bend.isVisible();
                    if (!debug) {
                        if (found && rect.contains(bend.getX(), bend.getY())) {
                            return true;
                        }
                        if (debug) {
                            break;
                        }
                    } else {
                        return found;
                    }
                }
            }
            found = false;
            return found;
        }
        return true;
    }

    /**
     * Paints the edge body through the superclass before the source arrow, so this one call draws
     * both.
     */
    protected void paintSourceArrow(Graphics2D g) {
        super.paintBody(g);
        super.paintSourceArrow(g);
    }

    /**
     * Writes format version 0 before the superclass state; readState expects the same order.
     */
    public void writeState(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        super.writeState(out);
    }

    /**
     * Reads the version byte first. Only 0 is accepted, and any other value throws
     * CorruptDataException before any superclass state is read.
     */
    public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
        boolean debug = NodeRealizer.debug;
        byte version = in.readByte();
        switch (version) {
        case 0:
            super.readState(in);
            if (debug) {
                break;
            }
            return;
        default:
            break;
        }
        throw new CorruptDataException();
    }
}
