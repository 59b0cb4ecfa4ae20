/*
 * Places a label along an edge path in two directions: it turns a stored PathPosition (segment
 * index, ratio, side flag) into a concrete Label, and it builds candidate positions from which
 * findBestPlacement picks one for a given label. Both directions begin with PathFinder.findPath
 * and fall back to a single point when the path has fewer than two points or two nearly equal
 * ones. For each segment end, positionAtPoint sets the label a fixed gap beside the segment line.
 * When that end lies within 5 units of its node, placeAtSource or placeAtTarget route through
 * placeWithOverlapCheck and computeAnchorPoint instead. Model type, offset, side rule, orientation
 * and angle offset are per-instance settings read during placement, so changing them between
 * generating candidates and resolving a position changes the result.
 */
package com.welneria.labeling.placement;

import com.welneria.obf.labeling.util.CandidateList;
import com.welneria.obf.labeling.geometry.Box2;
import com.welneria.obf.labeling.geometry.EdgePath;
import com.welneria.obf.labeling.geometry.Label;
import com.welneria.obf.labeling.geometry.Line;
import com.welneria.obf.labeling.geometry.Point2;
import com.welneria.obf.labeling.geometry.Segment;
import com.welneria.obf.labeling.geometry.Size;
import com.welneria.obf.labeling.geometry.Vector2;

public class EdgeLabelPlacer implements LabelModel {
    /**
     * Model type values: the code tests only for 0 (label sits on the path with no offset) and 1
     * (candidates on both sides); any other value, such as MODE_SLIDE, offsets labels to one side
     * only.
     */
    public static final byte MODE_NONE = 0;
    public static final byte MODE_ANCHOR = 1;
    public static final byte MODE_SLIDE = 2;

    /**
     * Gap kept between a node's border and a label placed next to it; placeWithOverlapCheck also
     * widens the node extent by it, and 0.5 * MARGIN is the smallest gap it accepts after a retry.
     */
    private static final double MARGIN = 5.0;
    /**
     * Tolerance for treating a two-point path as a single point, and the length of the nudge given
     * to zero-length segments during candidate generation.
     */
    private static final double EPSILON = 1.0E-4;
    /**
     * Smaller nudge used for a zero-length segment in computeLabelPosition.
     */
    private static final double TINY_EPSILON = 1.0E-6;

    /**
     * Side codes produced by getDirectionCode and getFineDirectionCode from angle bands and
     * switched on in computeAnchorPoint.
     */
    private static final byte DIR_UP = 0;
    private static final byte DIR_DOWN = 1;
    private static final byte DIR_LEFT = 2;
    private static final byte DIR_RIGHT = 3;

    /**
     * Distance kept between the nearest label corner and the segment line; the flipped side passes
     * it negated, so a negative setting swaps the two sides.
     */
    private double offsetDistance = 5.0D;
    /**
     * When true the side follows the offset sign relative to the segment direction; when false
     * positionAtPoint fixes the side by the perpendicular's absolute angle, so it does not turn
     * with the edge.
     */
    private boolean autoPlacement = true;
    /**
     * When true the label is rotated to its segment's angle; otherwise it keeps 2π minus
     * angleOffset.
     */
    private boolean keepOrientation = true;
    /**
     * Subtracted from the label angle in both cases, whether rotated with the segment or not.
     */
    private double angleOffset = 0.0D;
    private byte modelType;

    /**
     * Reference axis for the angles taken with Vector2.angleBetween throughout this class.
     */
    private static final Vector2 UNIT_X = new Vector2(1.0D, 0.0D);

    /**
     * The model type is fixed at construction; the other settings have setters.
     */
    public EdgeLabelPlacer(byte modelType) {
        this.modelType = modelType;
    }

    public byte getModelType() {
        return this.modelType;
    }

    public boolean isAutoPlacement() {
        return this.autoPlacement;
    }

    public void setAutoPlacement(boolean autoPlacement) {
        this.autoPlacement = autoPlacement;
    }

    public double getOffsetDistance() {
        return this.offsetDistance;
    }

    public void setOffsetDistance(double offsetDistance) {
        this.offsetDistance = offsetDistance;
    }

    public boolean isKeepOrientation() {
        return this.keepOrientation;
    }

    public void setKeepOrientation(boolean keepOrientation) {
        this.keepOrientation = keepOrientation;
    }

    public double getAngleOffset() {
        return this.angleOffset;
    }

    public void setAngleOffset(double angleOffset) {
        this.angleOffset = angleOffset;
    }

    /**
     * Default position: first segment, its start (ratio 0), unflipped side; used when no params
     * are given, for a degenerate path, and when no candidate is selected.
     */
    public Object createDefaultParams() {
        return new PathPosition(0, 0.0D, false);
    }

