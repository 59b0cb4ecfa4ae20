/*
 * Places an edge label along a routed edge path, either on a segment or offset to one side of it.
 * It maps between a placement parameter (segment index, ratio along the segment, side flag) and
 * the label's rotated outline. getLabelBox turns a parameter into a box by placing boxes at the
 * segment's start and end and blending their positions. getCandidates lists start, end and
 * in-between boxes for every segment, and getParameter chooses among those candidates for an
 * existing box. Both routines first route the bend list around the end nodes, then use
 * moveLabelAwayFromLine for free segment ends and fitLabelToBox for ends that touch a node, all
 * steered by the distance, reverse, alignToLine, rotation and position fields.
 */
package app.layout;

import app.geom.Box2;
import app.geom.DoublePair;
import app.geom.Line;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.geom.Polyline;
import app.geom.Size;
import app.linked.ChainList;

/**
 * Apart from its settings the model keeps no state between calls; each placement starts from a new
 * outline copy.
 */
public class RotatedSliderEdgeLabelModel
        implements LabelPlacementModel {
    /**
     * Position codes: 0 puts the label onto the path point itself, every other value pushes it
     * distance units off the line, and 1 also yields candidates on the opposite side.
     */
    public static final byte ANCHOR_START = 0;
    public static final byte ANCHOR_MIDDLE = 1;
    public static final byte ANCHOR_END = 2;
    private static final double CLEARANCE = 5.0D;
    private static final double EPSILON = 1.0E-4D;
    private static final double TINY_EPSILON = 1.0E-06D;
    private static final byte SIDE_TOP = 0;
    private static final byte SIDE_RIGHT = 1;
    private static final byte SIDE_BOTTOM = 2;
    private static final byte SIDE_LEFT = 3;
    /**
     * Gap kept between the segment's line and the label's nearest corner when position is not 0; a
     * reversed parameter or an opposite-side candidate uses its negation.
     */
    private double distance = 5.0D;
    /**
     * When true the side follows the segment direction: a non-negative offset keeps the
     * perpendicular as given and a negative one flips it. When false the side is chosen from the
     * perpendicular's angle to the x-axis.
     */
    private boolean reverse = true;
    /**
     * When true the label turns to its segment's angle minus rotation; when false every box keeps
     * the fixed angle 2π minus rotation.
     */
    private boolean alignToLine = true;
    private double rotation = 0.0D;
    private byte position;
    /**
     * Reference direction for every segment angle measured here.
     */
    private static final DoublePair unitX = new DoublePair(1.0D, 0.0D);

    /**
     * Only position is set here; distance starts at 5, reverse and alignToLine at true, rotation
     * at 0.
     */
    public RotatedSliderEdgeLabelModel(byte anchorPosition) {
        this.position = anchorPosition;
    }

    public byte getPosition() {
        return this.position;
    }

    public boolean getReverse() {
        return this.reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean getAlignToLine() {
        return this.alignToLine;
    }

    public void setAlignToLine(boolean alignToLine) {
        this.alignToLine = alignToLine;
    }

    public double getRotation() {
        return this.rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    /**
     * The default parameter names segment 0 at ratio 0 on the unswapped side, so a null parameter
     * puts the label at the start of the first segment.
     */
    public Object createParameter() {
        return new RotatedSliderEdgeLabelModelParameter(0, 0.0D, false);
    }

    /**
     * Builds the label box for one parameter: the index picks a segment of the routed path, boxes
     * are placed at that segment's start and end, and the ratio blends their positions. Degenerate
     * paths and missing segments fall back to a point at the source node or the first path point.
     */
    public Outline getLabelBox(Size labelSize, BendList path, NodeBounds sourceNode, NodeBounds targetNode, Object parameter) {
        RotatedSliderEdgeLabelModelParameter modelParameter;
        if (parameter != null) {
            modelParameter = (RotatedSliderEdgeLabelModelParameter) parameter;
        } else {
            modelParameter = (RotatedSliderEdgeLabelModelParameter) createParameter();
        }
        int segIndex = modelParameter.getSegmentIndex();
        double segRatio = modelParameter.getRatio();
        boolean segSwapSide = modelParameter.isReversed();
        int labelIndex = segIndex;
        Outline labelBox = new Outline(new Point2(0.0D, 0.0D), labelSize);
        // Initial angle for labels not aligned to the line; 2π minus rotation turns the label by
        // the negated rotation.
        labelBox.setRotation(6.283185307179586D - this.rotation);
        // EdgeRouter.routeAroundNodes yields the polyline that every later index, point count and
        // segment refers to, rather than the raw bends.
        Polyline polyline = EdgeRouter.routeAroundNodes(path, sourceNode, targetNode, 0.0D);
        // degenerate path: place the label at the source node or at the first point
        if ((polyline.getPointCount() < 2) || ((polyline.getPointCount() == 2) && (Point2.distance(polyline.getFirstPoint(), polyline.getSecondPoint()) < 1.0E-4D))) {
            // With no segment at all, the box goes to the source node's x and y shifted by half
            // its axis-aligned bounds.
            if (polyline.getPointCount() < 2) {
                Box2 labelBounds = labelBox.getBounds();
                labelBox.setLocation(sourceNode.getX() + labelBounds.width * 0.5D, sourceNode.getY() + labelBounds.height * 0.5D);
                if (LayoutGraph.FLAG == 0) {
                    return labelBox;
                }
            }
            // Two points closer than 1e-4 count as a single point, and the label sits on the first
            // of them.
            Point2 labelPoint = polyline.getFirstPoint();
            labelBox.setLocation(labelPoint.x, labelPoint.y);
            return labelBox;
        }
        // negative indices count from the end of the path
        if (segIndex < 0) {
            // Negative indices count from the end: with 5 points (4 segments) −1 gives 5−1−1 = 3,
            // the last segment, and −4 gives 0; anything further back is held at 0.
            segIndex = Math.max(0, polyline.getPointCount() - 1 + segIndex);
            if (LayoutGraph.FLAG != 0) {
                segIndex = Math.min(polyline.getPointCount() - 2, labelIndex);
            }
        } else {
            // Non-negative indices are capped at count minus 2, so an index beyond the path's
            // length resolves to the last segment.
            segIndex = Math.min(polyline.getPointCount() - 2, labelIndex);
        }
        LineSegment segment = polyline.getSegment(segIndex);
        // If the polyline yields no segment for the index, the same source-node fallback as the
        // no-segment case is used.
        if (segment == null) {
            Box2 labelBounds = labelBox.getBounds();
            labelBox.setLocation(sourceNode.getX() + labelBounds.width * 0.5D, sourceNode.getY() + labelBounds.height * 0.5D);
            return labelBox;
        }
        Point2 sourcePoint = segment.getStart();
        Point2 targetPoint = segment.getEnd();
        // zero-length segment: derive a tiny direction from the node centers
        if (segment.getLength() == 0.0D) {
            // deltaX and deltaY are the source node center plus path.getSourcePoint() minus the
            // same sum for the target, a vector pointing from the target end toward the source
            // end.
            double deltaX = sourceNode.getX() + sourceNode.getWidth() * 0.5D + path.getSourcePoint().x - (targetNode.getX() + targetNode.getWidth() * 0.5D + path.getTargetPoint().x);
            double deltaY = sourceNode.getY() + sourceNode.getHeight() * 0.5D + path.getSourcePoint().y - (targetNode.getY() + targetNode.getHeight() * 0.5D + path.getTargetPoint().y);
            // When the node-derived ends coincide too, the end point is nudged 1e-6 along +x;
            // otherwise it is nudged 1e-6 along the unit delta vector. Only targetPoint changes;
            // segment keeps its zero length.
            if ((deltaX == 0.0D) && (deltaY == 0.0D) && (LayoutGraph.FLAG == 0)) {
                targetPoint = new Point2(sourcePoint.x + 1.0E-06D, sourcePoint.y);
            } else {
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                targetPoint = new Point2(sourcePoint.x + 1.0E-06D * deltaX / distance, sourcePoint.y + 1.0E-06D * deltaY / distance);
            }
        }
        if (this.alignToLine) {
            // The label angle is the segment's angle to the x-axis less rotation, wrapped into [0,
            // 2π] by normalizeAngle.
            labelBox.setRotation(normalizeAngle(DoublePair.angleBetween(segment.getDirection(), unitX) - this.rotation));
        }
        double labelOffset = 0.0D;
        // Position 0 keeps a zero offset so the box sits on the line; otherwise the reversed flag
        // picks the signed distance, and that sign later picks the side in moveLabelAwayFromLine
        // or computeBoxAnchor.
        if (this.position != 0) {
            labelOffset = segSwapSide ? -this.distance : this.distance;
        }
        // Two separate copies with the same size and rotation let the start and end placements run
        // without disturbing each other or labelBox before blending.
        Outline referenceBox = new Outline(labelBox);
        // Only the first segment can snap to the source node, and only when its start lies within
        // 5 units of the node's box; otherwise the box is offset from the segment start.
        if ((segIndex == 0) && (isNearBox(sourceNode, sourcePoint, 5.0D))) {
            snapLabelToBoxStart(referenceBox, segment, sourceNode, labelOffset);
            if (LayoutGraph.FLAG != 0) {
                moveLabelAwayFromLine(referenceBox, segment, sourcePoint, labelOffset);
            }
        } else {
            moveLabelAwayFromLine(referenceBox, segment, sourcePoint, labelOffset);
        }
        Outline targetReferenceBox = new Outline(labelBox);
        // Mirror of the start case: segIndex at or beyond count minus 2 is the last segment, whose
        // end may snap to the target node.
        if ((segIndex >= polyline.getPointCount() - 2) && (isNearBox(targetNode, targetPoint, 5.0D))) {
            snapLabelToBoxEnd(targetReferenceBox, segment, targetNode, labelOffset);
            if (LayoutGraph.FLAG != 0) {
                moveLabelAwayFromLine(targetReferenceBox, segment, targetPoint, labelOffset);
            }
        } else {
            moveLabelAwayFromLine(targetReferenceBox, segment, targetPoint, labelOffset);
        }
        // interpolate between the positions at the segment start and end
        labelBox.moveTo(new Point2((1.0D - segRatio) * referenceBox.getX() + segRatio * targetReferenceBox.getX(), (1.0D - segRatio) * referenceBox.getY() + segRatio * targetReferenceBox.getY()));
        // The returned box has the blended position: ratio 0.25 with start x 10 and end x 50 gives
        // 0.75·10 + 0.25·50 = 20, and likewise for y.
        return labelBox;
    }

    /**
     * Lists placements for every segment of the routed path, each paired with a parameter holding
     * its segment index, ratio and side flag: ratio 0 at the start, 1 at the end, fractions in
     * between, and with position 1 the same set again on the other side.
     */
    public ChainList getCandidates(LabelLayoutInfo labelInfo, BendList path, NodeBounds sourceNode, NodeBounds targetNode) {
        ChainList resultList = new ChainList();
        Polyline polyline = EdgeRouter.routeAroundNodes(path, sourceNode, targetNode, 0.0D);
        Point2[] points = polyline.getPoints();
        // A path without a usable segment yields exactly one candidate, carrying the default
        // parameter.
        if ((points.length < 2) || ((points.length == 2) && (Point2.distance(points[0], points[1]) < 1.0E-4D))) {
            Outline labelBox = new Outline(labelInfo.getOutline());
            if (points.length < 2) {
                // Unlike getLabelBox's fallback, half the height is subtracted in y here.
                labelBox.setLocation(sourceNode.getX() + labelBox.getWidth() * 0.5D, sourceNode.getY() - labelBox.getHeight() * 0.5D);
                if (LayoutGraph.FLAG != 0) {
                    labelBox.setLocation(points[0].x, points[0].y);
                }
            } else {
                labelBox.setLocation(points[0].x, points[0].y);
            }
            resultList.add(new PlacedLabel(labelBox, createParameter(), labelInfo, false));
            return resultList;
        }
        int i = 0;
        // Each pass handles the segment from points[i] to points[i+1]; with LayoutGraph.FLAG zero
        // all segments are visited.
        while (i < points.length - 1) {
            Point2 loopSourcePoint = points[i];
            Point2 loopTargetPoint = points[(i + 1)];
            // coinciding points: derive a tiny direction from the node centers
            if (loopSourcePoint.equals(loopTargetPoint)) {
                double deltaX = sourceNode.getX() + sourceNode.getWidth() * 0.5D + path.getSourcePoint().x - (targetNode.getX() + targetNode.getWidth() * 0.5D + path.getTargetPoint().x);
                double deltaY = sourceNode.getY() + sourceNode.getHeight() * 0.5D + path.getSourcePoint().y - (targetNode.getY() + targetNode.getHeight() * 0.5D + path.getTargetPoint().y);
                if ((deltaX == 0.0D) && (deltaY == 0.0D) && (LayoutGraph.FLAG == 0)) {
                    // The nudge here is 1e-4, larger than in getLabelBox, and it feeds the segment
                    // built below, so that segment gets a usable direction.
                    loopTargetPoint = new Point2(loopSourcePoint.x + 1.0E-4D, loopSourcePoint.y);
                } else {
                    double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    loopTargetPoint = new Point2(loopSourcePoint.x + 1.0E-4D * deltaX / distance, loopSourcePoint.y + 1.0E-4D * deltaY / distance);
                }
            }
            LineSegment segment = new LineSegment(loopSourcePoint, loopTargetPoint);
            // Angle used when alignToLine is false; it matches the initial angle in getLabelBox.
            double segmentAngle = 6.283185307179586D - this.rotation;
            if (this.alignToLine) {
                segmentAngle = normalizeAngle(DoublePair.angleBetween(segment.getDirection(), unitX) - this.rotation);
            }
            // segments in the second half are indexed from the end
            int segmentIndex = i > (points.length - 2) / 2 ? i + 1 - points.length : i;
            // segmentIndex above counts from the front for the first half and from the end for the
            // rest: with 5 points (5−2)/2 = 1, so segments 0 and 1 keep their index while 2 and 3
            // become −2 and −1, which getLabelBox maps back to 2 and 3. The offset here is the
            // positive distance; the opposite-side candidates use its negation.
            double labelOffset = 0.0D;
            if (this.position != 0) {
                labelOffset = this.distance;
            }
            // Each candidate gets its own outline copy, since the placement helpers move the box
            // in place.
            Outline labelBox = new Outline(labelInfo.getOutline());
            labelBox.setRotation(segmentAngle);
            // Same snapping rule as getLabelBox: only segment 0, only within 5 units of the source
            // node.
            if ((i == 0) && (isNearBox(sourceNode, loopSourcePoint, 5.0D))) {
                snapLabelToBoxStart(labelBox, segment, sourceNode, labelOffset);
                if (LayoutGraph.FLAG != 0) {
                    moveLabelAwayFromLine(labelBox, segment, loopSourcePoint, labelOffset);
                }
            } else {
                moveLabelAwayFromLine(labelBox, segment, loopSourcePoint, labelOffset);
            }
            // Ratio 0 marks the start-of-segment candidate on the unswapped side.
            RotatedSliderEdgeLabelModelParameter parameter = new RotatedSliderEdgeLabelModelParameter(segmentIndex, 0.0D, false);
            resultList.add(new PlacedLabel(labelBox, parameter, labelInfo));
            Outline endLabelBox = new Outline(labelInfo.getOutline());
            endLabelBox.setRotation(segmentAngle);
            // Only the last segment, where i equals length minus 2, can snap to the target node.
            if ((i == points.length - 2) && (isNearBox(targetNode, loopTargetPoint, 5.0D))) {
                snapLabelToBoxEnd(endLabelBox, segment, targetNode, labelOffset);
                if (LayoutGraph.FLAG != 0) {
                    moveLabelAwayFromLine(endLabelBox, segment, loopTargetPoint, labelOffset);
                }
            } else {
                moveLabelAwayFromLine(endLabelBox, segment, loopTargetPoint, labelOffset);
            }
            parameter = new RotatedSliderEdgeLabelModelParameter(segmentIndex, 1.0D, false);
            resultList.add(new PlacedLabel(endLabelBox, parameter, labelInfo));
            // In-between candidates for the two boxes just placed, flagged as unswapped.
            addSlidingPositions(resultList, labelInfo, labelBox, endLabelBox, segment, i, false);
            // Position 1 doubles the set: start, end and in-between boxes are rebuilt with
            // −distance and the reversed flag, so both sides of each segment are offered.
            if (this.position == 1) {
                Outline sourceLabelBox = new Outline(labelInfo.getOutline());
                sourceLabelBox.setRotation(segmentAngle);
                if ((i == 0) && (isNearBox(sourceNode, loopSourcePoint, 5.0D))) {
                    snapLabelToBoxStart(sourceLabelBox, segment, sourceNode, -this.distance);
                    if (LayoutGraph.FLAG != 0) {
                        moveLabelAwayFromLine(sourceLabelBox, segment, loopSourcePoint, -this.distance);
                    }
                } else {
                    moveLabelAwayFromLine(sourceLabelBox, segment, loopSourcePoint, -this.distance);
                }
                RotatedSliderEdgeLabelModelParameter alternateParameter = new RotatedSliderEdgeLabelModelParameter(segmentIndex, 0.0D, true);
                resultList.add(new PlacedLabel(sourceLabelBox, alternateParameter, labelInfo));
                Outline targetLabelBox = new Outline(labelInfo.getOutline());
                targetLabelBox.setRotation(segmentAngle);
                if ((i == points.length - 2) && (isNearBox(targetNode, loopTargetPoint, 5.0D))) {
                    snapLabelToBoxEnd(targetLabelBox, segment, targetNode, -this.distance);
                    if (LayoutGraph.FLAG != 0) {
                        moveLabelAwayFromLine(targetLabelBox, segment, loopTargetPoint, -this.distance);
                    }
                } else {
                    moveLabelAwayFromLine(targetLabelBox, segment, loopTargetPoint, -this.distance);
                }
                parameter = new RotatedSliderEdgeLabelModelParameter(segmentIndex, 1.0D, true);
                resultList.add(new PlacedLabel(targetLabelBox, parameter, labelInfo));
                addSlidingPositions(resultList, labelInfo, sourceLabelBox, targetLabelBox, segment, segmentIndex, true);
            }
            if ((LayoutGraph.FLAG != 0)) {
                break;
            }
            i++;
        }
        // Candidates come in segment order; within a segment: start, end, in-between, then the
        // opposite side's start, end and in-between.
        return resultList;
    }

    /**
     * Adds intermediate candidates between the start and end label boxes of a segment,
     * spaced so that neighbouring boxes do not overlap. If no intermediate step fits,
     * a single candidate halfway between both boxes is added.
     */
    private void addSlidingPositions(ChainList resultSet, LabelLayoutInfo labelInfo, Outline sourceLabelBox, Outline targetLabelBox, LineSegment segment, int segmentIndex, boolean swapSide) {
        // The start box's corner nearest the segment line and its two edges are the reference. For
        // each edge the start-to-end corner displacement is measured perpendicular to it, then
        // divided by the other edge's length to see how many whole box extents fit.
        Point2[] outlineCorners = Outline.corners(sourceLabelBox);
        int startIndex = indexOfClosest(outlineCorners, segment);
        // Neighbouring corners wrap around the four: index 0 pairs with corners 3 and 1, index 3
        // with corners 2 and 0.
        Point2 prevPoint = startIndex > 0 ? outlineCorners[(startIndex - 1)] : outlineCorners[3];
        LineSegment copyCorner = new LineSegment(outlineCorners[startIndex], prevPoint);
        Point2 nextPoint = startIndex < 3 ? outlineCorners[(startIndex + 1)] : outlineCorners[0];
        LineSegment prevCorner = new LineSegment(outlineCorners[startIndex], nextPoint);
        Point2[] targetPoints = Outline.corners(targetLabelBox);
        double deltaX = 0.0D;
        DoublePair prevCornerDirection = copyCorner.getDirection();
        Line prevCornerLine = new Line(outlineCorners[startIndex], prevCornerDirection);
        Line normalLine = new Line(targetPoints[startIndex], prevCornerDirection);
        Line prevNormalLine = new Line(outlineCorners[startIndex], DoublePair.perpendicular(prevCornerDirection));
        // Both lines pass through the corner, so intersection1 is the corner itself and difference
        // is the gap between the two parallel lines, the displacement across copyCorner's
        // direction.
        Point2 intersection1 = Line.intersect(prevCornerLine, prevNormalLine);
        Point2 intersection2 = Line.intersect(normalLine, prevNormalLine);
        double difference = Point2.distance(intersection1, intersection2);
        // Steps that fit with a full edge length each: floor(d/L − 1). Difference 100 and edge 30
        // give floor(2.33) = 2, with boxes at 0, 33, 67 and 100.
        int prevOffsetCount = (int) Math.floor((difference - prevCorner.getLength()) / prevCorner.getLength());
        double deltaY = 0.0D;
        DoublePair nextCornerDirection = prevCorner.getDirection();
        Line nextCornerLine = new Line(outlineCorners[startIndex], nextCornerDirection);
        Line normalLine2 = new Line(targetPoints[startIndex], nextCornerDirection);
        Line prevNormalLine2 = new Line(outlineCorners[startIndex], DoublePair.perpendicular(nextCornerDirection));
        Point2 intersection3 = Line.intersect(nextCornerLine, prevNormalLine2);
        Point2 intersection4 = Line.intersect(normalLine2, prevNormalLine2);
        double difference2 = Point2.distance(intersection3, intersection4);
        int nextOffsetCount = (int) Math.floor((difference2 - copyCorner.getLength()) / copyCorner.getLength());
        // The larger count is used, with relaxingCorner the other edge; on a tie the
        // prevOffsetCount side is taken.
        boolean prevCornerRelaxes = nextOffsetCount <= prevOffsetCount;
        double relatedOffsetDifference = prevCornerRelaxes ? difference : difference2;
        LineSegment relaxingCorner = prevCornerRelaxes ? copyCorner : prevCorner;
        LineSegment constrainingCorner = prevCornerRelaxes ? prevCorner : copyCorner;
        int offsetCount = prevCornerRelaxes ? prevOffsetCount : nextOffsetCount;
        // keep the number of intermediate steps odd
        if ((offsetCount > 0) && (offsetCount % 2 == 0)) {
            // With an odd count the middle of the positions k/(count+1) is exactly 0.5, so one
            // step lands halfway; 2 becomes 3 and steps fall at quarters.
            offsetCount++;
        }
        // Splits the span into count+1 equal steps; offsetDistance is each step beyond one
        // constraining edge length, so offsetDistance plus that length equals
        // difference/(count+1), e.g. 100/4 = 25.
        double offsetDistance = (relatedOffsetDifference - (offsetCount + 1) * constrainingCorner.getLength()) / (offsetCount + 1);
        DoublePair advance = segment.getDirection();
        advance.normalize();
        DoublePair advanceLateral = constrainingCorner.getDirection();
        advanceLateral.normalize();
        // advanceLateral is one step measured along the constraining edge.
        advanceLateral.scale(offsetDistance + constrainingCorner.getLength());
        Point2 startingPoint = DoublePair.translate(sourceLabelBox.getPosition(), advanceLateral);
        Line advanceLine = new Line(sourceLabelBox.getPosition(), segment.getDirection());
        Line constrainingLine = new Line(startingPoint, relaxingCorner.getDirection());
        // The line from the start position along the segment meets the line from the stepped point
        // along the relaxing edge; that meeting point gives the step length along the segment. If
        // the lines do not meet, the stepped point is used.
        Point2 advanceIntersection = Line.intersect(constrainingLine, advanceLine);
        if (advanceIntersection == null) {
            advanceIntersection = startingPoint;
        }
        // advance becomes one step along the segment direction, sized by the distance from the
        // start position to that point.
        advance.scale(Point2.distance(sourceLabelBox.getPosition(), advanceIntersection));
        Point2 referencePoint = sourceLabelBox.getPosition();
        // In-between candidates take as ratio their straight distance from the start box over this
        // start-to-end distance.
        double endpointDistance = Point2.distance(sourceLabelBox.getPosition(), targetLabelBox.getPosition());
        // With a positive count the loop emits offsetCount boxes and returns from inside, so the
        // single candidate below is reached only when no step fits.
        if (offsetCount > 0) {
            int i = 0;
            do {
                if (i >= offsetCount) {
                    return;
                }
                Outline labelBox = new Outline(sourceLabelBox);
                Point2 nextPoint2 = DoublePair.translate(referencePoint, advance);
                double currentDistance = Point2.distance(sourceLabelBox.getPosition(), nextPoint2);
                labelBox.moveTo(nextPoint2);
                RotatedSliderEdgeLabelModelParameter parameter = new RotatedSliderEdgeLabelModelParameter(segmentIndex, currentDistance / endpointDistance, swapSide);
                resultSet.add(new PlacedLabel(labelBox, parameter, labelInfo));
                referencePoint = nextPoint2;
                i++;
            } while (LayoutGraph.FLAG == 0);
        }
        // Candidate for spans too short for any step, carrying ratio 0.5.
        Outline labelBox = new Outline(sourceLabelBox);
        labelBox.translate(Point2.subtract(targetLabelBox.getAnchor(), sourceLabelBox.getAnchor()));
        RotatedSliderEdgeLabelModelParameter parameter = new RotatedSliderEdgeLabelModelParameter(segmentIndex, 0.5D, swapSide);
        resultSet.add(new PlacedLabel(labelBox, parameter, labelInfo));
    }

    /**
     * Strict test against the node box widened by proximity on every side: x 10 and width 20 with
     * proximity 5 accept x in the open interval (5, 35).
     */
    private static boolean isNearBox(NodeBounds box, Point2 point, double proximity) {
        return (box.getX() - proximity < point.x) && (box.getX() + box.getWidth() + proximity > point.x) && (box.getY() - proximity < point.y) && (box.getY() + box.getHeight() + proximity > point.y);
    }

    /**
     * Recovers a parameter for a given box: all candidates for the path are built, and they and
     * the box's anchor are passed to NearestSearch.findNearest. The found node's value is
     * returned, or the default parameter when there are no candidates or it finds none.
     */
    public Object getParameter(Outline labelBox, BendList path, NodeBounds sourceNode, NodeBounds targetNode) {
        // A box with NaN coordinates is rejected with IllegalArgumentException before any geometry
        // runs.
        if (EdgeRouter.hasNaN(labelBox)) {
            throw new IllegalArgumentException("Invalid label bounds: " + labelBox);
        }
        // The candidates are built from a label info holding the given box as its bounds.
        DefaultLabelLayoutInfo labelInfo = new DefaultLabelLayoutInfo();
        labelInfo.setBounds(labelBox);
        ChainList candidates = getCandidates(labelInfo, path, sourceNode, targetNode);
        if (candidates.isEmpty()) {
            return createParameter();
        }
        Node2 nearestNode = NearestSearch.findNearest(candidates, labelBox.getAnchor());
        return nearestNode != null ? nearestNode.getValue() : createParameter();
    }

    /**
     * Brings an angle into [0, 2π] for inputs above −2π: a negative input gets one 2π added (−0.5
     * becomes about 5.78), anything above 2π loses 2π until it is not, and exactly 2π is kept.
     */
    private static double normalizeAngle(double radians) {
        if (radians < 0.0D) {
            radians += 6.283185307179586D;
        }
        while (radians > 6.283185307179586D) {
            radians -= 6.283185307179586D;
            if (LayoutGraph.FLAG != 0) {
                break;
            }
        }

        return radians;
    }

    /**
     * Sorts a segment by its direction's angle to the x-axis into four 90° sectors centred on the
     * axes: [π/4, 3π/4) gives 0, [3π/4, 5π/4) gives 2, [5π/4, 7π/4) gives 1, the rest 3.
     * computeBoxAnchor reads 0 as the node's smaller-y side, 1 larger-y, 2 smaller-x and 3
     * larger-x.
     */
    private static byte getQuadrant(LineSegment segment) {
        double angle = DoublePair.angleBetween(segment.getDirection(), unitX);
        if ((angle >= 0.7853981633974483D) && (angle < 2.356194490192345D)) {
            return 0;
        }
        if ((angle >= 2.356194490192345D) && (angle < 3.9269908169872414D)) {
            return 2;
        }
        if ((angle >= 3.9269908169872414D) && (angle < 5.497787143782138D)) {
            return 1;
        }
        return 3;
    }

    /**
     * Alternative side for the same angle: each getQuadrant sector is halved and each half maps to
     * a neighbouring side. 1.0 rad lies in sector 0 and at most π/2, so it yields 3, while 2.0 rad
     * yields 2; angles under π/4 give 0 and those from 7π/4 give 1.
     */
    private static byte getSideOfAngle(LineSegment segment) {
        double angle = DoublePair.angleBetween(segment.getDirection(), unitX);
        if ((angle >= 0.7853981633974483D) && (angle < 2.356194490192345D)) {
            if (angle <= 1.5707963267948966D) {
                return 3;
            }
            return 2;
        }
        if ((angle >= 2.356194490192345D) && (angle < 3.9269908169872414D)) {
            if (angle <= 3.141592653589793D) {
                return 0;
            }
            return 1;
        }
        if ((angle >= 3.9269908169872414D) && (angle < 5.497787143782138D)) {
            if (angle <= 4.71238898038469D) {
                return 2;
            }
            return 3;
        }
        if (angle <= 3.141592653589793D) {
            return 0;
        }
        return 1;
    }

    /**
     * Places the box beside a segment point so its nearest corner lies exactly |labelDistance|
     * from the segment's line, on the side picked by the sign of labelDistance and by reverse.
     */
    private void moveLabelAwayFromLine(Outline labelBox, LineSegment segment, Point2 segmentPoint, double labelDistance) {
        // With position 0 the box is simply put at the point and no side is chosen.
        if ((0 == getPosition())) {
            labelBox.setLocation(segmentPoint.x, segmentPoint.y);
            if (LayoutGraph.FLAG == 0) {
                return;
            }
        }
        // Start from a perpendicular of the segment direction; the labelled block below may flip
        // it.
        DoublePair segmentDirection = DoublePair.perpendicular(segment.getDirection());
        chooseSide: {
            // In reverse mode a non-negative distance, +0.0 included, keeps the perpendicular, and
            // a negative one, −0.0 included, flips it.
            if (this.reverse) {
                if (!isNegative(labelDistance)) {
                    break chooseSide;
                }
                segmentDirection = new DoublePair(-segmentDirection.getDx(), -segmentDirection.getDy());
                if (LayoutGraph.FLAG == 0) {
                    break chooseSide;
                }
            }
            // Without reverse the perpendicular's angle from the x-axis decides, with 2π read as
            // 0: in [0, π) it is flipped for a non-negative distance, in [π, 2π) for a negative
            // one.
            double angleToX = DoublePair.angleBetween(unitX, segmentDirection);
            if (angleToX == 6.283185307179586D) {
                angleToX = 0.0D;
            }
            if (((angleToX >= 3.141592653589793D) && (isNegative(labelDistance))) || ((angleToX < 3.141592653589793D) && (isNonNegative(labelDistance)))) {
                segmentDirection = new DoublePair(-segmentDirection.getDx(), -segmentDirection.getDy());
            }
        }
        // move far away first, then back until the closest corner keeps the wanted distance
        segmentDirection.scale(Math.abs(labelDistance) + labelBox.getWidth() + labelBox.getHeight());
        // Pushing out by the distance plus both box sides puts the box well out on the chosen side
        // before the corner scan measures its real gap.
        Point2 candidatePoint = DoublePair.translate(segmentPoint, segmentDirection);
        labelBox.setLocation(candidatePoint.x, candidatePoint.y);
        Point2[] corners = Outline.corners(labelBox);
        double minimumSeparation = Double.MAX_VALUE;
        int i = 0;
        while (true) {
            if (i < corners.length) {
                minimumSeparation = Math.min(minimumSeparation, distanceToSegment(segment, corners[i]));
                i++;
                if (LayoutGraph.FLAG != 0) {
                    break;
                }
                if (LayoutGraph.FLAG == 0) {
                    continue;
                }
            }
            // The correction moves back along the unit normal by the measured gap less
            // |labelDistance|: a gap of 28 with distance 5 moves the box 23 toward the line,
            // leaving the nearest corner 5 away.
            DoublePair pairTowardSegment = new DoublePair(-segmentDirection.getDx(), -segmentDirection.getDy());
            pairTowardSegment.normalize();
            pairTowardSegment.scale(minimumSeparation - Math.abs(labelDistance));
            candidatePoint = DoublePair.translate(candidatePoint, pairTowardSegment);
            labelBox.setLocation(candidatePoint.x, candidatePoint.y);
            break;
        }
    }

    /**
     * Tail end: the segment is rebuilt from its end back to its start so fitLabelToBox always
     * measures from the node-side point outward.
     */
    private void snapLabelToBoxEnd(Outline labelBox, LineSegment segment, NodeBounds node, double labelDistance) {
        Point2 nodeAnchor = segment.getEnd();
        Point2 outsidePoint = segment.getStart();
        fitLabelToBox(labelBox, nodeAnchor, outsidePoint, node, false, labelDistance);
    }

    /**
     * Head end: the segment already runs from the node-side point outward.
     */
    private void snapLabelToBoxStart(Outline labelBox, LineSegment segment, NodeBounds node, double labelDistance) {
        Point2 nodeAnchor = segment.getStart();
        Point2 outsidePoint = segment.getEnd();
        fitLabelToBox(labelBox, nodeAnchor, outsidePoint, node, true, labelDistance);
    }

    /**
     * Places a box next to a node where the edge leaves it: the outward segment's sector picks a
     * node side, and computeBoxAnchor positions the box there. If the gap is poor, one alternative
     * side from getSideOfAngle is tried and kept only under the test below.
     */
    private void fitLabelToBox(Outline labelBox, Point2 nodeAnchor, Point2 outsidePoint, NodeBounds node, boolean isHead, double labelDistance) {
        Box2 nodeBox = new Box2(node.getX(), node.getY(), node.getWidth(), node.getHeight());
        LineSegment segment = new LineSegment(nodeAnchor, outsidePoint);
        byte relativeSide = getQuadrant(segment);
        Point2 primaryPosition = computeBoxAnchor(relativeSide, segment, labelBox, node, isHead, labelDistance);
        labelBox.moveTo(primaryPosition);
        // GeometryDistance.distance gives the node-to-label gap used to judge the placement; 2.5
        // and 6 bracket the accepted gap.
        double primaryDistance = GeometryDistance.distance(nodeBox, labelBox);
        Box2 primaryBox = labelBox.getBounds();
        // try the alternative side if the label is too close to or too far from the node
        boolean shouldRecenter = ((primaryDistance < 2.5D) || (primaryDistance > 6.0D)) && (((relativeSide == 0) || (relativeSide == 1)) && ((outsidePoint.x < nodeBox.getOriginX() - 5.0D - primaryBox.width * 0.5D) || (outsidePoint.x > nodeBox.getOriginX() + nodeBox.getWidth() + 5.0D + primaryBox.width * 0.5D)) || (((relativeSide == 2) || (relativeSide == 3)) && ((outsidePoint.y < nodeBox.getOriginY() - 5.0D - primaryBox.height * 0.5D) || (outsidePoint.y > nodeBox.getOriginY() + nodeBox.getHeight() + 5.0D + primaryBox.height * 0.5D))));
        // A retry also needs the outward point beyond the node by 5 plus half the label's bounding
        // size along the side's axis: x for sides 0 and 1, y for sides 2 and 3.
        if (shouldRecenter) {
            byte fallbackSide = getSideOfAngle(segment);
            labelBox.moveTo(computeBoxAnchor(fallbackSide, segment, labelBox, node, isHead, labelDistance));
            double recenteredDistance = GeometryDistance.distance(nodeBox, labelBox);
            // The alternative is dropped if it comes closer than 2.5, or if it is farther than the
            // primary while the primary already clears 2.5. Primary 8 with alternative 4 keeps the
            // alternative; primary 3 with alternative 7 returns to the primary.
            if ((recenteredDistance < 2.5D) || ((recenteredDistance > primaryDistance) && (primaryDistance > 2.5D))) {
                labelBox.moveTo(primaryPosition);
            }
        }
    }

    /**
     * Computes a box position on one side of a node. The box sits on a plane 5 units beyond the
     * node edge and slides along it until its anchor (position 0) or its corner nearest the
     * segment line lies on that line. For non-zero positions it slides further so that corner
     * keeps |labelDistance| from the line. The passed box is not moved; the working copy's
     * position is returned.
     */
    private Point2 computeBoxAnchor(byte side, LineSegment segment, Outline labelBox, NodeBounds node, boolean isHead, double labelDistance) {
        boolean alignsToPosition = 0 == getPosition();
        Outline workingBox = new Outline(labelBox);
        Point2 sourcePoint = segment.getStart();
        Point2 targetPoint = segment.getEnd();
        Line sourceLine = segment.getLine();
        double segmentRotation = DoublePair.angleBetween(segment.getDirection(), unitX);
        boolean invertSide = false;
        Box2 outlineBox = workingBox.getBounds();
        // Side 0, the smaller-y side. invertSide decides whether the box starts left or right of
        // both segment ends and the sign of the final shift: in reverse mode from head versus tail
        // and the offset sign, otherwise from the offset sign and whether the angle is at most
        // π/2.
        if (side == 0) {
            if (this.reverse) {
                invertSide = ((isHead) && (isNegative(labelDistance))) || ((!isHead) && (isNonNegative(labelDistance)));
                if (LayoutGraph.FLAG != 0) {
                    invertSide = ((isNonNegative(labelDistance)) && (segmentRotation <= 1.5707963267948966D)) || ((isNegative(labelDistance)) && (segmentRotation > 1.5707963267948966D));
                }
            }
            else
            {
                invertSide = ((isNonNegative(labelDistance)) && (segmentRotation <= 1.5707963267948966D)) || ((isNegative(labelDistance)) && (segmentRotation > 1.5707963267948966D));
            }
            // The plane sits 5 plus half the box height before node.getY(), but never at a smaller
            // y than the outward point, so a short segment keeps the box level with its outer end.
            double boxYPlane = node.getY() - 5.0D - outlineBox.getHeight() * 0.5D;
            if (boxYPlane < targetPoint.y) {
                boxYPlane = targetPoint.y;
            }
            // The box starts one full width beyond the segment's x-range on the side invertSide
            // picked.
            workingBox.setLocation(invertSide ? Math.min(sourcePoint.x, targetPoint.x) - outlineBox.width : Math.max(sourcePoint.x, targetPoint.x) + outlineBox.width, boxYPlane);
            Point2 edgeAnchor = alignsToPosition ? workingBox.getAnchor() : closestPoint(Outline.corners(workingBox), segment);
            Line boxXPlane = new Line(edgeAnchor, new DoublePair(1.0D, 0.0D));
            Point2 topSideIntersection = Line.intersect(sourceLine, boxXPlane);
            // Sliding horizontally by the gap between the reference point and the segment's line
            // at that height puts the reference point on the line.
            workingBox.shift(topSideIntersection.x - edgeAnchor.x, 0.0D);
            if (!alignsToPosition) {
                // Horizontal shift giving a perpendicular gap of |labelDistance|:
                // distanceAlongDirection divides by the sine of the segment's angle to the x-axis,
                // so a 30° segment needs twice the distance.
                double segmentShift = distanceAlongDirection(segment, new DoublePair(1.0D, 0.0D), Math.abs(labelDistance));
                if (invertSide) {
                    segmentShift = -segmentShift;
                }
                workingBox.shift(segmentShift, 0.0D);
            }
        }
        // Side 1 mirrors side 0 on the larger-y side: the plane lies 5 plus half the height past
        // the node's bottom but not past the outward point's y. The reverse-mode test uses the
        // opposite offset sign, the angle test splits at 3π/2, and the shift sign is inverted.
        if (side == 1) {
            if (this.reverse) {
                invertSide = ((isHead) && (isNonNegative(labelDistance))) || ((!isHead) && (isNegative(labelDistance)));
                if (LayoutGraph.FLAG != 0) {
                    invertSide = ((isNonNegative(labelDistance)) && (segmentRotation <= 4.71238898038469D)) || ((isNegative(labelDistance)) && (segmentRotation > 4.71238898038469D));
                }
            }
            else
            {
                invertSide = ((isNonNegative(labelDistance)) && (segmentRotation <= 4.71238898038469D)) || ((isNegative(labelDistance)) && (segmentRotation > 4.71238898038469D));
            }
            double boxYPlane = node.getY() + node.getHeight() + 5.0D + outlineBox.getHeight() * 0.5D;
            if (boxYPlane > targetPoint.y) {
                boxYPlane = targetPoint.y;
            }
            workingBox.setLocation(invertSide ? Math.min(sourcePoint.x, targetPoint.x) - outlineBox.width : Math.max(sourcePoint.x, targetPoint.x) + outlineBox.width, boxYPlane);
            Point2 edgeAnchor = alignsToPosition ? workingBox.getAnchor() : closestPoint(Outline.corners(workingBox), segment);
            Line boxOppositePlane = new Line(edgeAnchor, new DoublePair(1.0D, 0.0D));
            Point2 bottomSideIntersection = Line.intersect(sourceLine, boxOppositePlane);
            workingBox.shift(bottomSideIntersection.x - edgeAnchor.x, 0.0D);
            if (!alignsToPosition) {
                double segmentShift = distanceAlongDirection(segment, new DoublePair(1.0D, 0.0D), Math.abs(labelDistance));
                if (!invertSide) {
                    segmentShift = -segmentShift;
                }
                workingBox.shift(segmentShift, 0.0D);
            }
        }
        // Side 2 works on the smaller-x side: the plane is vertical, the box starts one height
        // beyond the segment's y-range and slides vertically onto the line, and the extra shift is
        // measured against the y-axis. Outside reverse mode only the offset sign decides.
        if (side == 2) {
            if (this.reverse) {
                invertSide = ((isHead) && (isNegative(labelDistance))) || ((!isHead) && (isNonNegative(labelDistance)));
                if (LayoutGraph.FLAG != 0) {
                    invertSide = isNegative(labelDistance);
                }
            }
            else
            {
                invertSide = isNegative(labelDistance);
            }
            double boxXPlane = node.getX() - 5.0D - outlineBox.getWidth() * 0.5D;
            if (boxXPlane < targetPoint.x) {
                boxXPlane = targetPoint.x;
            }
            workingBox.setLocation(boxXPlane, invertSide ? Math.max(sourcePoint.y, targetPoint.y) + outlineBox.height : Math.min(sourcePoint.y, targetPoint.y) - outlineBox.height);
            Point2 edgeAnchor = alignsToPosition ? workingBox.getAnchor() : closestPoint(Outline.corners(workingBox), segment);
            Line boxXPlane2 = new Line(edgeAnchor, new DoublePair(0.0D, 1.0D));
            Point2 boxSideIntersection = Line.intersect(sourceLine, boxXPlane2);
            workingBox.shift(0.0D, boxSideIntersection.y - edgeAnchor.y);
            if (!alignsToPosition) {
                double segmentShift = distanceAlongDirection(segment, new DoublePair(0.0D, 1.0D), Math.abs(labelDistance));
                if (invertSide) {
                    segmentShift = -segmentShift;
                }
                workingBox.shift(0.0D, segmentShift);
            }
        }
        // Side 3 mirrors side 2 on the larger-x side, with the plane capped at the outward point's
        // x and the extra shift's sign inverted.
        if (side == 3) {
            if (this.reverse) {
                invertSide = ((isHead) && (isNonNegative(labelDistance))) || ((!isHead) && (isNegative(labelDistance)));
                if (LayoutGraph.FLAG != 0) {
                    invertSide = isNegative(labelDistance);
                }
            }
            else
            {
                invertSide = isNegative(labelDistance);
            }
            double boxXPlane = node.getX() + node.getWidth() + 5.0D + outlineBox.getWidth() * 0.5D;
            if (boxXPlane > targetPoint.x) {
                boxXPlane = targetPoint.x;
            }
            workingBox.setLocation(boxXPlane, invertSide ? Math.max(sourcePoint.y, targetPoint.y) + outlineBox.height : Math.min(sourcePoint.y, targetPoint.y) - outlineBox.height);
            Point2 edgeAnchor = alignsToPosition ? workingBox.getAnchor() : closestPoint(Outline.corners(workingBox), segment);
            Line boxXPlane2 = new Line(edgeAnchor, new DoublePair(0.0D, 1.0D));
            Point2 boxSideIntersection = Line.intersect(sourceLine, boxXPlane2);
            workingBox.shift(0.0D, boxSideIntersection.y - edgeAnchor.y);
            if (!alignsToPosition) {
                double segmentShift = distanceAlongDirection(segment, new DoublePair(0.0D, 1.0D), Math.abs(labelDistance));
                if (!invertSide) {
                    segmentShift = -segmentShift;
                }
                workingBox.shift(0.0D, segmentShift);
            }
        }
        // closer to the far end than to the near end: place at the segment's midpoint instead
        if (Point2.distance(workingBox.getAnchor(), sourcePoint) > Point2.distance(workingBox.getAnchor(), targetPoint)) {
            Point2 centerPoint = new Point2((sourcePoint.x + targetPoint.x) / 2.0D, (sourcePoint.y + targetPoint.y) / 2.0D);
            // Head segments already point outward, so the midpoint placement uses them as given.
            // Tail segments were reversed by snapLabelToBoxEnd and are turned back, so
            // moveLabelAwayFromLine picks its side from the edge's own direction.
            if (isHead) {
                moveLabelAwayFromLine(workingBox, segment, centerPoint, labelDistance);
                if (LayoutGraph.FLAG == 0) {
                    return workingBox.getPosition();
                }
            }
            moveLabelAwayFromLine(workingBox, new LineSegment(segment.getEnd(), segment.getStart()), centerPoint, labelDistance);
        }
        return workingBox.getPosition();
    }

    // true for positive values and +0.0
    private static boolean isNonNegative(double value) {
        // NaN makes both this test and isNegative false, so a NaN offset has neither sign.
        return (value > 0.0D) || ((value == 0.0D) && (Double.doubleToLongBits(value) == 0L));
    }

    // true for negative values and -0.0
    private static boolean isNegative(double value) {
        return (value < 0.0D) || ((value == 0.0D) && (Double.doubleToLongBits(value) < 0L));
    }

    /**
     * Length along direction that covers a perpendicular gap of targetDistance from the segment's
     * line: targetDistance / sin(angle), using π minus the angle above π/2 (same sine). A right
     * angle returns the distance unchanged; 30° gives twice targetDistance.
     */
    private static double distanceAlongDirection(LineSegment segment, DoublePair direction, double targetDistance) {
        double angle = DoublePair.angleBetween(segment.getDirection(), direction);
        if (angle == 1.5707963267948966D) {
            return targetDistance;
        }
        double complementAngle = angle > 1.5707963267948966D ? 3.141592653589793D - angle : angle;
        return targetDistance / Math.sin(complementAngle);
    }

    /**
     * Point of the array nearest the segment's infinite line.
     */
    private static Point2 closestPoint(Point2[] points, LineSegment segment) {
        return points[indexOfClosest(points, segment)];
    }

    /**
     * Linear scan for the point nearest the line; ties keep the earlier index and an empty array
     * gives −1.
     */
    private static int indexOfClosest(Point2[] pointArray, LineSegment segment) {
        int closestIndex = -1;
        double shortestDistance = Double.MAX_VALUE;
        int i = 0;
        while (i < pointArray.length) {
            double pointDistance = distanceToSegment(segment, pointArray[i]);
            int comparison = pointDistance < shortestDistance ? -1 : pointDistance == shortestDistance ? 0 : 1;
            if (LayoutGraph.FLAG != 0) {
                return comparison;
            }
            if (comparison < 0) {
                closestIndex = i;
                shortestDistance = pointDistance;
            }
            if (LayoutGraph.FLAG != 0) {
                break;
            }
            i++;
        }

        return closestIndex;
    }

    // distance from the point to the infinite line through the segment
    private static double distanceToSegment(LineSegment segment, Point2 point) {
        Point2 segStart = segment.getStart();
        Point2 segEnd = segment.getEnd();
        double dx = segEnd.x - segStart.x;
        double dy = segEnd.y - segStart.y;
        double ps1x = point.x - segStart.x;
        double ps1y = point.y - segStart.y;
        double t1 = ps1x * dx + ps1y * dy;
        // Computes |p|² − (p·d)²/|d|² for p taken from the segment start and d along the segment.
        // Segment (0,0)–(10,0) and point (3,4) give 25 − 900/100 = 16, so distance 4.
        double distanceSquared = ps1x * ps1x + ps1y * ps1y - t1 * t1 / (dx * dx + dy * dy);
        // Rounding can push the difference slightly below zero for points on the line; clamping
        // keeps Math.sqrt from returning NaN.
        if (distanceSquared < 0.0D) {
            distanceSquared = 0.0D;
        }

        return Math.sqrt(distanceSquared);
    }
}
