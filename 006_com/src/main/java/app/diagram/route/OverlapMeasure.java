/*
 * Measures how much two outlines overlap and how much of a segment falls inside an outline, each
 * as a ratio used to score label candidates. Outlines whose up vector is one of the four axis
 * directions are turned into Box2 rectangles and handled with plain rectangle arithmetic. Rotated
 * outlines go through clipPolygon or clipSegment, which gather crossing points and contained
 * corners. overlapRatio returns 1 when one outline holds the other, else the intersection area
 * over the smaller input area. segmentCoverage mixes how near the clipped piece lies to the
 * outline's center with its length relative to the diagonal.
 */
package app.diagram.route;

import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Outline;
import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Cursor2;

import java.util.Arrays;

/*
 * Utility class for computing geometric overlap between outlines and segments.
 */

/**
 * Utility class for computing geometric overlap between outlines and segments.
 * Used by PlacementScorer to compute area-based overlap ratios.
 */
class OverlapMeasure {
    /**
     * MIN_VERTICES + UNIT_WEIGHT gives 4, the corner count clipPolygon walks for each outline.
     * UNIT_WEIGHT is also the step to the next corner and the weight of the length term in the
     * coverage formulas. EPSILON is the tolerance passed to the Outline containment and
     * intersection tests.
     */
    private static final int MIN_VERTICES = 3;
    private static final double EPSILON = 0.001;
    private static final int UNIT_WEIGHT = 1;

    private OverlapMeasure() {

    }

    /**
     * Maps each of the four axis-aligned up vectors to a Box2. For up (1,0) and (-1,0) the outline
     * is turned a quarter turn, so its width and height swap. Any other direction returns null, so
     * callers must check isAxisAligned first.
     */
    private static Box2 asRectangle(Outline outline) {
        double xOrigin;
        double yOrigin;
        double height;
        double width;

        if (outline.getUpX() == 0 && outline.getUpY() == -1) {
            xOrigin = outline.getAnchorX();
            yOrigin = outline.getAnchorY() - outline.getHeight();
            height = outline.getHeight();
            width = outline.getWidth();
            return new Box2(xOrigin, yOrigin, width, height);
        }
        if (outline.getUpX() == 0 && outline.getUpY() == 1) {
            xOrigin = outline.getAnchorX() - outline.getWidth();
            yOrigin = outline.getAnchorY();
            height = outline.getHeight();
            width = outline.getWidth();
            return new Box2(xOrigin, yOrigin, width, height);
        }
        if (outline.getUpX() == 1 && outline.getUpY() == 0) {
            xOrigin = outline.getAnchorX();
            yOrigin = outline.getAnchorY();
            height = outline.getWidth();
            width = outline.getHeight();
            return new Box2(xOrigin, yOrigin, width, height);
        }
        if (outline.getUpX() == -1 && outline.getUpY() == 0) {
            xOrigin = outline.getAnchorX() - outline.getWidth();
            yOrigin = outline.getAnchorY() - outline.getHeight();
            height = outline.getWidth();
            width = outline.getHeight();
            return new Box2(xOrigin, yOrigin, width, height);
        }

        return null;
    }

    /**
     * Compares the up components for exact equality, so an outline rotated even slightly takes the
     * polygon path in overlapRatio.
     */
    private static boolean isAxisAligned(Outline outline) {
        return (outline.getUpX() == 0 && outline.getUpY() == -1)
                || (outline.getUpX() == 0 && outline.getUpY() == 1)
                || (outline.getUpX() == -1 && outline.getUpY() == 0)
                || (outline.getUpX() == 1 && outline.getUpY() == 0);
    }