    /**
     * Resolves the params into one label: finds the edge path, picks the segment, places one copy
     * of the label at the segment start and one at its end, then interpolates between their
     * centers by the ratio.
     */
    public Label computeLabelPosition(Size size, Diagram diagram, Bounds sourceGeometry, Bounds targetGeometry, Object params) {
        int layoutHelperOn = LayoutGraph.FLAG;

        // A null params falls back to the default; any other object that is not a PathPosition
        // throws ClassCastException.
        PathPosition pathPosition = (params != null) ? (PathPosition) params : (PathPosition) createDefaultParams();
        int segmentIndex = pathPosition.getSegmentIndex();
        double ratio = pathPosition.getRatio();
        boolean flipped = pathPosition.isFlipped();

        Label label = new Label(new Point2(0.0D, 0.0D), size);
        // Angle used when keepOrientation is off; it also stays on the label for the
        // degenerate-path returns below.
        label.setAngle(Math.PI * 2.0D - this.angleOffset);

        EdgePath path = PathFinder.findPath(diagram, sourceGeometry, targetGeometry, 0.0D);

        // A path with fewer than two points, or two points under EPSILON apart, has no usable
        // segment, so the label goes to a single point.
        if (path.pointCount() < 2 || (path.pointCount() == 2 && Point2.distance(path.first(), path.last()) < EPSILON)) {
            if (path.pointCount() < 2) {
                Box2 labelBox = label.getBox();
                // Without path points the location is the source bounds' corner shifted by half
                // the label box in each axis.
                label.setLocation(sourceGeometry.getX() + labelBox.width * 0.5D,
                        sourceGeometry.getY() + labelBox.height * 0.5D);
                if (layoutHelperOn == 0) {
                    return label;
                }
            }
            // A collapsed two-point path places the label at the shared point.
            Point2 position = path.first();
            label.setLocation(position.x, position.y);
            return label;
        }

        int adjustedIndex;
        // Negative indices count from the end, as createPositionCandidates produces them: with 5
        // points, -1 gives max(0, 5 - 1 - 1) = 3, the last segment, and -2 gives 2; a too-negative
        // index clamps to 0.
        if (segmentIndex < 0) {
            adjustedIndex = Math.max(0, path.pointCount() - 1 + segmentIndex);
            if (layoutHelperOn != 0) {
                adjustedIndex = Math.min(path.pointCount() - 2, segmentIndex);
            }
        } else {
            // Indices past the end clamp to the last segment, pointCount - 2.
            adjustedIndex = Math.min(path.pointCount() - 2, segmentIndex);
        }

        Segment segment = path.segment(adjustedIndex);

        // No segment at that index falls back to the same source-based position used for an empty
        // path.
        if (segment == null) {
            Box2 labelBox = label.getBox();
            label.setLocation(sourceGeometry.getX() + labelBox.width * 0.5D,
                    sourceGeometry.getY() + labelBox.height * 0.5D);
            return label;
        }

        Point2 startPoint = segment.getStart();
        Point2 endPoint = segment.getEnd();

        // For a zero-length segment only endPoint moves, TINY_EPSILON along the vector from the
        // target center to the source center (each shifted by the diagram's offsets); segment
        // itself keeps its original points.
        if (segment.getLength() == 0.0D) {
            double deltaX = sourceGeometry.getX() + sourceGeometry.getWidth() * 0.5D
                    + diagram.getSourceOffset().x
                    - (targetGeometry.getX() + targetGeometry.getWidth() * 0.5D
                    + diagram.getTargetOffset().x);
            double deltaY = sourceGeometry.getY() + sourceGeometry.getHeight() * 0.5D
                    + diagram.getSourceOffset().y
                    - (targetGeometry.getY() + targetGeometry.getHeight() * 0.5D
                    + diagram.getTargetOffset().y);

            // If both centers coincide there is no direction to use, so the end is nudged along
            // +x.
            if (deltaX == 0.0D && deltaY == 0.0D) {
                endPoint = new Point2(startPoint.x + TINY_EPSILON, startPoint.y);
                if (layoutHelperOn == 0) {
                } else {
                    double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    endPoint = new Point2(startPoint.x + TINY_EPSILON * deltaX / length,
                            startPoint.y + TINY_EPSILON * deltaY / length);
                }
            } else {
                double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                endPoint = new Point2(startPoint.x + TINY_EPSILON * deltaX / length,
                        startPoint.y + TINY_EPSILON * deltaY / length);
            }
        }

        // The label turns to the segment's angle from the x axis minus angleOffset, then
        // normalizeAngle wraps it into [0, 2π].
        if (this.keepOrientation) {
            double angle = Vector2.angleBetween(segment.getDirection(), UNIT_X) - this.angleOffset;
            label.setAngle(normalizeAngle(angle));
        }

        // Model type 0 gets no offset; for any other type, flipped takes the opposite side by
        // negating the distance.
        double direction = 0.0D;
        if (this.modelType != 0) {
            direction = flipped ? -this.offsetDistance : this.offsetDistance;
        }

        // Each end is placed on its own copy so that neither placement disturbs label, which
        // carries the final result.
        Label startLabel = new Label(label);
        // The first segment's start gets node-aware placement only when it lies within 5 units of
        // the source bounds; otherwise it is set beside the point.
        if (adjustedIndex == 0 && isNearBounds(sourceGeometry, startPoint, 5.0D)) {
            placeAtSource(startLabel, segment, sourceGeometry, direction);
            if (layoutHelperOn != 0) {
                positionAtPoint(startLabel, segment, startPoint, direction);
            }
        } else {
            positionAtPoint(startLabel, segment, startPoint, direction);
        }

        Label endLabel = new Label(label);
        // Likewise, the last segment (index pointCount - 2 or above) uses node-aware placement at
        // the target end.
        if (adjustedIndex >= path.pointCount() - 2 && isNearBounds(targetGeometry, endPoint, 5.0D)) {
            placeAtTarget(endLabel, segment, targetGeometry, direction);
            if (layoutHelperOn != 0) {
                positionAtPoint(endLabel, segment, endPoint, direction);
            }
        } else {
            positionAtPoint(endLabel, segment, endPoint, direction);
        }

        // Linear interpolation of the two centers: ratio 0.25 with start center (0, 0) and end
        // center (100, 40) gives (25, 10); ratios outside [0, 1] extrapolate beyond the two ends.
        label.setCenter(new Point2(
                startLabel.getCenterX() * (1.0D - ratio) + endLabel.getCenterX() * ratio,
                startLabel.getCenterY() * (1.0D - ratio) + endLabel.getCenterY() * ratio));
        return label;
    }

