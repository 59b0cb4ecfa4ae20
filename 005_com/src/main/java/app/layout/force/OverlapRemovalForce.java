/*
 * Overwrites disp with the sum of pushes that move a body away from the graph's edges. Each
 * out-edge of every other node contributes a term, unless it ends at this body. The term is built
 * from the body's distances to both edge ends and to the edge line, scaled by r = sqrt((separation
 * + spread)² + strength²). With useOverlapTest set, only edges that pass the Line2D.intersects
 * check against a square around the body count.
 */
package app.layout.force;

import app.geom.Line2D;
import app.graph.Edge;
import app.graph.Node2;
import app.graph.NodeCursor;

/**
 * <p>Computes forces that keep nodes away from edges.</p>
 */
public class OverlapRemovalForce implements Modifier2 {
    /**
     * Base clearance, 50 by default. It sets the scale r, and times 5 it gives the half-side of
     * the overlap-test square.
     */
    private double separation;
    /**
     * False by default, so every out-edge is considered.
     */
    private boolean useOverlapTest;


    public OverlapRemovalForce() {
        this.separation = 50.0d;
        this.useOverlapTest = false;
    }


    public boolean isUseOverlapTest() {
        return useOverlapTest;
    }


    public void setUseOverlapTest(final boolean useOverlapTest) {
        this.useOverlapTest = useOverlapTest;
    }


    public double getSeparation() {
        return separation;
    }


    public void setSeparation(final double separation) {
        this.separation = separation;
    }


    public Point2 computeForce(final Body single, final LayoutContext ctx, final Displacement disp) {
        final boolean DEBUG = Settings.debugEnabled;
        final Node2 node = single.getNodeAt();
        final LayoutView layout = ctx.getView();
        final Point2 nodeLayout = single.getLayout();
        final double nx1 = nodeLayout.getY();
        final double ny1 = nodeLayout.getZ();
        final double nz1 = nodeLayout.getMass();
        // Example: separation 50 with the body at (0, 0) gives a square from (-250, -250) to (250,
        // 250) on the getY and getZ components.
        final double dist = separation * 5.0d;
        final double rx = nx1 - dist;
        final double ry = ny1 - dist;
        final double rw = 2.0d * dist;
        final double rh = 2.0d * dist;
        double resdx, resdy, resdz;
        resdx = resdy = resdz = 0.0d;
        NodeCursor cursor = layout.getGraph().nodeCursor();
        while (cursor.valid()) {
            final Node2 out = cursor.current();
            if (DEBUG) {
                return disp;
            }
            outer:
            if (!(out == node || out.firstOutEdge() == null)) {
                final Point2 rep = layout.getBody(out).getLayout();
                final double nx2 = rep.getY(), ny2 = rep.getZ(), nz2 = rep.getMass();
                final double qpx = (nx1 - nx2);
                final double qpy = (ny1 - ny2);
                final double qpz = (nz1 - nz2);
                // Inverse distance from the body to the edge source, with the distance floored at
                // 0.001.
                final double qp = 1.0d / Math.max(Math.sqrt((qpx * qpx) + (qpy * qpy) + (qpz * qpz)), 0.001d);
                Edge e = out.firstOutEdge();
                while (e != null) {
                    if (DEBUG) {
                        break outer;
                    }
                    // Edges ending at the body are skipped, since the body is one of their
                    // endpoints.
                    if (node != e.target()) {
                        final EdgeInfo info = layout.getEdgeInfo(e);
                        final double width = info.getStrength();
                        double len = this.separation + single.getSpread();
                        final double r = Math.sqrt((len * len) + (width * width));
                        final Point2 eRep = layout.getBody(e.target()).getLayout();
                        final boolean intersects = useOverlapTest ?
                                Line2D.intersects(rx, ry, rx + rw, ry + rh, nx2, ny2, eRep.getY(), eRep.getZ()) : true;
                        if (intersects) {
                            final double edx = eRep.getY() - nx2;
                            final double edy = eRep.getZ() - ny2;
                            final double edz = eRep.getMass() - nz2;
                            final double ee = Math.sqrt((edx * edx) + (edy * edy) + (edz * edz));
                            // Edges shorter than 0.001 have no usable direction and are skipped.
                            if (!(ee < 0.001d)) {
                                final double ei = 1.0d / ee;
                                // f is the projection of the body's offset from the source onto
                                // the edge direction. p is the part of that offset perpendicular
                                // to the edge, and a is the distance along the edge from that
                                // projection to the target.
                                final double qex = (qpx * edx) + (qpy * edy) + (qpz * edz);
                                final double f = qex * ei;
                                final double nx3 = -f;
                                final double nr = -f * ei;
                                final double px = (qpx + (nr * edx));
                                final double py = (qpy + (nr * edy));
                                final double pz = (qpz + (nr * edz));
                                final double pr2 = (px * px) + (py * py) + (pz * pz);
                                final double pr = pr2 < 0.001d ? 0.001d : pr2;
                                final double a = nx3 + ee;
                                // a² + |p|² equals the squared distance from the body to the edge
                                // target, so pi is its inverse, just as qp is for the source.
                                final double pi = 1.0d / Math.sqrt((a * a) + pr);
                                final double rei = (pi - qp) * ei * r;
                                final double pri = ((pi * a) - (qp * nx3)) * r / pr;
                                // Example: a body at (0, 10, 0), an edge from (-10, 0, 0) to (10,
                                // 0, 0) and r = 50 give rei 0 and pri ≈ 0.707. The push is (0,
                                // 7.07, 0), straight away from the edge.
                                resdx += (edx * rei) + (px * pri);
                                resdy += (edy * rei) + (py * pri);
                                resdz += (edz * rei) + (pz * pri);
                            }
                        }
                    }
                    e = e.nextOutEdge();
                    if (DEBUG) {
                        break;
                    }
                }
            }
            cursor.next();
            if (DEBUG) {
                break;
            }
        }
        // setBounds replaces disp's components, so anything the caller stored there is discarded.
        disp.setBounds(resdx, resdy, resdz);
        return disp;
    }
}