    /**
     * Compute the overlap ratio between two outlines. If both are
     * axis-aligned, delegates to the rectangular variant. Otherwise
     * intersects the two polygons and returns the larger of the ratios
     * of the intersection area to each input area.
     */
    static double overlapRatio(Outline outline1, Outline outline2) {
        // Both outlines are axis-aligned, so asRectangle cannot return null here.
        if (isAxisAligned(outline1) && isAxisAligned(outline2)) {
            return rectOverlapRatio(asRectangle(outline1),
                    asRectangle(outline2));
        }
        // Containment in either direction, or equality, counts as full overlap before any clipping
        // is done.
        if (Outline.containsOutline(outline1, outline2, EPSILON)
                || Outline.containsOutline(outline2, outline1, EPSILON)
                || outline2.equals(outline1)) {
            return 1;
        }

        // A null result means the edges never cross and neither outline holds a corner of the
        // other, so the overlap is 0.
        Point2[] shape = clipPolygon(outline1, outline2);

        if (shape == null)
            return 0;

        // Shoelace area of the angle-sorted vertices. For the unit square (0,0),(1,0),(1,1),(0,1)
        // the terms are 0, 2, 0 and 0, so the sum is 2 and the area is 1.
        double sum = 0;

        for (int i = 0; i < shape.length; i++) {
            int ii = (i + 1) % shape.length;
            sum += (shape[i].x + shape[ii].x)
                    * (shape[ii].y - shape[i].y);
        }

        double area = Math.abs(0.5 * sum);

        // Takes the larger of the two ratios, so a small outline inside a large one still scores
        // high. An area of 2 with input areas 4 and 8 gives max(0.5, 0.25) = 0.5.
        return Math.max((area / (outline1.getWidth() * outline1.getHeight())),(area / (outline2.getWidth() * outline2.getHeight())));
    }

    // overlap ratio of a rectangle on an outline
    static double overlapRatioRect(Outline outline, Box2 rect)
    {
        // Wraps the rectangle as an Outline so that overlapRatio chooses between the rectangle
        // path and the polygon path.
        final Outline rectOutline =  new Outline(rect);

        return overlapRatio(outline, rectOutline);
    }

    /**
     * For (0,0,4,4) and (2,1,4,4) the intersection is (2,1,2,3) with area 6, so both ratios are
     * 6/16 and the result is 0.375.
     */
    private static double rectOverlapRatio(Box2 rectangle1, Box2 rectangle2)
    {
        if (rectangle1.containsRectangle(rectangle2)
                || rectangle2.containsRectangle(rectangle1)
                || rectangle2.equals(rectangle1)) {
            return 1;
        }

        if (Box2.intersects(rectangle1, rectangle2))
        {
            Box2 intersection = intersectRect(rectangle1, rectangle2);
            double area = intersection.width * intersection.height;
            return Math.max(area / (rectangle1.width * rectangle1.height),area / (rectangle2.width * rectangle2.height));
        }

        return 0;
    }

    /**
     * Takes the larger origin and the smaller far edge on each axis. The width and height are only
     * non-negative when the rectangles intersect, which is why the caller tests Box2.intersects
     * first.
     */
    private static Box2 intersectRect(Box2 rect0, Box2 rect1)
    {
        double maxX = Math.max(rect0.x,rect1.x);
        double maxY = Math.max(rect0.y,rect1.y);
        double minX = Math.min(rect0.x + rect0.width,rect1.x + rect1.width);
        double minY = Math.min(rect0.y + rect0.height,rect1.y + rect1.height);
        return new Box2(maxX, maxY, minX - maxX, minY - maxY);
    }

    /**
     * Collect the vertices of the intersection of two outlines from the
     * intersections of their edges and the corners of one lying in the
     * other, ordered by angle about their centroid.
     */
    private static Point2[] clipPolygon(Outline outline1,
            Outline outline2) {
        // Both corner arrays are indexed 0..3 below, so each outline is expected to have exactly
        // four corners.
        Point2[] shape1 = Outline.cornersOf(outline1);
        Point2[] shape2 = Outline.cornersOf(outline2);
        ChainList poly = new ChainList();

        // Tests every edge of the first outline against every edge of the second and keeps each
        // crossing point as a vertex of the overlap region.
        for (int i = 0; i < MIN_VERTICES + UNIT_WEIGHT; i++) {
            LineSegment edge1 = new LineSegment(shape1[i],
                    shape1[(i + UNIT_WEIGHT) % (MIN_VERTICES + UNIT_WEIGHT)]);
            for (int ii = 0; ii < MIN_VERTICES + UNIT_WEIGHT; ii++) {
                LineSegment edge2 = new LineSegment(shape2[ii],
                        shape2[(ii + UNIT_WEIGHT)
                                % (MIN_VERTICES + UNIT_WEIGHT)]);
                Point2 where = LineSegment.intersection(edge1, edge2);

                if (where == null)
                    continue;

                poly.add(where);
            }
        }

        // Adds corners of each outline that lie inside the other, within EPSILON. Together with
        // the crossings these form the overlap polygon.
        for (int i = 0; i < MIN_VERTICES + UNIT_WEIGHT; i++) {
            if (Outline.containsPoint(outline1, shape2[i], EPSILON))
                poly.add(shape2[i]);

            if (Outline.containsPoint(outline2, shape1[i], EPSILON))
                poly.add(shape1[i]);
        }

        // With no crossings and no contained corners the outlines are disjoint, and overlapRatio
        // reads null as zero overlap.
        if (poly.isEmpty())
            return null;

        // Copies the list into an array so that it can be sorted and walked by index.
        Point2[] answer = new Point2[poly.size()];
        int index = 0;
        for (Cursor2 itc = poly.newCursor(); itc.ok(); itc.next())
        {
            answer[index++] = (Point2) itc.current();
        }

        // order the vertices according to the angle of each vertex about
        // their centroid
        Arrays.sort(answer, new AngleComparator(answer));
        return answer;
    }

