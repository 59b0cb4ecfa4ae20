package com.welneria.labeling.placement;

import com.welneria.obf.labeling.geom.Vector2;
import com.welneria.obf.labeling.geom.Segment;
import com.welneria.obf.labeling.geom.Line;
import com.welneria.obf.labeling.geom.Size;
import com.welneria.obf.labeling.geom.Box2;
import com.welneria.obf.labeling.geom.Label;
import com.welneria.obf.labeling.geom.Point2;
import com.welneria.obf.labeling.candidates.CandidateList;

import java.util.ArrayList;

/**
 * Label model that attaches a label to the path between two bounds: at the
 * start of the path, at the segment that contains the middle of the path or
 * at the end of the path, depending on the position code.
 * <p>Model parameters are {@link PositionCode} instances.</p>
 */
public class CalloutPlacer implements LabelModel {
    public static final int POS_RIGHT = 1;
    public static final int POS_TOP_RIGHT = 2;
    public static final int POS_TOP = 4;
    public static final int POS_TOP_LEFT = 8;
    public static final int POS_LEFT = 0x10;
    public static final int POS_BOTTOM_LEFT = 0x20;
    public static final int POS_BOTTOM = 0x40;
    public static final int POS_BOTTOM_RIGHT = 0x80;
    public static final int POS_CENTER = 0x100;
    /** Mask: {@link #POS_TOP_RIGHT} and {@link #POS_LEFT} */
    public static final int POS_MASK_TWO = POS_TOP_RIGHT | POS_LEFT;
    /** Default position code */
    public static final int POS_DEFAULT = POS_BOTTOM_RIGHT;
    /**
     * Mask: positions enabled by default (right, top right, top, top left,
     * left and bottom left)
     */
    public static final int POS_MASK_BASIC =
            POS_RIGHT | POS_TOP_RIGHT | POS_TOP | POS_TOP_LEFT |
            POS_LEFT | POS_BOTTOM_LEFT;
    /** Mask: positions that put the label center directly on its anchor point */
    public static final int POS_MASK_GROUP_C =
            POS_CENTER | POS_BOTTOM_RIGHT | POS_BOTTOM;

    private static final double LABEL_GAP = 5.0;
    private static final byte SIDE_TOP = 0;
    private static final byte SIDE_BOTTOM = 1;
    private static final byte SIDE_LEFT = 2;
    private static final byte SIDE_RIGHT = 3;
    private int enabledPositions = POS_MASK_BASIC;
    private double labelOffset = 2.0;
    private double rotation;
    private boolean alignToLine = true;
    private boolean mirrored = false;
    private static final double EPSILON = 1.0E-4;
    private static final Vector2 UNIT_X = new Vector2(1.0, 0.0);

    /**
     * Creates a <code>CalloutPlacer</code> with
     * {@link #POS_MASK_BASIC} enabled positions
     */
    public CalloutPlacer() {
        this(POS_MASK_BASIC);
    }

    /**
     * Creates a <code>CalloutPlacer</code> with
     * specified enabled position codes
     * @param enabledPositions combination of position codes
     * that the engine can use automatically when attempting to place a label
     * @see #getEnabledPositions
     */
    public CalloutPlacer(int enabledPositions) {
        this.enabledPositions = enabledPositions;
    }

    /**
     * Returns enabled position codes
     * @return enabled position codes
     */
    public int getEnabledPositions() {
        return enabledPositions;
    }

    /**
     * Returns the <code>mirrored</code> mode
     * @return the <code>mirrored</code> mode
     */
    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Sets the <code>mirrored</code> mode
     * @param mirror the <code>mirrored</code> mode
     */
    public void setMirrored(boolean mirror) {
        this.mirrored = mirror;
    }

    /**
     * Is label angle aligned with attached line
     * @return Is <code>labelAngle</code> aligned with attached line angle
     * @see #setAlignToLine
     */
    public boolean isAlignToLine() {
        return alignToLine;
    }

    /**
     * Sets <code>alignToLine</code> parameter
     * @param align Is <code>labelAngle</code>
     * aligned with attached line angle
     * @see #isAlignToLine
     */
    public void setAlignToLine(boolean align) {
        this.alignToLine = align;
    }