    /**
     * Builds candidate positions for a label on this edge, one block per path segment, each tagged
     * with the PathPosition that computeLabelPosition later resolves.
     */
    public CandidateList createPositionCandidates(PlacementContext context, Diagram diagram, Bounds sourceGeometry, Bounds targetGeometry) {
        int layoutHelperOn = LayoutGraph.FLAG;
        CandidateList candidates = new CandidateList();
        EdgePath path = PathFinder.findPath(diagram, sourceGeometry, targetGeometry, 0.0D);
        Point2[] points = path.toPoints();

        // A degenerate path yields a single candidate with default params.
        if (points.length < 2 || (points.length == 2 && Point2.distance(points[0], points[1]) < EPSILON)) {
            Label label = new Label(context.createLabel());
            if (points.length < 2) {
                // Without path points the candidate is offset from the source bounds' corner by
                // half the label width toward larger x and half its height toward smaller y.
                label.setLocation(sourceGeometry.getX() + label.getWidth() * 0.5D,
                        sourceGeometry.getY() - label.getHeight() * 0.5D);
                if (layoutHelperOn != 0) {
                    label.setLocation(points[0].x, points[0].y);
                }
            } else {
                label.setLocation(points[0].x, points[0].y);
            }
            candidates.add(new Candidate(label, createDefaultParams(), context, false));
            return candidates;
        }

        int segmentIndex = 0;
        while (segmentIndex < points.length - 1) {
            Point2 start = points[segmentIndex];
            Point2 end = points[segmentIndex + 1];

            // A zero-length segment gets an end EPSILON away along the target-to-source center
            // vector, or along +x when the centers coincide, so the Segment built below has a
            // direction for angles and offsets.
            if (start.equals(end)) {
                double deltaX = sourceGeometry.getX() + sourceGeometry.getWidth() * 0.5D
                        + diagram.getSourceOffset().x
                        - (targetGeometry.getX() + targetGeometry.getWidth() * 0.5D
                        + diagram.getTargetOffset().x);
                double deltaY = sourceGeometry.getY() + sourceGeometry.getHeight() * 0.5D
                        + diagram.getSourceOffset().y
                        - (targetGeometry.getY() + targetGeometry.getHeight() * 0.5D
                        + diagram.getTargetOffset().y);

                if (deltaX == 0.0D && deltaY == 0.0D) {
                    end = new Point2(start.x + EPSILON, start.y);
                    if (layoutHelperOn == 0) {
                    } else {
                        double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        end = new Point2(start.x + EPSILON * deltaX / length, start.y + EPSILON * deltaY / length);
                    }
                } else {
                    double length = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    end = new Point2(start.x + EPSILON * deltaX / length, start.y + EPSILON * deltaY / length);
                }
            }

            Segment segment = new Segment(start, end);
            // Angle without keepOrientation; with it, the segment angle minus angleOffset wrapped
            // into [0, 2π].
            double angle = Math.PI * 2.0D - this.angleOffset;

            if (this.keepOrientation) {
                angle = Vector2.angleBetween(segment.getDirection(), UNIT_X);
                angle = normalizeAngle(angle - this.angleOffset);
            }

            // Segments in the second half are stored with negative indices counted from the end:
            // with 5 points the threshold is (5 - 2) / 2 = 1, so segment 2 becomes -2 and segment
            // 3 becomes -1, which computeLabelPosition maps back to 2 and 3.
            int effectiveIndex = segmentIndex;
            if (segmentIndex > (points.length - 2) / 2) {
                effectiveIndex = segmentIndex + 1 - points.length;
            }

            // Unflipped candidates use the positive offset; the flipped ones below use its
            // negation.
            double direction = (this.modelType == 0) ? 0.0D : this.offsetDistance;

            // Start-of-segment candidate at ratio 0; node-aware only on the first segment near the
            // source.
            Label startLabel = new Label(context.createLabel());
            startLabel.setAngle(angle);
            if (segmentIndex == 0 && isNearBounds(sourceGeometry, start, 5.0D)) {
                placeAtSource(startLabel, segment, sourceGeometry, direction);
                if (layoutHelperOn != 0) {
                    positionAtPoint(startLabel, segment, start, direction);
                }
            } else {
                positionAtPoint(startLabel, segment, start, direction);
            }
            PathPosition pathPosition = new PathPosition(effectiveIndex, 0.0D, false);
            candidates.add(new Candidate(startLabel, pathPosition, context));

            // End-of-segment candidate at ratio 1; node-aware only on the last segment near the
            // target.
            Label endLabel = new Label(context.createLabel());
            endLabel.setAngle(angle);
            if (segmentIndex == points.length - 2 && isNearBounds(targetGeometry, end, 5.0D)) {
                placeAtTarget(endLabel, segment, targetGeometry, direction);
                if (layoutHelperOn != 0) {
                    positionAtPoint(endLabel, segment, end, direction);
                }
            } else {
                positionAtPoint(endLabel, segment, end, direction);
            }
            pathPosition = new PathPosition(effectiveIndex, 1.0D, false);
            candidates.add(new Candidate(endLabel, pathPosition, context));

            // Fills in the slides between the two candidates just made, plus a center candidate at
            // ratio 0.5.
            addSlidingCandidates(candidates, context, startLabel, endLabel, segment, segmentIndex, false);

            // Model type 1 repeats the same set on the opposite side, with a negative offset and
            // flipped set to true.
            if (this.modelType == 1) {
                Label flippedStartLabel = new Label(context.createLabel());
                flippedStartLabel.setAngle(angle);
                if (segmentIndex == 0 && isNearBounds(sourceGeometry, start, 5.0D)) {
                    placeAtSource(flippedStartLabel, segment, sourceGeometry, -this.offsetDistance);
                    if (layoutHelperOn != 0) {
                        positionAtPoint(flippedStartLabel, segment, start, -this.offsetDistance);
                    }
                } else {
                    positionAtPoint(flippedStartLabel, segment, start, -this.offsetDistance);
                }
                pathPosition = new PathPosition(effectiveIndex, 0.0D, true);
                candidates.add(new Candidate(flippedStartLabel, pathPosition, context));

                Label flippedEndLabel = new Label(context.createLabel());
                flippedEndLabel.setAngle(angle);
                if (segmentIndex == points.length - 2 && isNearBounds(targetGeometry, end, 5.0D)) {
                    placeAtTarget(flippedEndLabel, segment, targetGeometry, -this.offsetDistance);
                    if (layoutHelperOn != 0) {
                        positionAtPoint(flippedEndLabel, segment, end, -this.offsetDistance);
                    }
                } else {
                    positionAtPoint(flippedEndLabel, segment, end, -this.offsetDistance);
                }
                pathPosition = new PathPosition(effectiveIndex, 1.0D, true);
                candidates.add(new Candidate(flippedEndLabel, pathPosition, context));

                addSlidingCandidates(candidates, context, flippedStartLabel, flippedEndLabel, segment, effectiveIndex, true);
            }

            segmentIndex++;
            if (layoutHelperOn != 0) {
                break;
            }
        }
        return candidates;
    }

