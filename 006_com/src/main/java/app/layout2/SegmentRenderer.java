/*
 * Lays out a node's children around the node's own glyph and draws its label stroke. render hands
 * each child to a visitor with an alignment chosen by its index, setting the shared graph field
 * only while it runs. buildShape splits the children by index into four edge lists. Two groups
 * hang from the node glyph's bottom edge beside it, and two sit on a base line further below.
 * Every joint is clipped to one shared point, and a band is added where the last glyphs of a
 * paired group overlap horizontally. placeLabel then builds a stroke whose moves depend on the
 * side and the node's kind.
 */
package app.layout2;

import app.layout.BooleanData;
import app.layout.LayoutGraph;
import app.geom.Interval;
import app.geom.Point2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Node3;
import app.linked.NodeVisitor;

import java.util.Comparator;

/**
 Splits a node's children into four groups and places each group along its own segment.
 */
public class SegmentRenderer extends BaseRenderer {
    
    public SegmentRenderer() {
        super(Matrix.identity);
    }

    public SegmentRenderer(Matrix xform) {
        super(xform);
    }

    /**
     * Calling this always throws IllegalStateException; render picks each child's side from its
     * index instead.
     */
    protected byte resolveSide(Node3 node) {
        throw new IllegalStateException("Should not reach");
    }
    
    /**
     * Walks the edge chain from firstEdge through next and counts children as it goes. The first
     * childCount()/2 children get side 2 and the rest side 0; for 5 children half is 2, so
     * children 0 and 1 get side 2 and children 2 to 4 get side 0.
     */
    public void render(Node3 node, NodeVisitor visitor) {
        int half = node.childCount() / 2;
        int i = 0;
        // graph holds the node's LayoutGraph only during the loop; the finally block clears it
        // even when a visit throws.
        graph = (LayoutGraph) node.graph();
        try {
            for (Edge e = node.firstEdge(); e != null; e = e.next()) {
                Node3 kid = e.target();
                byte side = 0;
                if (i < half) {
                    side = 2;
                }
                visitor.visit(kid, alignmentFor(side));
                i++;
            }
        } finally {
            graph = null;
        }
    }