    /**
     * Compute how much of a spacing or distance segment lies within
     * an outline, relative to its size (for spacing). If the outline is
     * axis-aligned, delegates to the rectangular variant. Otherwise clips
     * the segment against the outline polygon.
     */
    static double segmentCoverage(Outline outline,
            LineSegment coveredSegment) {
        // Axis-aligned outlines use the rectangle variant, which has the same formula with
        // rectangle clipping.
        if (isAxisAligned(outline))
            return segmentCoverageRect(asRectangle(outline), coveredSegment);

        // must meet the outline
        if (!Outline.intersectsSegment(outline, coveredSegment, EPSILON))
            return 0;

        // rhoMax is the distance from the center to the anchor. It scales the segment's distance
        // from the center so that 1 - d/rhoMax falls to 0 at that distance.
        Point2 center = outline.getCenter();
        double rhoMax = new LineSegment(center, outline.getAnchor())
                .length();
        // use the diagonal as a maximum for the length of coveredSegment
        double diagonal = Math
                .sqrt(outline.getWidth() * outline.getWidth() + outline.getHeight()
                        * outline.getHeight());

        // A null clip means the segment meets the outline but crosses no edge and touches no
        // corner, so it is taken to lie inside.
        Point2[] clip = clipSegment(outline, coveredSegment);

        // no clipped points: use the whole segment
        if (clip == null) {
            // The whole segment is scored. The closeness term has weight 3 and the length term
            // weight 1, and dividing by 4 averages them.
            double rho = coveredSegment.length();
            return (3 * (1 - RouteGeometry.segmentPointDistance(coveredSegment, center) / rhoMax)
                    + UNIT_WEIGHT * (rho / diagonal)) / 4;
        }
        // One crossing means one endpoint is inside. The piece from that endpoint to the crossing
        // is the covered part.
        if (clip.length == 1) {
            Point2 other;
            if (Outline.containsPoint(outline, coveredSegment.getStart(),
                    EPSILON))
                other = coveredSegment.getStart();
            else
                other = coveredSegment.getEnd();

            LineSegment clippedSegment = new LineSegment(other, clip[0]);
            double rho = clippedSegment.length();
            return (3 * (1 - RouteGeometry.segmentPointDistance(clippedSegment, center) / rhoMax)
                    + UNIT_WEIGHT * (rho / diagonal)) / 4;
        }

        // For two or more clip points only the first two bound the covered piece. Points beyond
        // the second are ignored.
        LineSegment clippedSegment = new LineSegment(clip[0], clip[1]);
        double rho = clippedSegment.length();
        return (3 * (1 - RouteGeometry.segmentPointDistance(clippedSegment, center) / rhoMax)
                + UNIT_WEIGHT * (rho / diagonal)) / 4;
    }

    /**
     * For each edge, records the crossing with the segment, or the edge's start corner when there
     * is no crossing and the corner lies on the segment. Returns null when nothing is found.
     */
    private static Point2[] clipSegment(Outline outline,
            LineSegment coveredSegment) {
        Point2[] shape = Outline.cornersOf(outline);
        ChainList clip = new ChainList();

        for (int i = 0; i < shape.length; i++) {
            Point2 where = LineSegment.intersection(new LineSegment(
                    shape[i], shape[(i + UNIT_WEIGHT)
                            % shape.length]), coveredSegment);

            if (where != null)
                clip.add(where);
            else if (coveredSegment.contains(shape[i]))
                clip.add(shape[i]);
        }

        if (clip.isEmpty())
            return null;

        Point2[] answer = new Point2[clip.size()];
        int index = 0;
        for (Cursor2 itc = clip.newCursor(); itc.ok(); itc.next())
        {
            answer[index++] = (Point2) itc.current();
        }

        return answer;
    }