    /**
     * Returns the <code>rotation</code> in radians that is subtracted from
     * the label angle
     * @return the <code>rotation</code> in radians
     * @see #setRotation
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Sets the <code>rotation</code> in radians that is subtracted from
     * the label angle
     * @param angle the <code>rotation</code>
     */
    public void setRotation(double angle) {
        this.rotation = angle;
    }

    /**
     * Returns label offset: distance between a placed label and an object to
     * which it is attached
     * @return label offset
     * @see #setLabelOffset
     */
    public double getLabelOffset() {
        return labelOffset;
    }

    /**
     * Sets label offset
     * @param offset distance between a placed label and an object to
     * which it is attached; absolute value is always used
     * @see #getLabelOffset
     */
    public void setLabelOffset(double offset) {
        labelOffset = Math.abs(offset);
    }

    /**
     * Returns the first enabled of the bottom right, bottom, left and top left
     * positions, or bottom right if none of them is enabled
     * @return default position
     */
    public Object defaultPosition() {
        // The order is bottom right, bottom, left, then top left. If none is enabled, bottom right
        // is returned even though it is disabled.
        if ((enabledPositions & POS_DEFAULT) != 0) {
            return new PositionCode(POS_DEFAULT);
        } else if ((enabledPositions & POS_BOTTOM) != 0) {
            return new PositionCode(POS_BOTTOM);
        } else if ((enabledPositions & POS_LEFT) != 0) {
            return new PositionCode(POS_LEFT);
        } else if ((enabledPositions & POS_TOP_LEFT) != 0) {
            return new PositionCode(POS_TOP_LEFT);
        } else {
            return new PositionCode(POS_DEFAULT);
        }
    }

    /**
     * This order sets the order of the candidates produced by collectCandidates.
     */
    private Object[] allPositions() {
        ArrayList result = new ArrayList();
        result.add(new PositionCode(POS_RIGHT));
        result.add(new PositionCode(POS_TOP_RIGHT));
        result.add(new PositionCode(POS_TOP));
        result.add(new PositionCode(POS_TOP_LEFT));
        result.add(new PositionCode(POS_LEFT));
        result.add(new PositionCode(POS_BOTTOM_LEFT));
        result.add(new PositionCode(POS_BOTTOM));
        result.add(new PositionCode(POS_BOTTOM_RIGHT));
        result.add(new PositionCode(POS_CENTER));

        return result.toArray();
    }

    /**
     * Finds the best enabled position for a label
     * @param label label to place
     * @param diagram diagram that contains the path of the label
     * @param labelOwnerBounds bounds of the feature that owns the label
     * @param relatedFeatureBounds bounds of the related feature
     * @return position of the best candidate, or the default position if
     * no candidate was found
     * @throws IllegalArgumentException If the bounds of <code>label</code>
     * are invalid
     */
    public Object placeLabel(Label label, Diagram diagram, Bounds labelOwnerBounds, Bounds relatedFeatureBounds) {
        if (PathFinder.hasInvalidBounds(label)) {
            throw new IllegalArgumentException("Invalid label bounds: " + label);
        }

        PlacementContext2 context = new PlacementContext2();
        context.setLabel(label);

        CandidateList candidates = collectCandidates(context, diagram, labelOwnerBounds, relatedFeatureBounds);

        // When two candidates score equally, the choice is left to CandidateSelector with the
        // label's current center.
        return candidates.isEmpty() ?
                defaultPosition() :
                CandidateSelector.selectBest(candidates, label.getCenter()).getPosition();
    }

    public static Object toPosition(int code) {
        switch (code) {
            case POS_RIGHT:
            case POS_TOP_RIGHT:
            case POS_TOP:
            case POS_TOP_LEFT:
            case POS_LEFT:
            case POS_BOTTOM_LEFT:
            case POS_BOTTOM:
            case POS_BOTTOM_RIGHT:
            case POS_CENTER:
                return new PositionCode(code);

            default:
                throw new IllegalArgumentException("Invalid position: " + code);
        }
    }