    /**
     * Fills the gap between the start and end candidates with evenly spaced copies of the start
     * label, then adds a center copy at ratio 0.5; every added PathPosition carries the given
     * index and flipped flag.
     */
    private void addSlidingCandidates(CandidateList candidateList, PlacementContext context, Label startLabel, Label endLabel, Segment segment, int segmentIndex, boolean flipped) {
        int layoutHelperOn = LayoutGraph.FLAG;

        // Takes the start label's corner nearest the segment line and the two label edges meeting
        // there, one to the previous corner and one to the next.
        Point2[] corners = Label.getCorners(startLabel);
        int cornerIndex = findClosestIndex(corners, segment);

        // Neighbours wrap around the indices 0..3, so index 0's previous corner is 3 and index 3's
        // next corner is 0.
        Point2 prevCorner = (cornerIndex > 0) ? corners[cornerIndex - 1] : corners[3];
        Segment edgeSegment = new Segment(corners[cornerIndex], prevCorner);

        Point2 nextCorner = (cornerIndex < 3) ? corners[cornerIndex + 1] : corners[0];
        Segment nextEdgeSegment = new Segment(corners[cornerIndex], nextCorner);

        Point2[] endCorners = Label.getCorners(endLabel);

        // Travel between the start and end candidates measured across edgeSegment: both corners
        // are projected onto the perpendicular through the start corner, so only movement along
        // that perpendicular counts.
        double startDistance = 0.0D;
        Vector2 edgeDirection = edgeSegment.getDirection();
        Line edgeLine = new Line(corners[cornerIndex], edgeDirection);
        Line endLine = new Line(endCorners[cornerIndex], edgeDirection);
        Line perpLine = new Line(corners[cornerIndex], Vector2.perpendicular(edgeDirection));
        Point2 startProjection = Line.intersect(edgeLine, perpLine);
        Point2 endProjection = Line.intersect(endLine, perpLine);
        startDistance = Point2.distance(startProjection, endProjection);

        // Number of label extents (nextEdgeSegment length) that fit in that travel after reserving
        // one; for example, a travel of 100 with extent 20 gives floor(80 / 20) = 4.
        int startIterations = (int) Math.floor((startDistance - nextEdgeSegment.getLength()) / nextEdgeSegment.getLength());

        // The same measurement with the two label edges swapped.
        double altDistance = 0.0D;
        Vector2 nextEdgeDirection = nextEdgeSegment.getDirection();
        edgeLine = new Line(corners[cornerIndex], nextEdgeDirection);
        endLine = new Line(endCorners[cornerIndex], nextEdgeDirection);
        perpLine = new Line(corners[cornerIndex], Vector2.perpendicular(nextEdgeDirection));
        startProjection = Line.intersect(edgeLine, perpLine);
        endProjection = Line.intersect(endLine, perpLine);
        altDistance = Point2.distance(startProjection, endProjection);

        int altIterations = (int) Math.floor((altDistance - edgeSegment.getLength()) / edgeSegment.getLength());

        // Slides along whichever edge pair fits more copies; ties go to the first measurement.
        boolean useStart = startIterations >= altIterations;
        double totalDistance = useStart ? startDistance : altDistance;
        Segment slideSegment = useStart ? edgeSegment : nextEdgeSegment;
        Segment directionSegment = useStart ? nextEdgeSegment : edgeSegment;
        int iterations = useStart ? startIterations : altIterations;

        // An even positive count is raised by one, so the copies split the gap into an even number
        // of steps; 4 becomes 5 and the middle copy falls at the halfway point.
        if (iterations > 0 && iterations % 2 == 0) {
            iterations++;
        }

        // The step works out to totalDistance / (iterations + 1): with 100, extent 20 and 5
        // copies, remaining = 100 - 120 = -20, spacing = -20 / 6, and spacing + 20 = 100 / 6 ≈
        // 16.67.
        double remaining = totalDistance - directionSegment.getLength() * (iterations + 1);
        double spacing = remaining / (iterations + 1);

        Vector2 scaledDirection = segment.getDirection();
        scaledDirection.normalize();

        Vector2 spacingVector = directionSegment.getDirection();
        spacingVector.normalize();
        spacingVector.setLength(spacing + directionSegment.getLength());

        // Converts the step measured across the label edge into a step along the segment by
        // intersecting a line through the stepped point (parallel to slideSegment) with the
        // segment line through the start position; if the lines are parallel, nextPosition itself
        // is used.
        Point2 nextPosition = Vector2.add(startLabel.getPosition(), spacingVector);
        Line segmentLine = new Line(startLabel.getPosition(), segment.getDirection());
        Point2 intersection = Line.intersect(new Line(nextPosition, slideSegment.getDirection()), segmentLine);

        if (intersection == null) {
            intersection = nextPosition;
        }

        // scaledDirection now holds the unit segment direction scaled to that step length.
        scaledDirection.setLength(Point2.distance(startLabel.getPosition(), intersection));
        Point2 currentPosition = startLabel.getPosition();

        // Ratios are divided by the start-to-end label distance; when the two labels coincide,
        // totalDistance is 0 and iterations is -1, so only the center candidate is added.
        double segmentDistance = Point2.distance(startLabel.getPosition(), endLabel.getPosition());

        if (iterations > 0) {
            int index = 0;
            while (true) {
                if (index >= iterations) {
                    return;
                }

                // Each copy advances one more step, and its ratio is its distance from the start
                // position over segmentDistance.
                Label candidateLabel = new Label(startLabel);
                nextPosition = Vector2.add(currentPosition, scaledDirection);
                double ratio = Point2.distance(startLabel.getPosition(), nextPosition);

                candidateLabel.setCenter(nextPosition);
                PathPosition pathPosition = new PathPosition(segmentIndex, ratio / segmentDistance, flipped);
                candidateList.add(new Candidate(candidateLabel, pathPosition, context));

                currentPosition = nextPosition;
                index++;
                if (layoutHelperOn != 0) {
                    break;
                }
            }
        }

        // The center candidate is anchored at the midpoint of the two candidate centers with ratio
        // 0.5, and it is added even when no slides fit.
        Label centerLabel = new Label(startLabel);
        centerLabel.setAnchor(Point2.midpoint(endLabel.getCenter(), startLabel.getCenter()));
        PathPosition centerPathPosition = new PathPosition(segmentIndex, 0.5D, flipped);
        candidateList.add(new Candidate(centerLabel, centerPathPosition, context));
    }

