/*
 * Places a text label beside a routed connector between two boxes, and converts between a label
 * position and the parameters that describe it: segment index, fraction, offset, mode and angle.
 * PathFinder supplies the path. For each segment, layoutSegment builds a start label and an end
 * label. positionLabel moves each label off its point, and placeNearBounds moves a label clear of
 * the source or target box. placeLabel interpolates between these two labels, generateCandidates
 * turns them into candidates clipped by computeSlideRange, and refineParams searches them for the
 * parameters closest to an existing label. The instance settings are read by every one of these
 * methods, so set them before calling.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.layout.candidates.CandidateList;
import com.welneria.obf.layout.geometry.Box2;
import com.welneria.obf.layout.geometry.EdgePath;
import com.welneria.obf.layout.geometry.Label;
import com.welneria.obf.layout.geometry.Line;
import com.welneria.obf.layout.geometry.Point2;
import com.welneria.obf.layout.geometry.Segment;
import com.welneria.obf.layout.geometry.Size;
import com.welneria.obf.layout.geometry.Vector2;
import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.Candidate;
import com.welneria.labeling.placement.Diagram;
import com.welneria.labeling.placement.PathFinder;
import com.welneria.labeling.placement.PlacementContext;
import com.welneria.obf.layout.labeling.EdgeLabelModel.RouteParams;

/**
 * Holds the placement settings that every routing call reads; the static helpers below are pure
 * geometry on segments, labels and points.
 */
class ConnectorRouter {
    /**
     * Mode codes: positionLabel centres the label on the point only in MODE_AUTO, MODE_MANUAL
     * reverses its push direction, and computeSlideRange and computeLabelPosition choose sides
     * differently for FIXED and MANUAL.
     */
    static final byte MODE_AUTO = 0;
    static final byte MODE_FIXED = 1;
    static final byte MODE_MANUAL = 2;
    private static final double[] scratch = new double[4];

    private static final int MAX_PASSES = 5;
    private static final double CLEARANCE = 5; // Clearance around boxes.
    /**
     * Distance below which two points or a segment length count as coincident; also the length of
     * the artificial segment that layoutSegment builds for a zero-length segment.
     */
    private static final double EPSILON = 0.0001;
    /**
     * Length of the artificial segment end that placeLabel uses when a segment has zero length.
     */
    private static final double TINY = 0.000001;
    /**
     * Side codes produced by segmentSide and altSegmentSide; computeLabelPosition uses them to
     * pick which face of a box the label is placed beside.
     */
    private static final byte SIDE_UP = 0;
    private static final byte SIDE_DOWN = 1;
    private static final byte SIDE_LEFT = 2;
    private static final byte SIDE_RIGHT = 3;
    /**
     * Route kinds for refineParams: ROUTE_MIDDLE tests only the segment named by params, ROUTE_END
     * uses default offsets and adds a cost of 5 to every other segment, and ROUTE_START reuses the
     * index only when the mode matches.
     */
    static final byte ROUTE_START      = 0;
    static final byte ROUTE_MIDDLE     = 1;
    static final byte ROUTE_END        = 2;

    /**
     * Gap used when no earlier offset is known: all candidates use it when the context has no
     * owner, and refineParams uses it in auto mode.
     */
    private double baseOffset = CLEARANCE;
    /**
     * When true, the label rotation follows the segment angle minus angleOffset; when false, it
     * stays at a full turn minus angleOffset.
     */
    private boolean alignToEdge = true;
    private double angleOffset = 0;
    private byte mode = MODE_AUTO;
    /**
     * When true, distances to a segment are measured from the label position rather than from its
     * nearest corner.
     */
    private boolean snapToPoint = false;

    /**
     * Reference axis against which segment directions are turned into angles.
     */
    private static final Vector2 UNIT_X = new Vector2(1, 0);