    /**
     * A null position passes the cast and then fails with NullPointerException, not
     * IllegalArgumentException.
     */
    public static int toPositionCode(Object position) {
        try {
            return ((PositionCode)position).getCode();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Invalid model parameter type.");
        }
    }

    public boolean acceptsPosition(Object position) {
        if (position instanceof PositionCode) {
            int code = ((PositionCode)position).getCode();
            // Because this tests any shared bit, a combined code is accepted if any one of its
            // positions is enabled.
            return (getEnabledPositions() & code) != 0;
        }

        return false;
    }

    public Label placeWithPosition(Size size, Diagram diagram, Bounds labelOwnerBounds, Bounds relatedFeatureBounds, Object position) {
        // Any other object type, including null, falls back to defaultPosition().
        PositionCode code = position instanceof PositionCode ?
                (PositionCode)position :
                (PositionCode)defaultPosition();

        return placeWithCode(size, diagram, labelOwnerBounds, relatedFeatureBounds, code.code);
    }

    /**
     * Places the label of the context at every enabled position
     * @return one candidate per enabled position
     */
    public CandidateList collectCandidates(PlacementContext context, Diagram diagram, Bounds labelOwnerBounds, Bounds relatedFeatureBounds) {
        CandidateList candidates = new CandidateList();
        Object[] positions = allPositions();

        for (int i = 0; i < positions.length; i++) {
            int posCode = ((PositionCode)positions[i]).code;

            if ((enabledPositions & posCode) != 0) {
                boolean exclusive = false;

                // The positions in POS_MASK_GROUP_C are marked exclusive.
                if (posCode == POS_BOTTOM_RIGHT || posCode == POS_BOTTOM) {
                    exclusive = true;
                } else if (posCode == POS_CENTER) {
                    exclusive = true;
                }

                Label placement = placeWithCode(context.getLabel().getSize(), diagram, labelOwnerBounds, relatedFeatureBounds, posCode);
                candidates.add(new Candidate(placement, positions[i], context, exclusive));
            }

        }

        return candidates;
    }