    /**
     * Strict test that the point lies inside the bounds grown by margin on every side; x = 10,
     * width 20, margin 5 accepts x only in (5, 35), so a point exactly on the grown edge is
     * outside.
     */
    private static boolean isNearBounds(Bounds bounds, Point2 point, double margin) {
        return bounds.getX() - margin < point.x
                && bounds.getX() + bounds.getWidth() + margin > point.x
                && bounds.getY() - margin < point.y
                && bounds.getY() + bounds.getHeight() + margin > point.y;
    }

    /**
     * Reverse of computeLabelPosition: generates the candidates for this edge with the label
     * wrapped in a fresh PlacementContext2, lets CandidateSelector.select choose using the label's
     * current center, and returns the chosen params.
     */
    public Object findBestPlacement(Label label, Diagram diagram, Bounds sourceGeometry, Bounds targetGeometry) {
        // Labels that PathFinder.isInvalid flags are rejected with IllegalArgumentException.
        if (PathFinder.isInvalid(label)) {
            throw new IllegalArgumentException("Invalid label bounds: " + label);
        }

        PlacementContext2 context = new PlacementContext2();
        context.setLabel(label);

        CandidateList candidates = createPositionCandidates(context, diagram, sourceGeometry, targetGeometry);
        // Having no candidates and having no selection both fall back to the default params.
        if (candidates.isEmpty()) {
            return createDefaultParams();
        }

        CandidateResult result = CandidateSelector.select(candidates, label.getCenter());
        return result != null ? result.getResult() : createDefaultParams();
    }

    /**
     * Wraps an angle toward [0, 2π]: -0.5 becomes 2π - 0.5 ≈ 5.78 and 7.0 becomes 7.0 - 2π ≈ 0.72;
     * exactly 2π is left as it is.
     */
    private static double normalizeAngle(double angle) {
        int layoutHelperOn = LayoutGraph.FLAG;

        if (angle < 0.0D) {
            angle += Math.PI * 2.0D;
        }
        while (angle > Math.PI * 2.0D) {
            angle -= Math.PI * 2.0D;
            if (layoutHelperOn != 0) {
                return angle;
            }
        }
        return angle;
    }

    /**
     * Sorts a segment's angle from the x axis into four 90° bands: [π/4, 3π/4) is DIR_UP, [3π/4,
     * 5π/4) is DIR_LEFT, [5π/4, 7π/4) is DIR_DOWN, and the rest, around 0 and 2π, is DIR_RIGHT.
     */
    private static byte getDirectionCode(Segment segment) {
        double angle = Vector2.angleBetween(segment.getDirection(), UNIT_X);
        if (angle >= Math.PI * 0.25D && angle < Math.PI * 0.75D) {
            return DIR_UP;
        }
        if (angle >= Math.PI * 0.75D && angle < Math.PI * 1.25D) {
            return DIR_LEFT;
        }
        if (angle >= Math.PI * 1.25D && angle < Math.PI * 1.75D) {
            return DIR_DOWN;
        }
        return DIR_RIGHT;
    }

    /**
     * Picks a neighbouring code inside each band by which half the angle falls in: 0.6π (UP band,
     * above π/2) gives DIR_LEFT and 0.4π gives DIR_RIGHT; below π/4 gives DIR_UP and from 7π/4
     * upward gives DIR_DOWN.
     */
    private static byte getFineDirectionCode(Segment segment) {
        double angle = Vector2.angleBetween(segment.getDirection(), UNIT_X);
        if (angle >= Math.PI * 0.25D && angle < Math.PI * 0.75D) {
            return (angle > Math.PI * 0.5D) ? DIR_LEFT : DIR_RIGHT;
        }
        if (angle >= Math.PI * 0.75D && angle < Math.PI * 1.25D) {
            return (angle > Math.PI) ? DIR_DOWN : DIR_UP;
        }
        if (angle >= Math.PI * 1.25D && angle < Math.PI * 1.75D) {
            return (angle > Math.PI * 1.5D) ? DIR_RIGHT : DIR_LEFT;
        }
        return (angle <= Math.PI) ? DIR_UP : DIR_DOWN;
    }

    /**
     * Places the label beside point, on one side of the segment line, so that its nearest corner
     * ends exactly |offset| from that line.
     */
    private void positionAtPoint(Label label, Segment segment, Point2 point, double offset) {
        int layoutHelperOn = LayoutGraph.FLAG;

        // Model type 0 puts the label's location on the point itself, with no side offset.
        if (0 == getModelType()) {
            label.setLocation(point.x, point.y);
            if (layoutHelperOn == 0) {
                return;
            }
        }

        Vector2 perpendicular = Vector2.perpendicular(segment.getDirection());

        // With autoPlacement the side follows the segment: the perpendicular is reversed for a
        // negative offset, -0.0 included.
        if (autoPlacement) {
            if (isNegative(offset)) {
                perpendicular = new Vector2(-perpendicular.getX(), -perpendicular.getY());
            }
        } else {
            // Without autoPlacement the side is fixed in absolute terms: the perpendicular is
            // reversed when its angle from the x axis lies in [π, 2π) for a negative offset or in
            // [0, π) for a non-negative one, with 2π counted as 0.
            double angle = Vector2.angleBetween(UNIT_X, perpendicular);
            if (angle == Math.PI * 2.0D) {
                angle = 0.0D;
            }
            if ((angle >= Math.PI && isNegative(offset))
                    || (angle < Math.PI && isNonNegative(offset))) {
                perpendicular = new Vector2(-perpendicular.getX(), -perpendicular.getY());
            }
        }

        // First pushes the label out by |offset| + width + height, then measures back: with offset
        // 5, width 40 and height 20 it pushes 65; if the nearest corner then lies 45 from the
        // line, the label moves back 40 so that corner sits at 5.
        perpendicular.setLength(Math.abs(offset) + label.getWidth() + label.getHeight());
        Point2 position = Vector2.add(point, perpendicular);
        label.setLocation(position.x, position.y);

        // The loop finds the smallest perpendicular distance from any corner to the segment line,
        // then exits through the back-off step.
        Point2[] corners = Label.getCorners(label);
        double closestDistance = Double.MAX_VALUE;
        int index = 0;
        while (true) {
            if (index < corners.length) {
                closestDistance = Math.min(closestDistance,
                        distanceToSegment(segment, corners[index]));
                index++;
                if (layoutHelperOn != 0) {
                    break;
                }
                if (layoutHelperOn == 0) {
                    continue;
                }
            }

            Vector2 backward = new Vector2(-perpendicular.getX(), -perpendicular.getY());
            backward.normalize();
            backward.setLength(closestDistance - Math.abs(offset));
            position = Vector2.add(position, backward);
            label.setLocation(position.x, position.y);
            break;
        }
    }