    /**
     * Creates the node's glyph, fetches each child's glyph through shapeOf, positions it with a
     * committed joint, adds it as a child, and finally places the label for side.
     */
    protected Glyph buildShape(Node3 node, byte side) {
        Node3 kid;
        Glyph node_shape = createNode(node);
        // A leaf gets only its label stroke, with no guide segments or joints.
        if (node.childCount() == 0) {
            // leaf
            placeLabel(node, side, node_shape);
            return node_shape;
        }
        // All guides come from the node glyph's box: side children hang from maxY, base children
        // start two spacings lower, and the base guides straddle centerX by half a spacing. With
        // maxY 40, centerX 100 and spacing 10, base_segment is at 60 and the base guides at 95 and
        // 105.
        Interval node_segment = new Interval(node_shape.maxY());
        Interval base_segment = new Interval(node_shape.maxY() + spacing + spacing);
        Interval side_l_seg = new Interval(node_shape.minX());
        Interval side_r_seg = new Interval(node_shape.maxX());
        Interval base_l_seg = new Interval(node_shape.centerX() - spacing / 2.0);
        Interval base_r_seg = new Interval(node_shape.centerX() + spacing / 2.0);
        BooleanData node_data = dataOf(node);
        // blocksTop also narrows the left guide, but only blocksRight moves the right guide.
        if (node_data.blocksLeft() || node_data.blocksTop()) { // pull the left column inward
            side_l_seg.shift(spacing);
        }
        if (node_data.blocksRight()) { // pull the right column inward
            side_r_seg.shift(-spacing);
        }

        // Every joint built below shares this single clip point, centred on the node and one
        // spacing under its bottom edge.
        ClipPath clip = new ClipPath(new Point2(node_shape.centerX(), node_shape.maxY() + spacing));

        // Worked split for 7 children: half 3, rest 4, side_l 1, side_r 2. Index 0 goes to
        // side_l_list, 1 and 2 to side_r_list, 3 and 4 to base_l_list, 5 and 6 to base_r_list.
        // With one child, half is 0, so it lands in base_r_list.
        int half = node.childCount() / 2;
        int rest = node.childCount() - half;
        int side_l = half / 2;
        int side_r = rest / 2;

        EdgeList side_l_list = new EdgeList();
        EdgeList side_r_list = new EdgeList();
        EdgeList base_l_list = new EdgeList();
        EdgeList base_r_list = new EdgeList();

        // Edges are taken in cursor order, so each list keeps the children's order and every edge
        // goes into exactly one list.
        int i = 0;
        Glyph last = null;
        EdgeCursor cursor = node.cursor();
        while (cursor.hasNext()) {
            Edge e = cursor.current();
            if (i < half) { // side
                if (i < side_l) {
                    side_l_list.add(e);
                }
                else {
                    side_r_list.add(e);
                }
            }
            else {
                if (i < half + side_r) {
                    base_l_list.add(e);
                }
                else {
                    base_r_list.add(e);
                }
            }
            i++;
            cursor.advance();
        }

        // side_r_list glyphs are aligned and snapped to the left guide side_l_seg, hang from
        // node_segment with the joint above, and last ends as the final glyph placed.
        cursor = side_r_list.cursor();
        while (cursor.hasNext()) {
            Edge e = cursor.current();
            kid = e.target();
            Glyph shape = shapeOf(kid);
            Joint joint = createJoint(e, shape);
            joint.setClip(clip);
            shape.setSpan(node_segment);
            shape.setAnchor(joint.coordinateAt(1));
            shape.alignLeft(side_l_seg, spacing);
            shape.snapLeft(side_l_seg);
            joint.setAbove(1);
            joint.setAlign(0);
            joint.commit();
            last = shape;
            shape.layoutNow();
            node_shape.addChild(shape);
            cursor.advance();
        }

        Glyph lastLeft = null;
        // side_l_list glyphs go against the right guide side_r_seg instead, and lastLeft ends as
        // the final glyph placed here.
        cursor = side_l_list.cursor();
        while (cursor.hasNext()) {
            Edge e = cursor.current();
            kid = e.target();
            Glyph shape = shapeOf(kid);
            Joint joint = createJoint(e, shape);
            joint.setClip(clip);
            shape.setSpan(node_segment);
            shape.setAnchor(joint.coordinateAt(1));
            shape.alignRight(side_r_seg, spacing);
            shape.setBottom(side_r_seg);
            joint.setAbove(1);
            joint.setAlign(0);
            joint.commit();
            lastLeft = shape;
            shape.layoutNow();
            node_shape.addChild(shape);
            cursor.advance();
        }

        // The band is added only when both side groups placed a glyph, the two final glyphs
        // differ, and lastLeft's left edge lies left of last's right edge. For example, minX 80
        // and maxX 120 give a band from 80 to 120 at one spacing below node_segment's start.
        if (last != null && lastLeft != null && lastLeft != last) {
            double offset = node_segment.start() + spacing;
            double left = lastLeft.minX();
            double right = last.maxX();
            if (left < right) {
                Interval band = new Interval(left, right, offset);
                node_shape.addBand(band);
            }
        }

        // Base glyphs sit with their top on base_segment, anchor at the joint's opposite end with
        // the joint below. last is reset so the next band check sees only base glyphs.
        cursor = base_r_list.cursor();
        last = null;
        while (cursor.hasNext()) {
            Edge e = cursor.current();
            kid = e.target();
            Glyph shape = shapeOf(kid);
            Joint joint = createJoint(e, shape);
            joint.setClip(clip);
            shape.setTop(base_segment);
            shape.setAnchor(joint.oppositeAt(1));
            shape.alignLeft(base_l_seg, spacing);
            shape.snapLeft(base_l_seg);
            joint.setBelow(1);
            joint.setAlign(0);
            joint.commit();
            last = shape;
            shape.layoutNow();
            node_shape.addChild(shape);
            cursor.advance();
        }

        // lastLeft is reset for the same reason before the base_l_list pass.
        lastLeft = null;
        cursor = base_l_list.cursor();
        while (cursor.hasNext()) {
            Edge e = cursor.current();
            kid = e.target();
            Glyph shape = shapeOf(kid);
            Joint joint = createJoint(e, shape);
            joint.setClip(clip);
            shape.setTop(base_segment);
            shape.setAnchor(joint.oppositeAt(1));
            shape.alignRight(base_r_seg, spacing);
            shape.setBottom(base_r_seg);
            joint.setBelow(1);
            joint.setAlign(0);
            joint.commit();
            lastLeft = shape;
            shape.layoutNow();
            node_shape.addChild(shape);
            i--;
            cursor.advance();
        }

        // bridge
        if (last != null && lastLeft != null && lastLeft != last) {
            // The overlap test matches the side-group check, and the band offset is still measured
            // from node_segment, not base_segment.
            double offset = node_segment.start() + spacing;
            double left = lastLeft.minX();
            double right = last.maxX();
            if (left < right) {
                Interval band = new Interval(left, right, offset);
                node_shape.addBand(band);
            }
        }

        // For an inner node the label is placed only after every child glyph has been added.
        placeLabel(node, side, node_shape);
        return node_shape;
    }