    /**
     * Places label within specified position using current model parameters
     * @param size size of label to place
     * @param diagram diagram that contains the path of the label
     * @param labelOwnerBounds bounds of the feature that owns the label
     * @param relatedFeatureBounds bounds of the related feature
     * @param posCode code
     * of position (one of POS_XXX values defined in this class)
     * @return model of label placed at a specified position
     */
    protected Label placeWithCode(Size size, Diagram diagram, Bounds labelOwnerBounds, Bounds relatedFeatureBounds, int posCode) {
        Label label = new Label(new Point2(0, 0), size);

        // The model angle is measured the opposite way to the rotation, so a rotation of 0 gives
        // 2*PI, which is the same as an angle of 0.
        label.setAngle(2 * Math.PI - rotation);

        // A path with fewer than two points, or with two coincident points, gives no segment to
        // attach to and is handled before any segment math runs.
        Point2[] points = PathFinder.findPath(diagram, labelOwnerBounds, relatedFeatureBounds, 0).getPoints();

        // no path: place the label beside the owner bounds
        if (points.length < 2) {
            Box2 labelRect = label.getBox();
            label.setCenter(
                    labelOwnerBounds.getX() + labelRect.width * 0.5,
                    labelOwnerBounds.getY() - labelRect.height * 0.5);

            return label;
        }
        // Two points closer than EPSILON would give a zero direction vector, so the label is
        // centered on the single point.
        if (points.length == 2 && Point2.distance(points[0], points[1]) < EPSILON) {
            label.setCenter(points[0].x, points[0].y);
            return label;
        }

        // Example: points (0,0), (30,0), (30,40) give a path length of 30 + 40 = 70 and a middle
        // of 35.
        double pathLength = 0;
        for (int i = 0; i < points.length - 1; i++) {
            pathLength += Point2.distance(points[i], points[i + 1]);
        }

        // find the segment that contains the middle of the path
        double dist = 0;
        double middle = pathLength / 2;
        int middleIndex = 0;
        // With the example path, dist is 30 after the first segment and 70 after the second, so
        // middleIndex = 1. If no cumulative distance exceeds the middle, middleIndex stays 0.
        for (int i = 0; i < points.length - 1; i++) {
            dist += Point2.distance(points[i], points[i + 1]);
            if (dist > middle) {
                middleIndex = i;
                break;
            }
        }

        // Top right, bottom right and left use the middle segment. Top, center and bottom left use
        // the last segment. Right, bottom and top left keep segment 0, the first one.
        int segmentIndex = 0;
        if (posCode == POS_TOP_RIGHT || posCode == POS_BOTTOM_RIGHT || posCode == POS_LEFT) {
            segmentIndex = middleIndex;
        } else if (posCode == POS_TOP || posCode == POS_CENTER || posCode == POS_BOTTOM_LEFT) {
            segmentIndex = points.length - 2;
        }

        Point2 left = points[segmentIndex];
        Point2 right = points[segmentIndex + 1];

        // degenerate segment: take its direction from the centers of both bounds
        if (left.equals(right)) {
            double geomDeltaX = labelOwnerBounds.getX() + labelOwnerBounds.getWidth() * 0.5 + diagram.getSourceOffset().x -
                    (relatedFeatureBounds.getX() + relatedFeatureBounds.getWidth() * 0.5 + diagram.getTargetOffset().x);
            double geomDeltaY = labelOwnerBounds.getY() + labelOwnerBounds.getHeight() * 0.5 + diagram.getSourceOffset().y -
                    (relatedFeatureBounds.getY() + relatedFeatureBounds.getHeight() * 0.5 + diagram.getTargetOffset().y);
            if (geomDeltaX == 0 && geomDeltaY == 0) {
                right = new Point2(left.x + EPSILON, left.y);
            } else {
                double dLen = Math.sqrt(geomDeltaX * geomDeltaX + geomDeltaY * geomDeltaY);
                right =
                        new Point2(
                                left.x + EPSILON * geomDeltaX / dLen,
                                left.y + EPSILON * geomDeltaY / dLen);

            }
        }

        if (alignToLine) {
            Vector2 vUnit = new Vector2(1.0, 0.0);
            // The angle is measured from the reversed segment direction (right to left) and is
            // kept in [0, 2*PI] after subtracting rotation.
            label.setAngle(normalizeAngle(Vector2.angle(new Vector2(right, left), vUnit) - rotation));
        }

        Segment normSegment = new Segment(left, right);

        // attach at the start of the segment
        if (posCode == POS_RIGHT || posCode == POS_BOTTOM || posCode == POS_TOP_LEFT) {
            // Only when the segment start lies within LABEL_GAP of the owner bounds is the label
            // pushed off those bounds. Otherwise it is offset from the segment itself.
            if (boundsNear(labelOwnerBounds, left, LABEL_GAP)) {
                placeAlongStart(label, normSegment, labelOwnerBounds, posCode, segmentIndex == middleIndex);
            } else {
                snapToAnchor(label, normSegment, left, posCode);
            }

            return label;
        }

        // attach at the end of the segment
        if (posCode == POS_TOP || posCode == POS_CENTER || posCode == POS_BOTTOM_LEFT) {
            if (boundsNear(relatedFeatureBounds, right, LABEL_GAP)) {
                placeAlongEnd(label, normSegment, relatedFeatureBounds, posCode, segmentIndex == middleIndex);
            } else {
                snapToAnchor(label, normSegment, right, posCode);
            }

            return label;
        }

        // attach at the middle of the segment
        snapToAnchor(label, normSegment, new Point2((left.x + right.x) / 2, (left.y + right.y) / 2), posCode);

        return label;
    }

    private static boolean boundsNear(Bounds b, Point2 p, double tolerance) {
        // This is a strict test on a rectangle grown by tolerance on every side. A point exactly
        // on the grown edge counts as not near.
        return b.getX() - tolerance < p.x && b.getX() + b.getWidth() + tolerance > p.x &&
                b.getY() - tolerance < p.y && b.getY() + b.getHeight() + tolerance > p.y;
    }

    /**
     * This handles only one wrap below zero, so inputs are expected in (-2*PI, ...). An exact 2*PI
     * is kept, not turned into 0.
     */
    private static double normalizeAngle(double angle) {
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        while (angle > 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }

        return angle;
    }