    /**
     * Node-aware placement at the target end: the segment end becomes the attach point and the
     * start the far point.
     */
    private void placeAtTarget(Label label, Segment segment, Bounds targetGeometry, double offset) {
        placeWithOverlapCheck(label, segment.getEnd(), segment.getStart(), targetGeometry, false, offset);
    }

    /**
     * Node-aware placement at the source end, keeping the segment's own order.
     */
    private void placeAtSource(Label label, Segment segment, Bounds sourceGeometry, double offset) {
        placeWithOverlapCheck(label, segment.getStart(), segment.getEnd(), sourceGeometry, true, offset);
    }

    /**
     * Places the label beside the node where the edge leaves it, first using the coarse direction
     * band; if the gap is outside [2.5, 6] and the far end lies beyond the node's extent, it
     * retries with the finer band and keeps whichever result fits better.
     */
    private void placeWithOverlapCheck(Label label, Point2 attachPoint, Point2 adjacentPoint, Bounds nodeBounds, boolean isSource, double offset) {
        // A Box2 copy of the node bounds, unchanged in size, for the distance and extent tests.
        Box2 expandedBounds = new Box2(nodeBounds.getX(), nodeBounds.getY(),
                nodeBounds.getWidth(), nodeBounds.getHeight());

        Segment edgeSegment = new Segment(attachPoint, adjacentPoint);
        byte dirCode = getDirectionCode(edgeSegment);
        Point2 anchorPoint = computeAnchorPoint(dirCode, edgeSegment, label, nodeBounds, isSource, offset);
        label.setCenter(anchorPoint);

        // Gap between the node box and the label, as GeometryUtils.calculateDistance computes it.
        double distance = GeometryUtils.calculateDistance(expandedBounds, label);
        Box2 labelBox = label.getBox();

        // Retry with the finer direction when the distance is off and the far point lies outside the node's extent
        boolean overlaps = (distance < 2.5D || distance > 6.0D)
                && (((dirCode == DIR_UP || dirCode == DIR_DOWN)
                && (adjacentPoint.x < expandedBounds.getX() - MARGIN - labelBox.width * 0.5D
                || adjacentPoint.x > expandedBounds.getX() + expandedBounds.getWidth() + MARGIN + labelBox.width * 0.5D))
                || ((dirCode == DIR_LEFT || dirCode == DIR_RIGHT)
                && (adjacentPoint.y < expandedBounds.getY() - MARGIN - labelBox.height * 0.5D
                || adjacentPoint.y > expandedBounds.getY() + expandedBounds.getHeight() + MARGIN + labelBox.height * 0.5D)));

        // For DIR_UP with a node spanning x 0..100, MARGIN 5 and a 40-wide label, the finer band
        // is tried only when adjacentPoint.x < -25 or > 125.
        if (overlaps) {
            byte fineDirCode = getFineDirectionCode(edgeSegment);
            label.setCenter(computeAnchorPoint(fineDirCode, edgeSegment, label, nodeBounds, isSource, offset));

            double fineDistance = GeometryUtils.calculateDistance(expandedBounds, label);
            // Keeps the first anchor if the finer try comes closer than 2.5, or lands farther out
            // while the first gap was already above 2.5.
            if (fineDistance < 0.5D * MARGIN || (fineDistance > distance && distance > 0.5D * MARGIN)) {
                label.setCenter(anchorPoint);
            }
        }
    }