    /**
     * Lays out node_shape, then, if the node has a last edge, issues builder moves chosen by side
     * and the node's kind, closes the stroke on that side's edge, and lays out again.
     */
    private void placeLabel(Node3 node, byte side, Glyph node_shape) {
        StrokeBuilder bld = createStroke(node, node_shape);
        node_shape.layoutNow();
        // With no last edge, no moves are made and the second layoutNow is skipped.
        if (node.lastEdge() == null) {
            return;
        }
        BooleanData data = dataOf(node);
        // Sides 0 to 3 close at index 1 on the left, top, right and bottom respectively; any other
        // side adds nothing. Kinds 2, 4 and 8 add moves at index 0, while other kinds add none
        // there.
        switch (side) {
            case 0:
                switch (data.kind()) {
                    case 2:
                        bld.moveRight(0, true);
                        bld.moveLeft(0, true);
                        break;
                    case 4:
                        bld.moveLeft(0, true);
                        break;
                    case 8:
                        bld.moveUp(0, true);
                        break;
                    default:
                        break;
                }
                bld.closeLeft(1);
                break;
            case 1:
                switch (data.kind()) {
                    case 2:
                        bld.moveRight(0, true);
                        bld.moveLeft(0, true);
                        bld.moveDown(1, true);
                        break;
                    case 4:
                        bld.moveLeft(0, true);
                        bld.moveDown(1, true);
                        break;
                    case 8:
                        bld.moveUp(0, true);
                        bld.moveDown(1, true);
                        break;
                    default:
                        bld.moveDown(1, true);
                        break;
                }
                bld.closeTop(1);
                break;
            // Side 2 adds a second move at index 1 after moveDown: moveLeft for kinds 2 and 4,
            // moveUp otherwise. Sides 1 and 3 lack this move.
            case 2:
                switch (data.kind()) {
                    case 2:
                        bld.moveRight(0, true);
                        bld.moveLeft(0, true);
                        bld.moveDown(1, true);
                        bld.moveLeft(1, true);
                        break;
                    case 4:
                        bld.moveLeft(0, true);
                        bld.moveDown(1, true);
                        bld.moveLeft(1, true);
                        break;
                    case 8:
                        bld.moveUp(0, true);
                        bld.moveDown(1, true);
                        bld.moveUp(1, true);
                        break;
                    default:
                        bld.moveDown(1, true);
                        bld.moveUp(1, true);
                        break;
                }
                bld.closeRight(1);
                break;
            // The moves match side 1 exactly; only the closing edge differs.
            case 3:
                switch (data.kind()) {
                    case 2:
                        bld.moveRight(0, true);
                        bld.moveLeft(0, true);
                        bld.moveDown(1, true);
                        break;
                    case 4:
                        bld.moveLeft(0, true);
                        bld.moveDown(1, true);
                        break;
                    case 8:
                        bld.moveUp(0, true);
                        bld.moveDown(1, true);
                        break;
                    default:
                        bld.moveDown(1, true);
                        break;
                }
                bld.closeBottom(1);
                break;
        }

        node_shape.layoutNow();
    }

    /**
     * No child ordering is supplied; callers always receive null.
     */
    public Comparator getComparator() {
        return null;
    }
}