    /**
     * Splits the direction angle into quadrants of 90 degrees centred on the axes. For example, an
     * angle of PI/2 (straight up in angle terms) gives SIDE_TOP, and anything from 7*PI/4 through
     * PI/4 gives SIDE_RIGHT.
     */
    private static byte coarseSide(Segment seg) {
        double angle = Vector2.angle(seg.getDirection(), UNIT_X);
        if (angle >= Math.PI / 4 && angle < 3 * Math.PI / 4) {
            return SIDE_TOP;
        } else if (angle >= 3 * Math.PI / 4 && angle < 5 * Math.PI / 4) {
            return SIDE_LEFT;
        } else if (angle >= 5 * Math.PI / 4 && angle < 7 * Math.PI / 4) {
            return SIDE_BOTTOM;
        } else {
            return SIDE_RIGHT;
        }
    }

    /**
     * Picks the neighbouring side within each coarse quadrant, so tryPlacement has a second
     * candidate to compare with the coarse one.
     */
    private static byte fineSide(Segment seg) {
        double angle = Vector2.angle(seg.getDirection(), UNIT_X);
        if (angle >= Math.PI / 4 && angle < 3 * Math.PI / 4) {
            if (angle <= Math.PI / 2) {
                return SIDE_RIGHT;
            }
            return SIDE_LEFT;
        } else if (angle >= 3 * Math.PI / 4 && angle < 5 * Math.PI / 4) {
            if (angle <= Math.PI) {
                return SIDE_TOP;
            }
            return SIDE_BOTTOM;
        } else if (angle >= 5 * Math.PI / 4 && angle < 7 * Math.PI / 4) {
            if (angle <= 3 * Math.PI / 2) {
                return SIDE_LEFT;
            }
            return SIDE_RIGHT;
        } else {
            if (angle <= Math.PI) {
                return SIDE_TOP;
            }
            return SIDE_BOTTOM;
        }
    }

    private void snapToAnchor(Label label, Segment segment, Point2 snapTo, int posCode) {
        // These positions, the ones in POS_MASK_GROUP_C, center the label directly on the anchor
        // and skip the offset.
        if (posCode == POS_BOTTOM_RIGHT ||
                posCode == POS_CENTER ||
                posCode == POS_BOTTOM) {
            label.setCenter(snapTo.x, snapTo.y);

            return;
        }

        Vector2 initVector = Vector2.perpendicular(segment.getDirection());
        if (mirrored) {
            if (posCode == POS_LEFT ||
                    posCode == POS_TOP_LEFT ||
                    posCode == POS_BOTTOM_LEFT) {
                initVector = new Vector2(-initVector.getX(), -initVector.getY());
            }
        } else {
            // Without mirroring, the perpendicular is flipped so that left-type codes and
            // right-type codes land on consistent sides, whatever way the segment points.
            double segAngle = Vector2.angle(UNIT_X, initVector);
            if ((segAngle >= Math.PI && (posCode == POS_LEFT || posCode == POS_BOTTOM_LEFT || posCode == POS_TOP_LEFT)) ||
                    (segAngle < Math.PI && (posCode == POS_TOP_RIGHT || posCode == POS_RIGHT || posCode == POS_TOP))) {
                initVector = new Vector2(-initVector.getX(), -initVector.getY());
            }
        }
        // The first step moves far enough out (offset + width + height) that no corner can still
        // cross the line. The second step pulls the label back.
        initVector.setLength(labelOffset + label.getWidth() + label.getHeight());
        Point2 startPoint = Vector2.add(snapTo, initVector);
        label.setCenter(startPoint.x, startPoint.y);

        // move the label back until its nearest corner is labelOffset away from the line
        double minDistance = Double.MAX_VALUE;
        Point2[] corners = Label.getCorners(label);
        for (int i = 0; i < corners.length; i++) {
            minDistance = Math.min(minDistance, distanceToLine(segment, corners[i]));
        }

        initVector = new Vector2(-initVector.getX(), -initVector.getY());
        initVector.normalize();
        // This moves back by the nearest corner's distance minus labelOffset. For example,
        // minDistance 12 with offset 2 moves 10, leaving a gap of 2.
        initVector.setLength(minDistance - labelOffset);
        Point2 placePoint = Vector2.add(startPoint, initVector);
        label.setCenter(placePoint.x, placePoint.y);
    }