    /**
     * Places the label past the node edge that the segment leaves, slides it across until its
     * center (model type 0) or its corner nearest the segment sits on the segment line, then
     * shifts it by the offset measured perpendicular to the segment.
     */
    private Point2 computeAnchorPoint(byte directionCode, Segment segment, Label label, Bounds nodeBounds, boolean isSource, double offset) {
        int layoutHelperOn = LayoutGraph.FLAG;
        // Model type 0 aligns the label center on the line with no side shift.
        boolean alongSegment = 0 == getModelType();

        // Works on a copy; only the returned position leaves this method, and the caller sets it
        // as the label center.
        Label workingLabel = new Label(label);
        Point2 segmentStart = segment.getStart();
        Point2 segmentEnd = segment.getEnd();
        Line segmentLine = segment.getLine();
        double angle = Vector2.angleBetween(segment.getDirection(), UNIT_X);
        Box2 labelBox = workingLabel.getBox();

        if (directionCode == DIR_UP) {
            // Which side of the segment the label goes on: with autoPlacement it depends on the
            // offset sign and on whether this is the source or target end, otherwise on the offset
            // sign and whether the segment angle is above π/2.
            boolean awayFromOwner;
            if (autoPlacement) {
                awayFromOwner = (isSource && isNegative(offset)) || (!isSource && isNonNegative(offset));
                if (layoutHelperOn != 0) {
                    awayFromOwner = (isNonNegative(offset) && angle <= Math.PI * 0.5D)
                            || (isNegative(offset) && angle > Math.PI * 0.5D);
                }
            } else {
                awayFromOwner = (isNonNegative(offset) && angle <= Math.PI * 0.5D)
                        || (isNegative(offset) && angle > Math.PI * 0.5D);
            }

            // Row for the label: MARGIN plus half the label height beyond the node's top edge
            // (smaller y), but not past the far end's y.
            double yPosition = nodeBounds.getY() - MARGIN - labelBox.getHeight() * 0.5D;
            if (yPosition < segmentEnd.y) {
                yPosition = segmentEnd.y;
            }

            // Starts a full label width outside the segment's x extent on the chosen side, so the
            // slide below approaches the line from that side.
            workingLabel.setLocation(awayFromOwner
                            ? Math.min(segmentStart.x, segmentEnd.x) - labelBox.width
                            : Math.max(segmentStart.x, segmentEnd.x) + labelBox.width,
                    yPosition);

            // Slides horizontally until the reference point (the center, or the corner nearest the
            // segment line) lies on the segment line.
            Point2 reference = alongSegment ? workingLabel.getCenter()
                    : findClosestPoint(Label.getCorners(workingLabel), segment);
            Point2 intersection = Line.intersect(segmentLine, new Line(reference, new Vector2(1.0D, 0.0D)));
            workingLabel.translate(intersection.x - reference.x, 0.0D);

            if (!alongSegment) {
                // Horizontal shift that gives a perpendicular gap of |offset| to a slanted
                // segment; see scaleForAngle.
                double spacing = scaleForAngle(segment, new Vector2(1.0D, 0.0D), Math.abs(offset));
                if (awayFromOwner) {
                    spacing = -spacing;
                }
                workingLabel.translate(spacing, 0.0D);
                if (layoutHelperOn == 0) {
                    // If the label ended nearer the far end than the attach end, it is placed
                    // beside the segment midpoint instead, with the segment reversed first for the
                    // target end.
                    if (Point2.distance(workingLabel.getCenter(), segmentStart) > Point2.distance(workingLabel.getCenter(), segmentEnd)) {
                        Point2 midpoint = new Point2((segmentStart.x + segmentEnd.x) / 2.0D, (segmentStart.y + segmentEnd.y) / 2.0D);
                        if (isSource) {
                            positionAtPoint(workingLabel, segment, midpoint, offset);
                            return workingLabel.getPosition();
                        }
                        positionAtPoint(workingLabel, new Segment(segment.getEnd(), segment.getStart()), midpoint, offset);
                    }
                    return workingLabel.getPosition();
                }
            }
        }

        // Mirror of the DIR_UP case below the node: the row lies past the bottom edge but not past
        // the far end's y, and the shift sign is inverted.
        if (directionCode == DIR_DOWN) {
            boolean awayFromOwner;
            if (autoPlacement) {
                awayFromOwner = (isSource && isNonNegative(offset)) || (!isSource && isNegative(offset));
                if (layoutHelperOn != 0) {
                    awayFromOwner = (isNonNegative(offset) && angle <= Math.PI * 1.5D)
                            || (isNegative(offset) && angle > Math.PI * 1.5D);
                }
            } else {
                awayFromOwner = (isNonNegative(offset) && angle <= Math.PI * 1.5D)
                        || (isNegative(offset) && angle > Math.PI * 1.5D);
            }

            double yPosition = nodeBounds.getY() + nodeBounds.getHeight() + 5.0D + labelBox.getHeight() * 0.5D;
            if (yPosition > segmentEnd.y) {
                yPosition = segmentEnd.y;
            }

            workingLabel.setLocation(awayFromOwner
                            ? Math.min(segmentStart.x, segmentEnd.x) - labelBox.width
                            : Math.max(segmentStart.x, segmentEnd.x) + labelBox.width,
                    yPosition);

            Point2 reference = alongSegment ? workingLabel.getCenter()
                    : findClosestPoint(Label.getCorners(workingLabel), segment);
            Point2 intersection = Line.intersect(segmentLine, new Line(reference, new Vector2(1.0D, 0.0D)));
            workingLabel.translate(intersection.x - reference.x, 0.0D);

            if (!alongSegment) {
                double spacing = scaleForAngle(segment, new Vector2(1.0D, 0.0D), Math.abs(offset));
                if (!awayFromOwner) {
                    spacing = -spacing;
                }
                workingLabel.translate(spacing, 0.0D);
                if (layoutHelperOn == 0) {
                    if (Point2.distance(workingLabel.getCenter(), segmentStart) > Point2.distance(workingLabel.getCenter(), segmentEnd)) {
                        Point2 midpoint = new Point2((segmentStart.x + segmentEnd.x) / 2.0D, (segmentStart.y + segmentEnd.y) / 2.0D);
                        if (isSource) {
                            positionAtPoint(workingLabel, segment, midpoint, offset);
                            return workingLabel.getPosition();
                        }
                        positionAtPoint(workingLabel, new Segment(segment.getEnd(), segment.getStart()), midpoint, offset);
                    }
                    return workingLabel.getPosition();
                }
            }
        }

        // The left case works in columns: x is MARGIN plus half the label width left of the node,
        // not past the far end's x, and the label slides vertically onto the segment line.
        if (directionCode == DIR_LEFT) {
            boolean awayFromOwner;
            if (autoPlacement) {
                awayFromOwner = (isSource && isNegative(offset)) || (!isSource && isNonNegative(offset));
                if (layoutHelperOn != 0) {
                    awayFromOwner = isNegative(offset);
                }
            } else {
                awayFromOwner = isNegative(offset);
            }

            double xPosition = nodeBounds.getX() - MARGIN - labelBox.getWidth() * 0.5D;
            if (xPosition < segmentEnd.x) {
                xPosition = segmentEnd.x;
            }

            workingLabel.setLocation(xPosition,
                    awayFromOwner
                            ? Math.max(segmentStart.y, segmentEnd.y) + labelBox.height
                            : Math.min(segmentStart.y, segmentEnd.y) - labelBox.height);

            Point2 reference = alongSegment ? workingLabel.getCenter()
                    : findClosestPoint(Label.getCorners(workingLabel), segment);
            Point2 intersection = Line.intersect(segmentLine, new Line(reference, new Vector2(0.0D, 1.0D)));
            workingLabel.translate(0.0D, intersection.y - reference.y);

            if (!alongSegment) {
                double spacing = scaleForAngle(segment, new Vector2(0.0D, 1.0D), Math.abs(offset));
                if (awayFromOwner) {
                    spacing = -spacing;
                }
                workingLabel.translate(0.0D, spacing);
            }
        }

        // Mirror of DIR_LEFT on the right of the node, with the shift sign inverted.
        if (directionCode == DIR_RIGHT) {
            boolean awayFromOwner;
            if (autoPlacement) {
                awayFromOwner = (isSource && isNonNegative(offset)) || (!isSource && isNegative(offset));
                if (layoutHelperOn != 0) {
                    awayFromOwner = isNegative(offset);
                }
            } else {
                awayFromOwner = isNegative(offset);
            }

            double xPosition = nodeBounds.getX() + nodeBounds.getWidth() + 5.0D + labelBox.getWidth() * 0.5D;
            if (xPosition > segmentEnd.x) {
                xPosition = segmentEnd.x;
            }

            workingLabel.setLocation(xPosition,
                    awayFromOwner
                            ? Math.max(segmentStart.y, segmentEnd.y) + labelBox.height
                            : Math.min(segmentStart.y, segmentEnd.y) - labelBox.height);

            Point2 reference = alongSegment ? workingLabel.getCenter()
                    : findClosestPoint(Label.getCorners(workingLabel), segment);
            Point2 intersection = Line.intersect(segmentLine, new Line(reference, new Vector2(0.0D, 1.0D)));
            workingLabel.translate(0.0D, intersection.y - reference.y);

            if (!alongSegment) {
                double spacing = scaleForAngle(segment, new Vector2(0.0D, 1.0D), Math.abs(offset));
                if (!awayFromOwner) {
                    spacing = -spacing;
                }
                workingLabel.translate(0.0D, spacing);
            }
        }

        // Shared fallback for the left and right cases and for model type 0: a label nearer the
        // far end than the attach end goes beside the segment midpoint instead.
        if (Point2.distance(workingLabel.getCenter(), segmentStart) > Point2.distance(workingLabel.getCenter(), segmentEnd)) {
            Point2 midpoint = new Point2((segmentStart.x + segmentEnd.x) / 2.0D, (segmentStart.y + segmentEnd.y) / 2.0D);
            if (isSource) {
                positionAtPoint(workingLabel, segment, midpoint, offset);
                if (layoutHelperOn == 0) {
                    return workingLabel.getPosition();
                }
            }
            positionAtPoint(workingLabel, new Segment(segment.getEnd(), segment.getStart()), midpoint, offset);
        }

        return workingLabel.getPosition();
    }