    /**
     * Same scoring as segmentCoverage, with Box2 tests in place of Outline tests.
     */
    private static double segmentCoverageRect(Box2 rectangle, LineSegment coveredSegment)
    {
        // must intersect the rectangle
        if (!coveredSegment.intersects(rectangle))
            return 0;

        Point2 center = new Point2(rectangle.x + 0.5 * rectangle.width,rectangle.y + 0.5 * rectangle.height);
        // The center-to-origin distance is half the diagonal. For a 6 by 8 rectangle rhoMax is 5
        // and diagonal is 10, so a piece of length 5 at distance 2.5 from the center scores (3·0.5
        // + 0.5)/4 = 0.5.
        double rhoMax = new LineSegment(center, rectangle.getOrigin()).length();
        // use the diagonal as a maximum for the length of coveredSegment
        double diagonal = Math.sqrt(rectangle.width * rectangle.width + rectangle.height * rectangle.height);
        Point2[] clip = clipSegmentRect(rectangle, coveredSegment);

        // no clipped points: use the whole segment
        if (clip == null) {
            double rho = coveredSegment.length();
            return (3 * (1 - RouteGeometry.segmentPointDistance(coveredSegment, center) / rhoMax) + UNIT_WEIGHT * (rho / diagonal)) / 4;
        }
        if (clip.length == 1) {
            Point2 other;
            if (rectangle.containsPoint(coveredSegment.getStart())) {
                other = coveredSegment.getStart();
            }
            else {
                other = coveredSegment.getEnd();

            }
            LineSegment clippedSegment = new LineSegment(other, clip[0]);
            double rho = clippedSegment.length();
            return (3 * (1 - RouteGeometry.segmentPointDistance(clippedSegment, center) / rhoMax) + UNIT_WEIGHT * (rho / diagonal)) / 4;
        }

        LineSegment clippedSegment = new LineSegment(clip[0], clip[1]);
        double rho = clippedSegment.length();
        return (3 * (1 - RouteGeometry.segmentPointDistance(clippedSegment, center) / rhoMax) + UNIT_WEIGHT * (rho / diagonal)) / 4;
    }

    /**
     * corner0 is the origin, corner1 is shifted by the height, corner2 is the opposite corner and
     * corner3 is shifted by the width. The edges are tested in the order corner0–corner1,
     * corner3–corner2, corner0–corner3, corner1–corner2, and that order sets which two points
     * segmentCoverageRect uses.
     */
    private static Point2[] clipSegmentRect(Box2 rectangle,
            LineSegment coveredSegment) {
        Point2 corner0 = rectangle.getOrigin();
        Point2 corner1 = new Point2(corner0.x, corner0.y
                + rectangle.getHeight());
        Point2 corner2 = new Point2(corner1.x
                + rectangle.getWidth(), corner1.y);

        Point2 corner3 = new Point2(corner2.x, corner0.y);

        ChainList clip = new ChainList();

        Point2 intersection0 = LineSegment.intersection(new LineSegment(
                corner0, corner1), coveredSegment);

        if (intersection0 != null)
            clip.add(intersection0);

        Point2 intersection1 = LineSegment.intersection(new LineSegment(
                corner3, corner2), coveredSegment);

        if (intersection1 != null)
            clip.add(intersection1);

        Point2 intersection2 = LineSegment.intersection(new LineSegment(
                corner0, corner3), coveredSegment);

        if (intersection2 != null)
            clip.add(intersection2);

        Point2 intersection3 = LineSegment.intersection(new LineSegment(
                corner1, corner2), coveredSegment);

        if (intersection3 != null)
            clip.add(intersection3);

        // Corners lying on the segment are appended after all crossings.
        if (coveredSegment.contains(corner0))
            clip.add(corner0);
        if (coveredSegment.contains(corner3))
            clip.add(corner3);
        if (coveredSegment.contains(corner1))
            clip.add(corner1);
        if (coveredSegment.contains(corner2))
            clip.add(corner2);

        if (clip.isEmpty())
            return null;

        Point2[] answer = new Point2[clip.size()];
        int index = 0;
        for (Cursor2 itc = clip.newCursor(); itc.ok(); itc.next())
        {
            answer[index++] = (Point2) itc.current();
        }

        return answer;
    }
}