    private void placeAlongEnd(Label label, Segment segment, Bounds labelOwnerBounds, int posCode, boolean containsAnchor) {
        tryPlacement(label, segment.getEnd(), segment.getStart(), labelOwnerBounds, posCode, false, containsAnchor);
    }

    private void placeAlongStart(Label label, Segment segment, Bounds labelOwnerBounds, int posCode, boolean containsAnchor) {
        tryPlacement(label, segment.getStart(), segment.getEnd(), labelOwnerBounds, posCode, true, containsAnchor);
    }

    private void tryPlacement(Label label, Point2 snapTo, Point2 otherPoint, Bounds ownerBounds, int posCode, boolean startPoint, boolean containsAnchor) {
        // This copy of the owner bounds is the reference that both candidates are scored against.
        Box2 labelRect = new Box2(ownerBounds.getX(), ownerBounds.getY(), ownerBounds.getWidth(), ownerBounds.getHeight());
        Segment s = new Segment(snapTo, otherPoint);
        byte side = coarseSide(s);
        Point2 coarse = computeCandidate(side, s, label, ownerBounds, posCode, startPoint, containsAnchor);
        label.setPosition(coarse);
        double coarseScore = GeometryUtils.distance(labelRect, label);

        Box2 coarseLabelRect = label.getBox();

        // retry with the finer side when the coarse candidate is too close or too far
        // and the other point lies outside the owner bounds
        boolean mayConsiderFine = (coarseScore < 2.5 || coarseScore > 6.0) &&
                ((((side == SIDE_TOP || side == SIDE_BOTTOM) &&
                (otherPoint.x < labelRect.getX() - LABEL_GAP - coarseLabelRect.width * 0.5 ||
                otherPoint.x > labelRect.getX() + labelRect.getWidth() + LABEL_GAP + coarseLabelRect.width * 0.5)) ||
                ((side == SIDE_LEFT || side == SIDE_RIGHT) &&
                (otherPoint.y < labelRect.getY() - LABEL_GAP - coarseLabelRect.height * 0.5 ||
                otherPoint.y > labelRect.getY() + labelRect.getHeight() + LABEL_GAP + coarseLabelRect.height * 0.5))));

        if (mayConsiderFine) {
            Point2 fine = computeCandidate(fineSide(s), s, label, ownerBounds, posCode, startPoint, containsAnchor);
            label.setPosition(fine);
            double fineScore = GeometryUtils.distance(labelRect, label);
            // The coarse candidate is restored when the fine one is too close, or when it is
            // farther than a coarse candidate that was not itself too close.
            if (fineScore < 2.5 || (fineScore > coarseScore && coarseScore > 2.5)) {
                label.setPosition(coarse);
            }
        }
    }