    // +0.0 counts as non-negative, -0.0 as negative
    private static boolean isNonNegative(double value) {
        return value > 0.0D || (value == 0.0D && Double.doubleToLongBits(value) == 0L);
    }

    /**
     * The sign bit makes the bits of -0.0 a negative long; a NaN offset satisfies neither this
     * test nor isNonNegative.
     */
    private static boolean isNegative(double value) {
        return value < 0.0D || (value == 0.0D && Double.doubleToLongBits(value) < 0L);
    }

    /**
     * Distance along vector that covers a perpendicular gap of length from the segment line, found
     * by dividing by the sine of the angle folded into [0, π/2]: at 30°, a gap of 5 needs 5 / 0.5
     * = 10, and a segment parallel to vector gives sin 0 and an infinite result.
     */
    private static double scaleForAngle(Segment segment, Vector2 vector, double length) {
        double angle = Vector2.angleBetween(segment.getDirection(), vector);
        if (angle == Math.PI * 0.5D) {
            return length;
        }
        if (angle > Math.PI * 0.5D) {
            angle = Math.PI - angle;
        }
        return length / Math.sin(angle);
    }

    private static Point2 findClosestPoint(Point2[] points, Segment segment) {
        return points[findClosestIndex(points, segment)];
    }

    /**
     * Index of the point with the smallest perpendicular distance to the segment line; on ties the
     * earliest wins, and an empty array gives -1.
     */
    private static int findClosestIndex(Point2[] points, Segment segment) {
        int layoutHelperOn = LayoutGraph.FLAG;

        double bestDistance = Double.MAX_VALUE;
        int bestIndex = -1;
        int index = 0;
        while (index < points.length) {
            double distance = distanceToSegment(segment, points[index]);
            int result = distance < bestDistance ? -1 : distance == bestDistance ? 0 : 1;
            if (layoutHelperOn != 0) {
                return result;
            }
            if (result < 0) {
                bestIndex = index;
                bestDistance = distance;
            }
            index++;
            if (layoutHelperOn != 0) {
                break;
            }
        }
        return bestIndex;
    }

    // Perpendicular distance from the point to the line through the segment
    private static double distanceToSegment(Segment segment, Point2 point) {
        Point2 start = segment.getStart();
        Point2 end = segment.getEnd();
        double deltaX = end.x - start.x;
        double deltaY = end.y - start.y;
        double offsetX = point.x - start.x;
        double offsetY = point.y - start.y;
        // Pythagoras: the squared distance from start minus the squared projection onto the
        // segment direction; rounding can push it slightly below zero, hence the clamp.
        double dotProduct = offsetX * deltaX + offsetY * deltaY;
        double lengthSquared = deltaX * deltaX + deltaY * deltaY;
        double projected = offsetX * offsetX + offsetY * offsetY - dotProduct * dotProduct / lengthSquared;
        if (projected < 0.0D) {
            projected = 0.0D;
        }
        return Math.sqrt(projected);
    }

    /**
     * A stored label position on an edge: segment index (negative counts from the end), ratio
     * between the segment's start placement (0) and end placement (1), and whether the opposite
     * side is used.
     */
    public static class PathPosition {
        private final int segmentIndex;
        private final double ratio;
        private final boolean flipped;

        public PathPosition(int segmentIndex, double ratio, boolean flipped) {
            this.segmentIndex = segmentIndex;
            this.ratio = ratio;
            this.flipped = flipped;
        }

        public int getSegmentIndex() {
            return this.segmentIndex;
        }

        public double getRatio() {
            return this.ratio;
        }

        public boolean isFlipped() {
            return this.flipped;
        }
    }
}