    public ConnectorRouter() {
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public double getBaseOffset() {
        return baseOffset;
    }

    public void setBaseOffset(double baseOffset) {
        this.baseOffset = baseOffset;
    }

    public boolean isAlignToEdge() {
        return alignToEdge;
    }

    public void setAlignToEdge(boolean alignToEdge) {
        this.alignToEdge = alignToEdge;
    }

    public double getAngleOffset() {
        return angleOffset;
    }

    public void setAngleOffset(double angleOffset) {
        this.angleOffset = angleOffset;
    }

    public boolean isSnapToPoint() {
        return snapToPoint;
    }

    public void setSnapToPoint(boolean snapToPoint) {
        this.snapToPoint = snapToPoint;
    }

    /**
     * Resolves route parameters into a concrete label. The index picks a segment, and a negative
     * index counts from the end. A fraction in [0,1] interpolates between that segment's start and
     * end labels. A fraction outside that range is read as a distance beyond the start or the end.
     * Degenerate paths place the label at the source box or at the single point.
     */
    public Label placeLabel(Size size, Diagram diagram, Bounds fromBox, Bounds toBox, RouteParams params) {
        int index = params.getIndex();
        double fraction = params.getFraction();

        // Create label
        Label label = new Label(new Point2(0, 0), size);
        // Default rotation for when alignToEdge is off or the path is degenerate; with angleOffset
        // 0 this is 2π, one full turn.
        label.setRotation(Math.PI * 2 - angleOffset);

        // Get path and compute position within path.
        EdgePath path = PathFinder.findPath(diagram, fromBox, toBox, 0);
        // Fewer than two points, or two points closer than EPSILON, leaves no usable segment, so
        // none of the segment logic below runs.
        if (path.getPointCount() < 2 || ((path.getPointCount() == 2) && (Point2.distance(path.getFirstPoint(), path.getLastPoint()) < EPSILON))) {
            if (path.getPointCount() < 2) {
                // Treat as source box.
                Box2 labelBox = label.getBox();
                // With no path at all, the label centre is offset by half its size from the box
                // origin, so the label's corner coincides with the box corner.
                label.setCenter(fromBox.getX() + (labelBox.width * 0.5), fromBox.getY() + (labelBox.height * 0.5));
                return label;
            }

            // The edge is just a point, place the label there.
            Point2 p = path.getFirstPoint();
            label.setCenter(p.x, p.y);
            return label;
        }

        int useIndex;
        if (index < 0) {
            // A negative index counts back from the last segment: with 4 points, index -1 gives
            // max(0, 4-1-1) = 2, the last segment, and large negative values clamp to 0.
            useIndex = Math.max(0, path.getPointCount() - 1 + index);
        } else {
            // A positive index is clamped to the last segment: with 4 points, index 5 gives min(2,
            // 5) = 2.
            useIndex = Math.min(path.getPointCount() - 2, index);
        }
        Segment seg = path.getSegment(useIndex);
        // Falls back to the same corner placement as an empty path when the path yields no segment
        // for the chosen index.
        if (seg == null) {
            Box2 labelBox = label.getBox();
            label.setCenter(fromBox.getX() + (labelBox.width * 0.5), fromBox.getY() + (labelBox.height * 0.5));
            return label;
        }

        // Positions at both ends of the segment.
        Point2 startPosition = seg.getStart();
        Point2 endPosition = seg.getEnd();
        // Only endPosition is moved here; seg itself keeps its zero length for the calls below.
        if (seg.getLength() == 0) {
            // A zero length segment: derive a direction from the box centers.
            double dx = fromBox.getX() + (0.5 * fromBox.getWidth()) + diagram.getSourceOffset().x - (toBox.getX() + (0.5 * toBox.getWidth()) + diagram.getTargetOffset().x);
            double dy = fromBox.getY() + (0.5 * fromBox.getHeight()) + diagram.getSourceOffset().y - (toBox.getY() + (0.5 * toBox.getHeight()) + diagram.getTargetOffset().y);
            // Identical centres give no direction, so the artificial end is placed along +x.
            if ((dx == 0) && (dy == 0)) {
                endPosition = new Point2(startPosition.x + TINY, startPosition.y);
            } else {
                double length = Math.sqrt((dx * dx) + (dy * dy));
                endPosition = new Point2(startPosition.x + (TINY * dx / length), startPosition.y + (TINY * dy / length));
            }
        }

        // Update label to align with new segment.
        if (alignToEdge) {
            // Rotation is the segment's angle against the x axis minus angleOffset, wrapped by
            // normalizeAngle so negative results gain one full turn.
            label.setRotation(normalizeAngle(Vector2.angleBetween(seg.getDirection(), UNIT_X) - angleOffset));
        }

        // Base offset from block to label.
        double offset = Math.abs(params.getOffset());

        // Label at start and end of segment.
        Label startLabel = new Label(label);
        positionLabel(startLabel, seg, startPosition, offset);
        // Only the first segment touches the source box, so only there can the start label collide
        // with it.
        if (useIndex == 0) {
            if (overlapsBounds(fromBox, startLabel)) {
                // Move label out of source...
                placeAtStart(startLabel, seg, fromBox, offset);
            }
        }
        Label endLabel = new Label(label);
        positionLabel(endLabel, seg, endPosition, offset);
        // useIndex equal to pointCount-2 means the last segment, the only one whose end label can
        // overlap the target box.
        if (useIndex >= path.getPointCount() - 2) {
            if (overlapsBounds(toBox, endLabel)) {
                // Move label out of target...
                placeAtEnd(endLabel, seg, toBox, offset);
            }
        }
        // Coincident anchors would make the start-to-end vector zero, which would collapse
        // interpolation and leave the extrapolation length at 0. Moving the end label one unit
        // along the segment keeps a direction.
        if (Point2.distance(startLabel.getAnchor(), endLabel.getAnchor()) < EPSILON) {
            // Both labels ended up at the same anchor; nudge the end label along the segment.
            Vector2 dir = seg.getDirection();
            dir.normalize();
            endLabel.translate(dir.getX(), dir.getY());
        }

        Point2 position;
        // Outside [0,1], the fraction is a distance in units. scale = fraction/length moves that
        // many units past the nearer label. Example: start (0,0), end (10,0): fraction -3 gives
        // (-3,0), and fraction 4 gives (14,0).
        if ( (fraction < 0) || (fraction > 1) ) {
            double dx = endLabel.getCenterX() - startLabel.getCenterX();
            double dy = endLabel.getCenterY() - startLabel.getCenterY();
            double length = Math.sqrt((dx * dx) + (dy * dy));
            double scale = (length != 0) ? (fraction / length) : 0;
            if (fraction < 0) {
                position = new Point2(startLabel.getCenterX() + (scale * dx), startLabel.getCenterY() + (scale * dy));
            } else {
                position = new Point2(endLabel.getCenterX() + (scale * dx), endLabel.getCenterY() + (scale * dy));
            }
        } else {
            // Interpolate between start and end label.
            position = new Point2(startLabel.getCenterX() * (1 - fraction) + endLabel.getCenterX() * fraction, startLabel.getCenterY() * (1 - fraction) + endLabel.getCenterY() * fraction);
        }

        // Only the centre changes here; the rotation chosen above is kept.
        label.setCenter(position);
        return label;
    }

    /**
     * Parameters for index 0 and fraction 0, carrying the current base offset, snap, mode and
     * angle offset.
     */
    private RouteParams defaultParams() {
        return createParams(0, 0);
    }

    /**
     * Argument order is index, fraction, offset, snap flag, mode, angle offset; refineParams
     * builds its own instances in the same order.
     */
    private RouteParams createParams(int index, double fraction) {
        return new RouteParams(index, fraction, getBaseOffset(), isSnapToPoint(), getMode(), getAngleOffset());
    }

    /**
     * Produces placement candidates along the path: two per segment at the ends of its slide
     * range, plus a centre candidate when 0.5 lies inside that range. Each candidate carries route
     * parameters that placeLabel can turn back into the same position. A degenerate path yields a
     * single candidate.
     */
    public CandidateList generateCandidates(PlacementContext context, Diagram diagram, Bounds fromBox, Bounds toBox, Object oldValue) {
        CandidateList candidates = new CandidateList();
        EdgePath path = PathFinder.findPath(diagram, fromBox, toBox, 0);
        // Unlike placeLabel, the degenerate test here looks at the first segment's length rather
        // than the distance between the end points.
        if (path.getPointCount() < 2 || ((path.getPointCount() == 2) && (path.getSegment(0).getLength() < EPSILON))) {
            Label l = new Label(context.getLabel());
            if (path.getPointCount() < 2) {
                // Treat as source box. Put above.
                l.setCenter(fromBox.getX() + (l.getWidth() * 0.5), fromBox.getY() - (l.getHeight() * 0.5));
            } else {
                // The edge is just a point, place the label there.
                l.setCenter(path.getFirstPoint().x, path.getFirstPoint().y);
            }
            candidates.add(new Candidate(l, defaultParams(), context, false));
            return candidates;
        }

        double offset = getBaseOffset();
        // With an owner, oldValue must be a RouteParams, since the cast throws otherwise; its
        // offset replaces the base offset for every segment.
        if (context.getOwner() != null) {
            RouteParams params = (RouteParams)oldValue;
            offset = params.getOffset();
        }

        // Generate labels for each segment...
        Label[] pathStart = new Label[path.getPointCount() - 1];
        Label[] pathEnd = new Label[path.getPointCount() - 1];
        for (int i = 0; i < pathStart.length; i++) {
            pathStart[i] = new Label(0, 0, 0, 0);
            pathEnd[i] = new Label(0, 0, 0, 0);
            layoutSegment(path, i, context.getLabel().getSize(), diagram, fromBox, toBox, pathStart[i], pathEnd[i], offset);

            if (Point2.distance(pathStart[i].getAnchor(), pathEnd[i].getAnchor()) < EPSILON) {
                // Both labels ended up at the same anchor; nudge the end label along the segment.
                Vector2 dir = path.getSegment(i).getDirection();
                dir.normalize();
                pathEnd[i].translate(dir.getX(), dir.getY());
            }
        }

        // Now generate candidates.
        for (int k = 0; k < pathStart.length; k++) {
            // Vector from the start label to the end label of the segment.
            Point2 startPosition = pathStart[k].getPosition();
            Point2 endPosition = pathEnd[k].getPosition();
            // Vector from start label to end label, scaled by the slide range fractions to get the
            // end-of-range positions.
            double sdx = endPosition.getX() - startPosition.getX();
            double sdy = endPosition.getY() - startPosition.getY();

            // Segments in the second half of the path are indexed from the end (negative index).
            int index = (k > ((pathStart.length - 1) / 2)) ? (k + 1 - path.getPointCount()) : k;

            // With one segment, the end candidate uses index -1; placeLabel maps this to max(0,
            // 2-1-1) = 0, the same segment.
            boolean singleSegment = path.getPointCount() == 2;

            // Valid slide range between pathStart and pathEnd for this segment.
            double[] range = computeSlideRange(k, path, pathStart, pathEnd);
            // A positive range start slides the start candidate forward by that fraction. A zero
            // or negative start, which is a distance before the start, leaves the candidate at
            // fraction 0.
            if (range[0] > 0) {
                candidates.add(new Candidate(pathStart[k].offsetPosition(sdx * range[0], sdy * range[0]), createParams(index, range[0]), context));
            } else {
                candidates.add(new Candidate(pathStart[k], createParams(index, 0), context));
            }
            int endIndex = (singleSegment) ? -1 : index;
            // A range end below 1 pulls the end candidate back to that fraction; otherwise the
            // plain end label is used with fraction 1.
            if (range[1] < 1.0) {
                candidates.add(new Candidate(pathStart[k].offsetPosition(sdx * range[1], sdy * range[1]), createParams(endIndex, range[1]), context));
            } else {
                candidates.add(new Candidate(pathEnd[k], createParams(endIndex, 1), context));
            }

            // A centre candidate is added only when 0.5 lies strictly inside the slide range.
            if ((range[0] < 0.5) && (range[1] > 0.5)) {
                // Center is valid.
                Label l = new Label(pathStart[k]);
                Point2 offset2 = Point2.difference(pathEnd[k].getPosition(), startPosition);
                l.translateBy(offset2);
                candidates.add(new Candidate(l, createParams(index, 0.5), context));
            }
        }
        return candidates;
    }

    /**
     * Adds one turn to a negative angle and removes turns while above 2π. Example: -π/2 becomes
     * 3π/2, and 5π becomes π. Only inputs of at least -2π end up inside [0, 2π].
     */
    private static double normalizeAngle(double angle) {
        if (angle < 0) angle = angle + Math.PI * 2;
        while (angle > Math.PI * 2) angle = angle - Math.PI * 2;
        return angle;
    }

    /**
     * Splits the angle into quarter sectors centred on the axes: [π/4, 3π/4) is UP, [3π/4, 5π/4)
     * is LEFT, [5π/4, 7π/4) is DOWN, and the rest around 0 and 2π is RIGHT.
     */
    private static byte segmentSide(Segment seg) {
        double angle = Vector2.angleBetween(seg.getDirection(), UNIT_X);
        if ( (angle >= (Math.PI * 0.25)) && (angle < (Math.PI * 0.75)) ) {
            return SIDE_UP;
        } else if ( (angle >= (Math.PI * 0.75)) && (angle < (Math.PI * 1.25)) ) {
            return SIDE_LEFT;
        } else if ( (angle >= (Math.PI * 1.25)) && (angle < (Math.PI * 1.75)) ) {
            return SIDE_DOWN;
        } else {
            return SIDE_RIGHT;
        }
    }

    /**
     * Gives the neighbouring side within the same sector, chosen by which half of the sector the
     * angle falls in. Example: 0.4π, in the UP sector, gives RIGHT, while 0.6π gives LEFT. In the
     * wrap-around sector, angles below π/4 give UP and angles from 7π/4 give DOWN.
     */
    private static byte altSegmentSide(Segment seg) {
        double angle = Vector2.angleBetween(seg.getDirection(), UNIT_X);
        if ( (angle >= (Math.PI * 0.25)) && (angle < (Math.PI * 0.75)) ) {
            return (angle <= (Math.PI * 0.5)) ? SIDE_RIGHT : SIDE_LEFT;
        } else if ( (angle >= (Math.PI * 0.75)) && (angle < (Math.PI * 1.25)) ) {
            return (angle <= (Math.PI * 1)) ? SIDE_UP : SIDE_DOWN;
        } else if ( (angle >= (Math.PI * 1.25)) && (angle < (Math.PI * 1.75)) ) {
            return (angle <= (Math.PI * 1.5)) ? SIDE_LEFT : SIDE_RIGHT;
        } else {
            return (angle <= (Math.PI * 1)) ? SIDE_UP : SIDE_DOWN;
        }
    }

    /**
     * Sets l's centre from a preferred point on the segment. In auto mode the centre is the point
     * itself. Otherwise the label is pushed along the segment's normalized direction, reversed in
     * manual mode, then pulled back by the measured distance minus the offset. Example: offset 5
     * and a 20x10 label give a push of 35; if the measured distance is 30, the pull-back is 25.
     */
    private void positionLabel(Label l, Segment seg, Point2 preferredPosition, double offset) {
        if (0 == getMode()) {
            l.setCenter(preferredPosition.x, preferredPosition.y);
            return;
        }

        // Move the label away from the preferred position by offset plus its extent.
        Vector2 normal = Vector2.normalizedCopy(seg.getDirection());
        if (2 == getMode()) {
            // Manual mode pushes the opposite way to fixed mode.
            normal = new Vector2(-normal.getX(), -normal.getY());
        }
        // Offset plus width plus height is large enough to guarantee a push clear of the label's
        // own extent before measuring.
        normal.scale(Math.abs(offset) + l.getWidth() + l.getHeight());
        Point2 labelPosition = Vector2.addToPoint(preferredPosition, normal);
        l.setCenter(labelPosition.x, labelPosition.y);

        // Pull it back so that its distance to the segment's line equals the offset.
        double minD = Double.MAX_VALUE;
        // Snap mode measures from the label position; otherwise the nearest of the label's corners
        // decides.
        if (snapToPoint) {
            // Distance from the label position to the segment's line.
            minD = distanceToLine(seg, l.getPosition());
        } else {
            // Minimum distance from any corner of the label to the segment's line.
            Point2[] labelCorners = Label.getCorners(l);
            for (int k = 0; k < labelCorners.length; k++) {
                minD = Math.min(minD, distanceToLine(seg, labelCorners[k]));
            }
        }
        // The vector is reversed and rescaled; when minD is below the offset the scale is
        // negative, so the label moves further out instead of back.
        normal = new Vector2(-normal.getX(), -normal.getY());
        normal.normalize();
        normal.scale(minD - Math.abs(offset));

        labelPosition = Vector2.addToPoint(labelPosition, normal);
        l.setCenter(labelPosition.x, labelPosition.y);
    }

    /**
     * The segment is rebuilt from the target-side end toward the start, so segmentSide reads the
     * direction as seen from the target box.
     */
    private void placeAtEnd(Label l, Segment seg, Bounds toBox, double offset) {
        placeNearBounds(l, seg.getEnd(), seg.getStart(), toBox, false, offset);
    }

    /**
     * The segment is kept from the source-side start toward the end; isStart tells
     * computeLabelPosition which box end it is handling.
     */
    private void placeAtStart(Label l, Segment seg, Bounds fromBox, double offset) {
        placeNearBounds(l, seg.getStart(), seg.getEnd(), fromBox, true, offset);
    }

    /**
     * Moves l beside box on the side the segment leaves from. If the gap to the box falls outside
     * [2.5, 6] and the far end lies beyond the box's extended edge, the alternative side from
     * altSegmentSide is tried. That side is kept unless its gap is below 2.5 or larger than an
     * acceptable first gap.
     */
    private void placeNearBounds(Label l, Point2 desiredPos, Point2 refPos, Bounds box, boolean isStart, double offset) {
        // Box2 copy of the bounds, used for gap measurement and edge tests.
        Box2 b = new Box2(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        Segment seg = new Segment(desiredPos, refPos);
        byte side = segmentSide(seg);
        Point2 position = computeLabelPosition(side, seg, l, box, isStart, offset);

        l.setCenter(position);

        double computedGap = labelGap(b, l);
        boolean isNearPoint = false;
        Box2 labelBox = l.getBox();
        // Gaps inside [2.5, 6] are accepted outright and never try the alternative side.
        if ( (computedGap < 2.5) || (computedGap > 6.0) ) {
            // For UP or DOWN, the reference point must lie left or right of the box widened by
            // CLEARANCE plus half the label width. Example: box x 100..200 with a 40-wide label
            // gives the interval 75..225. LEFT and RIGHT apply the same test on y.
            isNearPoint = (((side == SIDE_UP) || (side == SIDE_DOWN)) &&
                            ((refPos.x < (b.getX() - CLEARANCE - (0.5 * labelBox.width))) || (refPos.x > (b.getX() + b.getWidth() + CLEARANCE + (0.5 * labelBox.width)))) ) ||
                           (((side == SIDE_LEFT) || (side == SIDE_RIGHT)) &&
                            ((refPos.y < (b.getY() - CLEARANCE - (0.5 * labelBox.height))) || (refPos.y > (b.getY() + b.getHeight() + CLEARANCE + (0.5 * labelBox.height)))) );
        }
        if (isNearPoint) {
            // Try the alternative side and keep it unless it is worse.
            l.setCenter(computeLabelPosition(altSegmentSide(seg), seg, l, box, isStart, offset));
            double altGap = labelGap(b, l);
            // The first position is restored if the alternative gap is too small, or if it is
            // larger while the first gap was already above 2.5.
            if ( (altGap < 2.5) || ((altGap > computedGap) && (computedGap > 2.5)) ) {
                // Restore initial position.
                l.setCenter(position);
            }
        }
    }

    /**
     * Gap between the box and the label, judged against the 2.5 to 6 window in placeNearBounds.
     */
    private static double labelGap(Box2 box, Label label) {
        return Geometry.gapBetween(box, label);
    }

    /**
     * Returns the anchor of a copy of l placed beside one face of box; l itself is not moved.
     * Vertically, the label sits just past the box's top or bottom edge, clamped to p2.y.
     * Horizontally, it starts one label width beyond the segment's extreme x, then slides onto the
     * segment's line, and outside auto mode it is shifted by the angle-scaled offset. LEFT and
     * RIGHT do the same with the axes swapped. A label that lands nearer p2 than p1 is moved to
     * the segment midpoint.
     */
    private Point2 computeLabelPosition(byte side, Segment seg, Label l, Bounds box, boolean isStart, double offset) {
        // Outside auto mode, alignment uses the label corner closest to the line and adds the
        // offset shift; auto mode aligns the centre and adds no shift.
        boolean isBottom = true;
        if (0 == getMode()) {
            isBottom = false;
        }

        Label labelCopy = new Label(l);
        Point2 p1 = seg.getStart();
        Point2 p2 = seg.getEnd();
        Line line = seg.getLine();

        Box2 labelBox = labelCopy.getBox();
        boolean end;
        Vector2 offsetVector;
        double dx, dy;

        if (side == SIDE_UP) {
            // Decides which side of the segment's x extent the label starts on: the start box in
            // manual mode or the end box in fixed mode starts left of the leftmost point.
            end = (isStart && (getMode() == MODE_MANUAL)) || (!isStart && (getMode() == MODE_FIXED)) ? true : false;
            // The label centre sits CLEARANCE plus half its height above the box top, but never
            // above p2.y, because of the clamp below.
            dy = box.getY() - CLEARANCE - (labelBox.getHeight() * 0.5);
            if (dy < p2.y) {
                dy = p2.y;
            }

            double lx;
            double ly = dy;
            if (end) {
                lx = Math.min(p1.x, p2.x);
                lx = lx - labelBox.width;
            } else {
                lx = Math.max(p1.x, p2.x);
                lx = lx + labelBox.width;
            }
            labelCopy.setCenter(lx, ly);
            // Reference point for the slide: the centre in auto or snap mode, otherwise the label
            // corner nearest the segment's line.
            Point2 lp = (!isBottom || snapToPoint) ? labelCopy.getPosition() : closestPoint(Label.getCorners(labelCopy), seg);
            // A horizontal line through the reference point meets the segment's line, and the x
            // difference slides the label so that point lies on the segment's line.
            Point2 ip = Line.intersect(line, new Line(lp, new Vector2(1, 0)));
            labelCopy.translate(ip.x - lp.x, 0);
            // scaleToClearance turns the clearance into a horizontal distance that keeps that
            // clearance at the segment's slant; the sign follows the chosen side.
            if (isBottom) {
                // Shift by the offset measured along the x axis.
                offsetVector = new Vector2(1, 0);
                dy = scaleToClearance(seg, offsetVector, Math.abs(offset));
                labelCopy.translate(end ? -dy : dy, 0);
            }
        }
        if (side == SIDE_DOWN) {
            // Mirror of the UP rule: the start box in fixed mode or the end box in manual mode
            // starts left of the leftmost point.
            end = (isStart && (getMode() == MODE_FIXED)) || (!isStart && (getMode() == MODE_MANUAL)) ? true : false;
            // Below the box, the clamp keeps the centre no lower than p2.y.
            dy = box.getY() + box.getHeight() + CLEARANCE + (labelBox.getHeight() * 0.5);
            if (dy > p2.y) {
                dy = p2.y;
            }
            double lx;
            double ly = dy;
            if (end) {
                lx = Math.min(p1.x, p2.x);
                lx = lx - labelBox.width;
            } else {
                lx = Math.max(p1.x, p2.x);
                lx = lx + labelBox.width;
            }
            labelCopy.setCenter(lx, ly);

            Point2 lp = (!isBottom || snapToPoint) ? labelCopy.getPosition() : closestPoint(Label.getCorners(labelCopy), seg);
            Point2 ip = Line.intersect(line, new Line(lp, new Vector2(1, 0)));
            labelCopy.translate(ip.x - lp.x, 0);
            if (isBottom) {
                // Shift by the offset measured along the x axis.
                offsetVector = new Vector2(1, 0);
                dy = scaleToClearance(seg, offsetVector, Math.abs(offset));
                labelCopy.translate(end ? dy : -dy, 0);
            }
        }
        // Horizontal counterpart of UP: x is fixed just left of the box (at least p2.x), y starts
        // one label height past the segment's y extent, and the slide runs along a vertical line.
        if (side == SIDE_LEFT) {
            end = (isStart && (getMode() == MODE_MANUAL)) || (!isStart && (getMode() == MODE_FIXED)) ? true : false;
            dx = box.getX() - CLEARANCE - (labelBox.getWidth() * 0.5);
            if (dx < p2.x) {
                dx = p2.x;
            }
            double lx = dx;
            double ly;
            if (end) {
                ly = Math.max(p1.y, p2.y);
                ly = ly + labelBox.height;
            } else {
                ly = Math.min(p1.y, p2.y);
                ly = ly - labelBox.height;
            }
            labelCopy.setCenter(lx, ly);

            Point2 lp = (!isBottom || snapToPoint) ? labelCopy.getPosition() : closestPoint(Label.getCorners(labelCopy), seg);
            Point2 ip = Line.intersect(line, new Line(lp, new Vector2(0, 1)));
            labelCopy.translate(0, ip.y - lp.y);
            if (isBottom) {
                // Shift by the offset measured along the y axis.
                offsetVector = new Vector2(0, 1);
                dy = scaleToClearance(seg, offsetVector, Math.abs(offset));
                labelCopy.translate(0, end ? -dy : dy);
            }
        }
        // Mirror of LEFT on the box's right face, with the x clamp keeping the centre no further
        // right than p2.x.
        if (side == SIDE_RIGHT) {
            end = (isStart && (getMode() == MODE_FIXED)) || (!isStart && (getMode() == MODE_MANUAL)) ? true : false;
            dx = box.getX() + box.getWidth() + CLEARANCE + (labelBox.getWidth() * 0.5);
            if (dx > p2.x) {
                dx = p2.x;
            }
            double lx = dx;
            double ly;
            if (end) {
                ly = Math.max(p1.y, p2.y);
                ly = ly + labelBox.height;
            } else {
                ly = Math.min(p1.y, p2.y);
                ly = ly - labelBox.height;
            }
            labelCopy.setCenter(lx, ly);

            Point2 lp = (!isBottom || snapToPoint) ? labelCopy.getPosition() : closestPoint(Label.getCorners(labelCopy), seg);
            Point2 ip = Line.intersect(line, new Line(lp, new Vector2(0, 1)));
            labelCopy.translate(0, ip.y - lp.y);
            if (isBottom) {
                // Shift by the offset measured along the y axis.
                offsetVector = new Vector2(0, 1);
                dy = scaleToClearance(seg, offsetVector, Math.abs(offset));
                labelCopy.translate(0, end ? dy : -dy);
            }
        }

        // A label nearer p2 than p1 has drifted toward the far end, so it is re-placed from the
        // segment midpoint using positionLabel's push-and-pull.
        if (Point2.distance(labelCopy.getPosition(), p1) > Point2.distance(labelCopy.getPosition(), p2)) {
            // If label gets closer to p2 than p1, move to span the middle.
            Point2 spanMiddle = new Point2((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            if (isStart) {
                positionLabel(labelCopy, seg, spanMiddle, offset);
                return labelCopy.getAnchor();
            }
            // For the end box, the segment is reversed so positionLabel pushes in the opposite
            // direction.
            positionLabel(labelCopy, new Segment(seg.getEnd(), seg.getStart()), spanMiddle, offset);
        }

        return labelCopy.getAnchor();
    }

    /**
     * Converts a clearance measured across the edge into a distance along direction by dividing by
     * the sine of the angle between them. Example: an angle of π/6 has sine 0.5, so a clearance of
     * 5 becomes 10; 5π/6 folds to the same result.
     */
    private static double scaleToClearance(Segment edge, Vector2 direction, double clearance) {
        Vector2 edgeDir = edge.getDirection();
        double angle = Vector2.angleBetween(edgeDir, direction);
        if (angle == Math.PI / 2) {
            return clearance;
        }

        // Divide by the sine of the angle between edgeDir and direction, folded into [0, pi/2].
        if (angle > Math.PI / 2) angle = Math.PI - angle;
        return clearance/Math.sin(angle);
    }

    /**
     * Returns the point nearest the segment's infinite line; on ties, the earliest point wins
     * because the comparison is strict.
     */
    private static Point2 closestPoint(Point2[] points, Segment toLine) {
        return points[closestIndex(points, toLine)];
    }

    private static int closestIndex(Point2[] points, Segment toLine) {
        int minIndex = -1;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            double d = distanceToLine(toLine, points[i]);
            if (d < minDistance) {
                minIndex = i;
                minDistance = d;
            }
        }
        return minIndex;
    }

    /**
     * Used by computeSlideRange to measure how far a label lies past a line through a neighbouring
     * path point, and by defaultOffset as an existing label's distance from its segment.
     */
    private static double minCornerDistance(Segment start, Label l) {
        // Returns 0 unless all corners are strictly on the same side of the line,
        // otherwise the minimum distance of any corner to the line.
        Point2[] corners = Label.getCorners(l);
        double side = sideOf(start, corners[0]);
        if (side == 0) return 0;
        for (int i = 1; i < corners.length; i++) {
            double newSide = sideOf(start, corners[i]);
            if ( (newSide == 0) || (newSide != side) ) return 0; // Corner is on line, or intersects.
        }

        // All corners are on same side, return the minimum distance of any corner to the line.
        double minDist = Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            minDist = Math.min(minDist, distanceToLine(start, corners[i]));
        }

        return minDist;
    }

    /**
     * Example: the segment (0,0)->(1,0) and the point (0,1) give 1*1 - 0*0 = 1, so the result is
     * 1.0, and points on the other side give -1.0. Zero of either sign is returned unchanged and
     * compares equal to 0 in minCornerDistance.
     */
    private static double sideOf(Segment line, Point2 pt) {
        // Cross product of the segment direction and the vector from the segment start to the point.
        double value = (line.getEnd().getX() - line.getStart().getX()) * (pt.getY() - line.getStart().getY())
                        - (line.getEnd().getY() - line.getStart().getY()) * (pt.getX() - line.getStart().getX());

        // Reduce to its sign.
        if (Double.isNaN(value)) {
            return value;
        } else if (value > +0.0) {
            return 1.0;
        } else if (value < -0.0) {
            return -1.0;
        } else {
            return value;
        }
    }

    /**
     * Uses Pythagoras: the squared distance is the squared length of the point vector minus its
     * squared projection. Example: segment (0,0)->(4,0) and point (1,3) give 10 - 16/16 = 9, so
     * the distance is 3. Negative rounding residue is clamped to 0 before the square root.
     */
    private static double distanceToLine(Segment line, Point2 pt) {
        // Perpendicular distance from pt to the infinite line through the segment.
        Point2 start = line.getStart();
        Point2 end = line.getEnd();
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double px = pt.x - start.x;
        double py = pt.y - start.y;

        // Projection of the point vector onto the line direction (unnormalized).
        double ux = px * dx + py * dy;

        double val = px*px + py*py - ux*ux / (dx*dx + dy*dy);
        if (val < 0) val = 0;
        return Math.sqrt(val);
    }

    /**
     * Returns [start, end] bounds for sliding a label along segment index, as fractions of the
     * start-to-end label vector, defaulting to [0, 1]. The neighbouring segments before and after
     * are checked where they exist. In fixed mode with angle below π, or manual mode with angle
     * above π, the neighbour's label line cuts the range short. Otherwise a crossing beyond the
     * segment lets the range extend past an end as a distance: negative before the start, above 1
     * past the end.
     */
    private double[] computeSlideRange(int index, EdgePath path, Label[] pathStart, Label[] pathEnd) {
        double[] result = new double[] { 0, 1 };

        Point2[] pts = path.getPoints();
        // Label diagonal: a 30x40 label gives 50, so the extension limit below becomes 30 + 50 =
        // 80.
        double maxHeight = Math.sqrt((pathStart[index].getHeight() * pathStart[index].getHeight()) + (pathStart[index].getWidth() * pathStart[index].getWidth()));
        double maxLabelLimit = 30 + maxHeight;
        double segLength = Point2.distance(pathStart[index].getPosition(), pathEnd[index].getPosition());

        if (index > 0) {
            // Check backwards.
            Vector2 segDir = new Vector2(pts[index + 1], pts[index]);
            Line seg = new Line(pathStart[index].getPosition(), segDir);

            Vector2 otherDir = new Vector2(pts[index - 1], pts[index]);
            // Intersection of the previous segment's start-label line, parallel to that segment,
            // with this segment's start-label line; no intersection leaves the start of the range
            // unchanged.
            Point2 otherIntersect = Line.intersect(new Line(pathStart[index - 1].getPosition(), otherDir), seg);
            if (otherIntersect != null) {
                double otherAngle = Vector2.angleBetween(segDir, otherDir);

                if ( (getMode() == MODE_FIXED && otherAngle < Math.PI) || (getMode() == MODE_MANUAL && otherAngle > Math.PI) ) {
                    // Limit range depending on lengths of segments.
                    double segSeg = Point2.distance(pts[index], pts[index + 1]);
                    double segOther = Point2.distance(pts[index - 1], pts[index]);
                    // The adjustment applies only when the previous segment is shorter than this
                    // one by more than the label diagonal.
                    if ( (segOther + maxHeight < segSeg) ) {
                        double otherIntTail = Point2.distance(pts[index], otherIntersect);
                        // The crossing lies further from the bend than the previous segment is
                        // long, so a copy of the end label is moved clear of the line through the
                        // previous point and its position is used instead.
                        if (otherIntTail > segOther) {
                            // Move the end label off the line through the previous point, along the segment.
                            Segment otherDirSeg = new Segment(pts[index - 1], Vector2.addToPoint(pts[index - 1], Vector2.normalizedCopy(segDir)));
                            Label otherLabelAt = new Label(pathEnd[index]);
                            double d = minCornerDistance(otherDirSeg, otherLabelAt);
                            if (d > 0) {
                                Vector2 labelOffset = new Vector2(pts[index], pts[index + 1]);
                                labelOffset.normalize();
                                labelOffset.scale(d);
                                otherLabelAt.translate(labelOffset.getX(), labelOffset.getY());
                            }
                            otherIntersect = otherLabelAt.getPosition();
                        }
                    }
                    // A crossing beyond this segment's whole length from the bend leaves no room,
                    // so the start becomes 1; the final swap may then reorder the pair.
                    if (Point2.distance(pts[index], otherIntersect) > segSeg) {
                        result[0] = 1;
                    } else {
                        // Re-calculate start of range.
                        double startDist = Point2.distance(otherIntersect, pathStart[index].getPosition());
                        // Example: the crossing is 20 from the start label on an 80-long span, so
                        // the range starts at 0.25.
                        if (startDist < segLength) {
                            result[0] = startDist / segLength;
                        }
                    }
                } else if (Point2.distance(otherIntersect, pathEnd[index].getPosition()) > segLength) {
                    // Move label to the other side of the intersection.
                    double segStartDist = Point2.distance(otherIntersect, pathStart[index].getPosition());
                    result[0] = - Math.min(Math.abs(maxLabelLimit), segStartDist);
                }
            }
        }

        // Forward check mirrors the backward one, using the next two path points and limiting the
        // end of the range.
        if (index < pts.length - 2) {
            // Check forwards.
            Vector2 segDir = new Vector2(pts[index], pts[index + 1]); // Forwards direction.
            Line seg = new Line(pathStart[index].getPosition(), segDir);

            Vector2 otherDir = new Vector2(pts[index + 2], pts[index + 1]);
            Point2 otherIntersect = Line.intersect(new Line(pathStart[index + 1].getPosition(), otherDir), seg);
            if (otherIntersect != null) {
                double otherAngle = Vector2.angleBetween(otherDir, segDir);

                if ( (getMode() == MODE_FIXED && otherAngle < Math.PI) || (getMode() == MODE_MANUAL && otherAngle > Math.PI) ) {
                    // Limit range depending on lengths of segments.
                    double segSeg = Point2.distance(pts[index], pts[index + 1]);
                    double segOther = Point2.distance(pts[index + 2], pts[index + 1]);
                    if ( (segOther + maxHeight < segSeg) ) {
                        double otherIntTail = Point2.distance(pts[index + 1], otherIntersect);
                        if (otherIntTail > segOther) {
                            // Move the start label off the line through the next point, along the segment.
                            Segment otherDirSeg = new Segment(pts[index + 2], Vector2.addToPoint(pts[index + 2], Vector2.normalizedCopy(segDir)));
                            Label otherLabelAt = new Label(pathStart[index]);
                            double d = minCornerDistance(otherDirSeg, otherLabelAt);
                            if (d > 0) {
                                Vector2 labelOffset = new Vector2(pts[index + 1], pts[index]);
                                labelOffset.normalize();
                                labelOffset.scale(d);
                                otherLabelAt.translate(labelOffset.getX(), labelOffset.getY());
                            }
                            otherIntersect = otherLabelAt.getPosition();
                        }
                    }
                    if (Point2.distance(pts[index + 1], otherIntersect) > segSeg) {
                        result[1] = 0;
                    } else {
                        // Re-calculate end of range.
                        double pctSegSeg = Point2.distance(otherIntersect, pathStart[index].getPosition()) / segLength;
                        if (pctSegSeg < 1) {
                            result[1] = pctSegSeg;
                        }
                    }
                } else if (Point2.distance(otherIntersect, pathStart[index].getPosition()) / segLength > 1) {
                    // Move label to the other side of the intersection.
                    double segStartDist = Point2.distance(otherIntersect, pathEnd[index].getPosition());
                    // The end becomes a distance past the end label, capped at maxLabelLimit but
                    // at least 1.0001, so that it still reads as above 1. Example: 0.5 becomes
                    // 1.0001.
                    result[1] = Math.max(1.0001, Math.min(Math.abs(maxLabelLimit), segStartDist));
                }
            }
        }

        // The two checks can cross over. Example: a backward result of 1 and a forward result of 0
        // become [0, 1].
        if (result[0] > result[1]) {
            // Keep the range ordered.
            double tmp = result[0];
            result[0] = result[1];
            result[1] = tmp;
        }
        return result;
    }

    /**
     * Finds the route parameters whose placement lies nearest to label's current position. For
     * each candidate segment, the label position is projected onto the start-to-end label line and
     * turned into a fraction, or into a distance when it falls outside. That value is clamped by
     * the slide range, and placeLabel places a trial label from it. The trial closest to the label
     * wins, with cost breaking near-ties. The winner's slide range is stored as endpoints.
     */
    public RouteParams refineParams(Label label, Diagram diagram, Bounds fromBox, Bounds toBox, RouteParams params, byte routeKind, boolean setEndPoints) {
        RouteParams refined = null;

        EdgePath path = PathFinder.findPath(diagram, fromBox, toBox, 0);

        int pointCount = path.getPointCount();
        if (pointCount < 2 || ((pointCount == 2) && (path.getSegment(0).getLength() < EPSILON))) {
            // Degenerate paths return the default parameters without any search.
            return defaultParams();
        }

        double closestDistance = Double.MAX_VALUE;
        double usedCost = Double.MAX_VALUE;
        double[] range = null;

        Point2 labelTarget = label.getPosition();

        int useIndex = -1;

        // For middle and end kinds, params must be non-null and its index is used unclamped.
        // Example: with 4 points, -1 becomes 2.
        if (routeKind == ROUTE_MIDDLE || routeKind == ROUTE_END) {
            // Index is specified directly.
            if (params.getIndex() < 0) {
                useIndex = params.getIndex() + (pointCount - 1);
            } else {
                useIndex = params.getIndex();
            }
        } else {
            // For the start kind, the old index is reused only when it was made in the current
            // mode; otherwise useIndex stays -1 and no segment is preferred.
            if ((params != null) && (params.getMode() == getMode())) {
                if (params.getIndex() < 0) {
                    useIndex = Math.max(0, path.getPointCount() - 1 + params.getIndex());
                } else {
                    useIndex = Math.min(path.getPointCount() - 2, params.getIndex());
                }
            }
        }

        // Generate labels for each segment.
        Label[] pathStart = new Label[path.getPointCount() - 1];
        Label[] pathEnd = new Label[path.getPointCount() - 1];
        double[] useOffset = new double[path.getPointCount() - 1];
        for (int i = 0; i < pointCount - 1; i++) {
            pathStart[i] = new Label(0, 0, 0, 0);
            pathEnd[i] = new Label(0, 0, 0, 0);
            Segment seg = path.getSegment(i);
            // The end kind or missing params take a fresh offset: the base offset in auto mode,
            // otherwise the label's signed distance from the segment. Otherwise the stored offset
            // is kept.
            useOffset[i] = (ROUTE_END == routeKind || params == null) ? ((getMode() == MODE_AUTO) ? getBaseOffset() : defaultOffset(label, seg)) : params.getOffset();
            layoutSegment(path, i, label.getSize(), diagram, fromBox, toBox, pathStart[i], pathEnd[i], useOffset[i]);
        }

        // Now compute closest position and side.
        for (int i = 0; i < pointCount - 1; i++) {
            // For ROUTE_MIDDLE only the segment of the given index is tested.
            if ( (ROUTE_MIDDLE != routeKind) || (useIndex == i) ) {
                // Project anchor position onto Segment between pathStart and pathEnd.
                Point2 startPosition = pathStart[i].getPosition();
                Point2 endPosition = pathEnd[i].getPosition();
                // Nudge coincident labels one unit apart so the projection direction is not zero.
                if (Point2.distance(startPosition, endPosition) < EPSILON) {
                    // Push endPosition out a bit along the segment.
                    Vector2 vec = path.getSegment(i).getDirection();
                    vec.normalize();
                    endPosition = Vector2.addToPoint(endPosition, vec);
                }

                Point2 projectedPosition = project(labelTarget, startPosition, new Vector2(endPosition, startPosition));
                double dx = projectedPosition.x - startPosition.x;
                double dy = projectedPosition.y - startPosition.y;

                double sdx = endPosition.x - startPosition.x;
                double sdy = endPosition.y - startPosition.y;

                // Avoid a zero direction.
                if ((sdx == 0) && (sdy == 0)) {
                    sdx = 1;
                    sdy = 0;
                }

                // The projection becomes a fraction from whichever axis is non-negligible,
                // averaging both when neither is. Example: start (0,0), end (10,10) and projection
                // (4,4) give (0.4 + 0.4)/2 = 0.4.
                double range0;
                if ( (sdx < EPSILON) && (sdx > -EPSILON) ) {
                    range0 = (dy / sdy);
                } else if ( (sdy < EPSILON) && (sdy > -EPSILON) ) {
                    range0 = (dx / sdx);
                } else  {
                    range0 = ((dx/sdx) + (dy/sdy)) / 2;
                }

                double[] range2 = computeSlideRange(i, path, pathStart, pathEnd);
                // Before the start, the value becomes the negative distance from the start label.
                // Example: projection (-3,-4) from (0,0) gives -5.
                if (range0 < 0) {
                    range0 = -Math.sqrt(dx * dx + dy * dy);
                }
                if ((ROUTE_END == routeKind) || (params == null)) {
                    // Default range.
                } else if ((useIndex == i) && (params.getFraction() < 0)) {
                    range0 = Math.max(range0, params.getFraction());
                    range2[0] = Math.min(range2[0], params.getFraction());
                } else {
                    // Otherwise the value is held at or after the range start.
                    range0 = Math.max(range2[0], range0);
                }
                // Past the end, the value becomes the distance from the end label, floored just
                // above 1 so that placeLabel reads it as a distance beyond the end.
                if (range0 > 1) {
                    double distAlong = Math.sqrt((endPosition.x - projectedPosition.x) * (endPosition.x - projectedPosition.x) + (endPosition.y - projectedPosition.y) * (endPosition.y - projectedPosition.y));
                    distAlong = Math.max(distAlong, 1.0000001);
                    range0 = distAlong;
                }
                if ((ROUTE_END == routeKind) || (params == null)) {
                    // Default range.
                } else if ((useIndex == i) && (params.getFraction() > 1)) {
                    range0 = Math.min(range0, params.getFraction());
                    range2[1] = Math.max(range2[1], params.getFraction());
                } else {
                    range0 = Math.min(range2[1], range0);
                }

                // Values past the end, and every value on the last segment, get a negative index.
                // Example: with 4 points, i = 2 becomes -1.
                int index = (range0 > 1 || i == pathStart.length - 1) ? i + 1 - pointCount : i;
                RouteParams positionParams = new RouteParams(index, range0, useOffset[i], isSnapToPoint(), getMode(), getAngleOffset());

                Label label2 = placeLabel(label.getSize(), diagram, fromBox, toBox, positionParams);
                double dist = Point2.distance(label2.getPosition(), labelTarget);
                // Cost starts as the absolute offset; a projection lying past either end of the
                // path segment adds 1.1 times its distance from the nearer end.
                double cost = Math.abs(positionParams.getOffset());
                Segment labelSeg = path.getSegment(i);
                double segLength = labelSeg.getLength();
                Point2 labelSegProj = project(labelTarget, labelSeg.getStart(), labelSeg.getDirection());
                double segProjStart = Point2.distance(startPosition, labelSegProj);
                double segProjEnd = Point2.distance(endPosition, labelSegProj);
                if ((segProjStart > segLength) && (segProjEnd < segProjStart)) {
                    cost = cost + 1.1 * Math.abs(segProjEnd);
                } else if ((segProjEnd > segLength) && (segProjStart < segProjEnd)) {
                    cost = cost + 1.1 * Math.abs(segProjStart);
                }
                if ((ROUTE_END == routeKind) && (useIndex != i)) {
                    cost = cost + 5;
                }

                // A trial wins if it is closer by more than EPSILON; among trials that land within
                // EPSILON of the target, the lower cost wins.
                if( (dist + EPSILON < closestDistance) || ((dist < EPSILON) && (cost < usedCost)) ) {
                    usedCost = cost;
                    closestDistance = dist;
                    refined = positionParams;
                    range = range2;
                }
            }
        }

        // Turns a negative refined index back into a segment index; with 4 points, -1 maps to 2.
        int segmentIndex = (refined.getIndex() >= 0) ? refined.getIndex() : (refined.getIndex() + (pointCount - 1));
        Label startLabel = pathStart[segmentIndex];
        Label endLabel = pathEnd[segmentIndex];
        Point2 startPosition = startLabel.getPosition();
        Point2 endPosition = endLabel.getPosition();

        // Without incoming params, the labels are rebuilt with the refined offset and the slide
        // range recomputed for the chosen segment, then widened so that it contains the refined
        // fraction.
        if (params == null) {
            Label[] pathStart2 = new Label[path.getPointCount() - 1];
            Label[] pathEnd2 = new Label[path.getPointCount() - 1];
            double[] offset2 = new double[path.getPointCount() - 1];
            for (int i = 0; i < pointCount - 1; i++) {
                pathStart2[i] = new Label(0, 0, 0, 0);
                pathEnd2[i] = new Label(0, 0, 0, 0);
                Segment seg = path.getSegment(i);
                offset2[i] = refined != null ? refined.getOffset() : ((getMode() == MODE_AUTO) ? getBaseOffset() : defaultOffset(label, seg));
                layoutSegment(path, i, label.getSize(), diagram, fromBox, toBox, pathStart2[i], pathEnd2[i], refined.getOffset());
            }
            range = computeSlideRange(segmentIndex, path, pathStart2, pathEnd2);

            if (refined.getFraction() < 0) {
                range[0] = Math.min(range[0], refined.getFraction());
            }
            if (refined.getFraction() > 1) {
                range[1] = Math.max(range[1], refined.getFraction());
            }
            range[0] = Math.min(range[0], refined.getFraction());
            range[1] = Math.max(range[1], refined.getFraction());
        }

        Point2 rangeStart;
        // A negative start is a distance: the normalized direction between the two labels is
        // scaled by it. A positive start is a fraction, for example 0.25 of (0,0)->(80,0) gives
        // (20,0).
        if (range[0] < 0) {
            Vector2 dir = new Vector2(endPosition, startPosition);
            dir.normalize();
            dir.scale(range[0]);
            rangeStart = new Point2(startPosition.getX() + dir.getX(), startPosition.getY() + dir.getY());
        } else if (range[0] > 0) {
            double dx = endPosition.getX() - startPosition.getX();
            double dy = endPosition.getY() - startPosition.getY();
            rangeStart = new Point2(startPosition.getX() + dx * range[0], startPosition.getY() + dy * range[0]);
        } else {
            rangeStart = new Point2(startPosition.getX(), startPosition.getY());
        }
        Point2 rangeEnd;
        // A range end above 1 scales the normalized direction by the end value itself and adds it
        // at the end label; a value below 1 is a fraction of the start-to-end vector.
        if (range[1] > 1) {
            Vector2 dir = new Vector2(endPosition, startPosition);
            dir.normalize();
            dir.scale(range[1]);
            rangeEnd = new Point2(endPosition.getX() + dir.getX(), endPosition.getY() + dir.getY());
        } else if (range[1] < 1) {
            double dx = endPosition.getX() - startPosition.getX();
            double dy = endPosition.getY() - startPosition.getY();
            rangeEnd = new Point2(startPosition.getX() + dx * range[1], startPosition.getY() + dy * range[1]);
        } else {
            rangeEnd = new Point2(endPosition.getX(), endPosition.getY());
        }

        // Returns a new RouteParams whose angle is the desired angle minus the segment's current
        // angle; Java's % keeps the sign, so the result lies in (-2π, 2π).
        if (setEndPoints) {
            Segment seg = path.getSegment(segmentIndex);
            double currentRotation = Vector2.angleBetween(new Vector2(1, 0), seg.getDirection());
            double desiredRotation = refined.getAngle();
            double rotation = (desiredRotation - currentRotation) % (Math.PI * 2);
            RouteParams result = new RouteParams(refined.getIndex(), refined.getFraction(), refined.getOffset(), refined.isSnapToPoint(), refined.getMode(), rotation);
            result.setEndpoints(rangeStart.x, rangeStart.y, rangeEnd.x, rangeEnd.y);
            return result;
        } else {
            // Without the flag, the endpoints are written into the winning params object itself,
            // which is then returned.
            refined.setEndpoints(rangeStart.x, rangeStart.y, rangeEnd.x, rangeEnd.y);
            return refined;
        }
    }

    /**
     * Returns the label's signed distance from the segment's line. The magnitude is the distance
     * from the centre in snap mode, otherwise the nearest corner's distance, which is 0 if the
     * label straddles the line. The sign is negative when the angle from the segment direction to
     * the label exceeds π.
     */
    private double defaultOffset(Label label, Segment seg) {
        Label rotatedL = new Label(label);
        Point2 keepPos = label.getPosition();
        if (isAlignToEdge()) {
            rotatedL.setRotation(normalizeAngle(Vector2.angleBetween(seg.getDirection(), UNIT_X) - rotatedL.getRotation()));
            rotatedL.translateBy(keepPos);
        }

        // Angle between the segment direction and the direction from the segment start to the
        // label position; it decides the sign below.
        double fromDir = Vector2.angleBetween(seg.getDirection(), new Segment(seg.getStart(), keepPos).getDirection());

        double offset;
        if (snapToPoint) {
            offset = distanceToLine(seg, keepPos);
        } else {
            offset = minCornerDistance(seg, rotatedL);
        }
        double useOffset;
        if (fromDir > Math.PI) {
            useOffset = -offset;
        } else {
            useOffset = offset;
        }
        return useOffset;
    }

    /**
     * Orthogonal projection onto a line through linePoint. Example: point (3,4), linePoint (0,0)
     * and direction (2,0) give rs = 6 and ss = 4, so the result is (3,0).
     */
    private static Point2 project(Point2 point, Point2 linePoint, Vector2 direction) {
        // Vector r from the point on the line to the test point.
        double r1 = point.x - linePoint.x;
        double r2 = point.y - linePoint.y;

        // Line direction s.
        double s1 = direction.getX();
        double s2 = direction.getY();

        // Compute projection
        double rs = (r1*s1 + r2*s2);
        double ss = (s1*s1 + s2*s2);

        return new Point2(linePoint.x + (rs/ss)*s1, linePoint.y + (rs/ss)*s2);
    }

    /**
     * Fills pathStart and pathEnd in place with the label size, rotation and position for segment
     * i. Only the first segment's start label is moved off the source box, and only the last
     * segment's end label off the target box. A zero-length segment is replaced by one of length
     * EPSILON, so that positionLabel and the side logic see a direction.
     */
    private void layoutSegment(EdgePath path, int i, Size size, Diagram diagram, Bounds fromBox, Bounds toBox, Label pathStart, Label pathEnd, double offset) {

        // Lay out one label at each end of the segment.
        Segment seg = path.getSegment(i);
        Point2 startPosition = seg.getStart();
        Point2 endPosition = seg.getEnd();
        if (seg.getLength() == 0) {
            // A zero length segment: derive a direction from the box centers.
            double dx = fromBox.getX() + (0.5 * fromBox.getWidth()) + diagram.getSourceOffset().x - (toBox.getX() + (0.5 * toBox.getWidth()) + diagram.getTargetOffset().x);
            double dy = fromBox.getY() + (0.5 * fromBox.getHeight()) + diagram.getSourceOffset().y - (toBox.getY() + (0.5 * toBox.getHeight()) + diagram.getTargetOffset().y);
            if ((dx == 0) && (dy == 0)) {
                endPosition = new Point2(startPosition.x + EPSILON, startPosition.y);
            } else {
                double length = Math.sqrt((dx * dx) + (dy * dy));
                endPosition = new Point2(startPosition.x + (EPSILON * dx / length), startPosition.y + (EPSILON * dy / length));
            }

            // seg is replaced so that every later call here uses the artificial direction.
            seg = new Segment(startPosition, endPosition);
        }

        // Update label to align with new segment.
        double rot = Math.PI * 2 - angleOffset;
        if (alignToEdge) {
            rot = normalizeAngle(Vector2.angleBetween(seg.getDirection(), UNIT_X) - angleOffset);
        }
        pathStart.setSize(size);
        pathStart.setRotation(rot);
        positionLabel(pathStart, seg, startPosition, offset);
        if (i == 0) {
            if (overlapsBounds(fromBox, pathStart)) {
                // Move label out of source...
                placeAtStart(pathStart, seg, fromBox, offset);
            }
        }

        pathEnd.setSize(size);
        pathEnd.setRotation(rot);
        positionLabel(pathEnd, seg, endPosition, offset);
        // pointCount-2 is the index of the last segment.
        if (i == path.getPointCount() - 2) {
            if (overlapsBounds(toBox, pathEnd)) {
                placeAtEnd(pathEnd, seg, toBox, offset);
            }
        }
    }

    /**
     * Converts the bounds to a Box2 and asks Label.isNear with CLEARANCE as margin; a true result
     * makes the callers move the label out with placeAtStart or placeAtEnd.
     */
    private boolean overlapsBounds(Bounds bounds, Label label) {
        return Label.isNear(label, new Box2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), CLEARANCE);
    }
}