    /**
     * Snaps a copy of the label to one of sides of the
     * owner's bounds
     * @param side code of one of sides, like {@link #SIDE_TOP}, etc
     * @param s segment of attachment line
     * @param origPlacement placement of label (size matters)
     * @param ownerBounds bounds of an object to which
     * label originPoint is attached
     * @param posCode code of the position
     * @param startPoint <code>true</code> if the label is attached at the start
     * of the segment, <code>false</code> if at its end
     * @param containsAnchor <code>true</code> if the segment contains the middle of the path
     * @return position of the snapped label
     */
    private Point2 computeCandidate(
            byte side, Segment s, Label origPlacement, Bounds ownerBounds,
            int posCode, boolean startPoint, boolean containsAnchor) {
        // This works on a copy, so the caller's label stays unchanged until the returned position
        // is applied.
        Label p = new Label(origPlacement);
        Point2 originPoint = s.getStart();
        Point2 otherPoint = s.getEnd();
        Line line = s.toLine();
        double segmentAngle = Vector2.angle(s.getDirection(), UNIT_X);

        Box2 box = p.getBox();
        if (side == SIDE_TOP) {
            boolean toStart;
            if (mirrored) {
                toStart = (startPoint && posCode == POS_RIGHT) ||
                        (!startPoint && posCode == POS_TOP);
            } else {
                toStart =
                        ((posCode == POS_RIGHT || posCode == POS_TOP) && (segmentAngle <= Math.PI / 2)) ||
                        ((posCode == POS_TOP_LEFT || posCode == POS_BOTTOM_LEFT) && segmentAngle > Math.PI / 2);
            }

            // The label center starts LABEL_GAP plus half its height above the owner. It is never
            // placed below the other point's y.
            double clampY = ownerBounds.getY() - LABEL_GAP - box.getHeight() * 0.5;
            if (clampY < otherPoint.y) {
                clampY = otherPoint.y;
            }

            double clampX;
            if (toStart) {
                clampX = Math.min(originPoint.x, otherPoint.x) - box.width;
            } else {
                clampX = Math.max(originPoint.x, otherPoint.x) + box.width;
            }
            p.setCenter(clampX, clampY);

            Point2 anchor = (posCode == POS_BOTTOM || posCode == POS_CENTER) ?
                    p.getCenter() :
                    nearestPoint(Label.getCorners(p), s);

            // This slides the label horizontally until its anchor (the nearest corner, or the
            // center) lies on the segment's line. A horizontal segment would give no intersection.
            p.translate(Line.intersection(line, new Line(anchor, new Vector2(1.0, 0.0))).x - anchor.x, 0);
            if (posCode != POS_BOTTOM && posCode != POS_CENTER) {
                p.translate(toStart ? -labelOffset : labelOffset, 0.0);
            }
        }
        if (side == SIDE_BOTTOM) {
            boolean toStart;
            if (mirrored) {
                toStart = (startPoint && posCode == POS_TOP_LEFT) ||
                        (!startPoint && posCode == POS_BOTTOM_LEFT);
            } else {
                toStart =
                        ((posCode == POS_TOP_LEFT || posCode == POS_BOTTOM_LEFT) && (segmentAngle > 3 * Math.PI / 2)) ||
                        ((posCode == POS_RIGHT || posCode == POS_TOP) && segmentAngle <= 3 * Math.PI / 2);
            }

            double clampY = ownerBounds.getY() + ownerBounds.getHeight() + LABEL_GAP + box.getHeight() * 0.5;
            if (clampY > otherPoint.y) {
                clampY = otherPoint.y;
            }

            double clampX;
            if (toStart) {
                clampX = Math.min(originPoint.x, otherPoint.x) - box.width;
            } else {
                clampX = Math.max(originPoint.x, otherPoint.x) + box.width;
            }
            p.setCenter(clampX, clampY);

            Point2 anchor = (posCode == POS_BOTTOM || posCode == POS_CENTER) ?
                    p.getCenter() :
                    nearestPoint(Label.getCorners(p), s);

            p.translate(Line.intersection(line, new Line(anchor, new Vector2(1.0, 0.0))).x - anchor.x, 0);
            if (posCode != POS_BOTTOM && posCode != POS_CENTER) {
                p.translate(toStart ? -labelOffset : labelOffset, 0.0);
            }
        }
        if (side == SIDE_LEFT) {
            boolean toStart;
            if (mirrored) {
                toStart = (startPoint && posCode == POS_RIGHT) ||
                        (!startPoint && posCode == POS_TOP);
            } else {
                toStart = posCode == POS_TOP_LEFT || posCode == POS_BOTTOM_LEFT;
            }

            double clampX = ownerBounds.getX() - LABEL_GAP - box.getWidth() * 0.5;
            if (clampX < otherPoint.x) {
                clampX = otherPoint.x;
            }

            double clampY;
            if (toStart) {
                clampY = Math.max(originPoint.y, otherPoint.y) + box.height;
            } else {
                clampY = Math.min(originPoint.y, otherPoint.y) - box.height;
            }
            p.setCenter(clampX, clampY);

            Point2 anchor = (posCode == POS_BOTTOM || posCode == POS_CENTER) ?
                    p.getCenter() :
                    nearestPoint(Label.getCorners(p), s);

            // This is the vertical version: it slides along y onto the segment's line, which fails
            // for a vertical segment.
            p.translate(0.0, Line.intersection(line, new Line(anchor, new Vector2(0.0, 1.0))).y - anchor.y);
            if (posCode != POS_BOTTOM && posCode != POS_CENTER) {
                p.translate(0.0, toStart ? labelOffset : -labelOffset);
            }
        }
        if (side == SIDE_RIGHT) {
            boolean toStart;
            if (mirrored) {
                toStart = (startPoint && posCode == POS_TOP_LEFT) ||
                        (!startPoint && posCode == POS_BOTTOM_LEFT);
            } else {
                toStart = posCode == POS_TOP_LEFT || posCode == POS_BOTTOM_LEFT;
            }

            double clampX = ownerBounds.getX() + ownerBounds.getWidth() + LABEL_GAP + box.getWidth() * 0.5;
            if (clampX > otherPoint.x) {
                clampX = otherPoint.x;
            }

            double clampY;
            if (toStart) {
                clampY = Math.max(originPoint.y, otherPoint.y) + box.height;
            } else {
                clampY = Math.min(originPoint.y, otherPoint.y) - box.height;
            }
            p.setCenter(clampX, clampY);

            Point2 anchor = (posCode == POS_BOTTOM || posCode == POS_CENTER) ?
                    p.getCenter() :
                    nearestPoint(Label.getCorners(p), s);

            p.translate(0.0, Line.intersection(line, new Line(anchor, new Vector2(0.0, 1.0))).y - anchor.y);
            if (posCode != POS_BOTTOM && posCode != POS_CENTER) {
                p.translate(0.0, toStart ? labelOffset : -labelOffset);
            }
        }

        // label drifted towards the other point: put it at the middle of the segment
        if (containsAnchor &&
                Point2.distance(p.getCenter(), originPoint) >
                Point2.distance(p.getCenter(), otherPoint)) {
            int mid = POS_BOTTOM_RIGHT;
            if (posCode <= POS_TOP) {
                mid = POS_TOP_RIGHT;
            } else if (posCode <= POS_BOTTOM_LEFT) {
                mid = POS_LEFT;
            }
            snapToAnchor(p, s, new Point2(
                    (originPoint.x + otherPoint.x) / 2, (originPoint.y + otherPoint.y) / 2), mid);
        }

        return p.getPosition();
    }

    /**
     * Returns null when points is empty.
     */
    private static Point2 nearestPoint(Point2[] points, Segment s) {
        double minDistance = Double.MAX_VALUE;
        Point2 nearest = null;

        for (int i = 0; i < points.length; i++) {
            double d = distanceToLine(s, points[i]);
            if (d < minDistance) {
                minDistance = d;
                nearest = points[i];
            }
        }

        return nearest;
    }

    /**
     * This measures distance to the infinite line through the segment, not to the segment itself,
     * and uses the formula |v|^2 - (v.d)^2/|d|^2. A zero-length segment divides by zero.
     */
    private static double distanceToLine(Segment s, Point2 p) {
        Point2 left = s.getStart();
        Point2 right = s.getEnd();

        double dX = right.x - left.x;
        double dY = right.y - left.y;
        double dX2 = p.x - left.x;
        double dY2 = p.y - left.y;
        double k = dX * dX2 + dY * dY2;

        // squared distance to the line through both segment points
        double distance = dX2 * dX2 + dY2 * dY2 -
                k * k / (dX * dX + dY * dY);

        // Rounding can make the squared distance slightly negative for points on the line, so it
        // is clamped to 0.
        if (distance < 0) {
            return 0.0;
        }

        return Math.sqrt(distance);
    }

    /**
     * The <code>PositionCode</code> class holds the position code of a label,
     * one of the POS_XXX values of {@link CalloutPlacer}
     * @see #getCode
     */
    public static class PositionCode {
        private final int code;

        /**
         * Creates a <code>PositionCode</code> with specified <code>code</code>
         * @param code code of a position
         */
        public PositionCode(int code) {
            this.code = code;
        }

        /**
         * Returns code of a position
         * @return code of a position
         */
        public int getCode() {
            return code;
        }

    }

}
