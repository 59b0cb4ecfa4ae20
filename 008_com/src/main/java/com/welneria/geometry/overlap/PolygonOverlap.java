/*
 * Scores how much two labels' rectangles overlap and how strongly a line segment crosses a label.
 * When both labels face one of four axis directions, overlapRatio uses a shortcut: toAxisRect
 * turns them into boxes and plain box arithmetic follows. Otherwise it collects edge crossings and
 * contained corners, orders them with CentroidAngleComparator and takes the area of the resulting
 * polygon. segmentScore takes the same split: it clips the segment to the label or box, then
 * blends the clipped piece's closeness to an anchor with its length. All members are static and
 * share only the constants.
 */
package com.welneria.geometry.overlap;

import com.welneria.obf.layout.util.CandidateList;
import com.welneria.obf.layout.util.ObjectCursor;
import com.welneria.obf.layout.geometry.Box2;
import com.welneria.obf.layout.geometry.Label;
import com.welneria.obf.layout.geometry.Point2;
import com.welneria.obf.layout.geometry.Segment;
import com.welneria.obf.layout.geometry.Vector2;

import java.util.Arrays;
import java.util.Comparator;

class PolygonOverlap {
	/**
	 * Weights of the segment score, (SAMPLE_COUNT × closeness + STEP_SIZE × length share) /
	 * (SAMPLE_COUNT + STEP_SIZE), so closeness counts three times as much as length.
	 */
	private static final int STEP_SIZE = 1;
	private static final int SAMPLE_COUNT = 3;
	/**
	 * Tolerance passed to the label containment and intersection tests.
	 */
	private static final double EPSILON = 0.001;

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private PolygonOverlap() {
		// empty
	}

	/**
	 * Convert <tt>Label</tt> to rectangle, if label orientation is not
	 * axis-aligned, return <tt>null</tt>
	 * @param label
	 * @return axis rectangle or <tt>null</tt>
	 */
	private static Box2 toAxisRect(Label label) {
		
		double x, y, width, height;
		// Each recognised direction breaks out of this block to the shared Box2 construction; any
		// other direction returns null before reaching it.
		DEBUG: {
			
		
		// Direction (0,-1) keeps the label's size and moves y down by its height.
		if ((label.getDx() == 0 && label.getDy() == -1)) {
			x = label.getX();
			y = label.getY() - label.getHeight();
			width = label.getWidth();
			height = label.getHeight();
			break DEBUG;
		}
		else if ((label.getDx() == 0 && label.getDy() == 1)) {
			x = label.getX() - label.getWidth();
			y = label.getY();
			width = label.getWidth();
			height = label.getHeight();
			break DEBUG;
		}
		else if ((label.getDx() == 1 && label.getDy() == 0)) {
			// Horizontal directions swap width and height, so a label 10 wide and 4 high gives a
			// box 4 wide and 10 high.
			x = label.getX();
			y = label.getY();
			width = label.getHeight();
			height = label.getWidth();
			break DEBUG;
		}
		else if ((label.getDx() == -1 && label.getDy() == 0)) {
			x = label.getX() - label.getWidth();
			y = label.getY() - label.getHeight();
			width = label.getHeight();
			height = label.getWidth();
			break DEBUG;
		}
		else {
			return null;
		}
		}
		
		return new Box2(x, y, width, height);
	}

	/**
	 * Uses the same four direction tests as toAxisRect, so a true result means toAxisRect returns
	 * non-null.
	 */
	private static boolean isAxisAligned(Label label) {
		return ((label.getDx() == 0 && label.getDy() == -1) ||
						(label.getDx() == 0 && label.getDy() == 1) ||
						(label.getDx() == -1 && label.getDy() == 0) ||
						(label.getDx() == 1 && label.getDy() == 0));
	}

	/**
	 * Compute relative amount of area occupied by intersection (0 to 1).
	 * @param label1
	 * @param label2
	 * @return overlap area
	 */
	static double overlapRatio(Label label1, Label label2) {
		
		LOOP:{
				
		if (isAxisAligned(label1) && isAxisAligned(label2)) {
			return axisOverlapRatio(toAxisRect(label1), toAxisRect(label2));
		}
		
		// Containment either way, within EPSILON, or equality counts as full overlap without
		// building a polygon.
		if (Label.containsLabel(label1, label2, EPSILON) ||
				Label.containsLabel(label2, label1, EPSILON) ||
				label2.equals(label1)) {
			return 1;
		}
		
		// A null polygon means no edge crossed and no corner lay inside; break LOOP then yields 0.
		Point2[] polygon = intersectionPolygon(label1, label2);
		if (polygon == null)
			break LOOP;
		
		double area = 0;
		// Shoelace sum with wrap-around to the first point; for the square (0,0),(1,0),(1,1),(0,1)
		// the terms are 0,2,0,0, so the area is 1. Math.abs makes the result independent of point
		// order direction.
		for (int i = 0; i < polygon.length; i++) {
			int next = ((i + 1) % polygon.length);
			area += (polygon[i].x + polygon[next].x) * (polygon[next].y - polygon[i].y);
		}
		area = Math.abs(area * 0.5);
		
		// Taking the larger ratio measures the intersection against the smaller label's area.
		return Math.max(area / (label1.getWidth() * label1.getHeight()), area / (label2.getWidth() * label2.getHeight()));
		
		}
		
		return 0;
	}

	/**
	 * Compute relative amount of area occupied by intersection (0 to 1).
	 * @param label1
	 * @param rect2
	 * @return overlap area
	 */
	static double overlapRatioRect(Label label1, Box2 rect2) {
		// Wraps the box in a Label, so the same axis-aligned or polygon path applies.
		return overlapRatio(label1, new Label(rect2));
	}

	private static double axisOverlapRatio(Box2 rect1, Box2 rect2) {
		if (rect1.contains(rect2) || rect2.contains(rect1) || rect2.equals(rect1))
			return 1;
		else if (Box2.intersects(rect1, rect2)) {
			Box2 intersection = intersectRect(rect1, rect2);
			double area = intersection.width * intersection.height;
			
			// Example: areas 8 and 4 sharing 2 give max(0.25, 0.5) = 0.5.
			return Math.max(area / (rect1.width * rect1.height), area / (rect2.width * rect2.height));
		}
		
		return 0;
	}

	private static Box2 intersectRect(Box2 rect1, Box2 rect2) {
		// Example: (0,0,4,2) and (3,1,2,2) give x=3, y=1, width min(4,5)−3=1, height min(2,3)−1=1.
		double x = Math.max(rect1.x, rect2.x);
		double y = Math.max(rect1.y, rect2.y);
		double width = Math.min(rect1.x + rect1.width, rect2.x + rect2.width) - x;
		double height = Math.min(rect1.y + rect1.height, rect2.y + rect2.height) - y;
		Box2 rect = new Box2(x, y, width, height);
		return rect;
	}

	private static Point2[] intersectionPolygon(Label label1, Label label2) {
		
		LOOP:{
			
		Point2[] corners1 = Label.corners(label1);
		Point2[] corners2 = Label.corners(label2);

		CandidateList points = new CandidateList();
		CHECK:{
		
		// Tests all 16 edge pairs; index (i + 1) % 4 closes each rectangle from corner 3 back to
		// corner 0.
		for (int i = 0; i < 4; i++) {
			Segment seg1 = new Segment(corners1[i], corners1[(i + 1) % 4]);
		for (int j = 0; j < 4; j++) {
		    Point2 k = Segment.intersection(seg1, new Segment(corners2[j], corners2[(j + 1) % 4]));
		    if (k != null) {
		    	points.add(k);
		    }
		}
		}
		
		// Corners of one label lying inside the other are polygon vertices too, which covers edges
		// that cross nowhere.
		for (int i = 0; i < 4; i++) {
			if (Label.containsPoint(label1, corners2[i], EPSILON)) {
				points.add(corners2[i]);
			}
			if (Label.containsPoint(label2, corners1[i], EPSILON)) {
				points.add(corners1[i]);
			}
		}
		
		// An empty list leaves CHECK and falls through to return null.
		if (points.isEmpty())
			break CHECK;
		
		Point2[] pointsArr = new Point2[points.size()];
		int pi = 0;
		for (ObjectCursor point = points.cursor(); point.hasMore(); point.advance()) {
			pointsArr[pi++] = (Point2) point.current();
		}
		
		// convex polygon formation algorithm
		Arrays.sort(pointsArr, new CentroidAngleComparator(pointsArr));
		
		return pointsArr;
		
		}
		}
		
		return null;
	}

	static double segmentScore(Label label, Segment segment) {
		
		// Axis-aligned labels take the box path, which uses the box center as anchor.
		if (isAxisAligned(label))
			return rectSegmentScore(toAxisRect(label), segment);
		
		if (!Label.intersectsSegment(label, segment, EPSILON))
			return 0;
		
		/*
		 * clip segment by label rectangle, then score clipped segment
		 */
		
		// anchor point
		Point2 anchor = label.getAnchor();
		
		// dL, the anchor-to-target distance, normalises the segment's distance into the closeness
		// term 1 − distance/dL.
		Segment d = new Segment(anchor, label.getTarget());
		double dL = d.length();
		
		// label diagonal
		double diagonal = Math.sqrt(label.getWidth() * label.getWidth() + label.getHeight() * label.getHeight());
		
		Point2[] points = clipSegmentPoints(label, segment);
		// An intersecting segment with no edge crossings is scored whole.
		if (points == null) {
			Segment c = segment;
			return (SAMPLE_COUNT * (1 - (LineMath.distance(c, anchor) / dL)) + STEP_SIZE * ((c.length() / diagonal))) / (SAMPLE_COUNT + STEP_SIZE);
		}
		
		Segment c;
		// A single crossing means one endpoint lies inside; the piece runs from that endpoint to
		// the crossing.
		if (points.length == 1) {
			Point2 p2;
			if (Label.containsPoint(label, segment.getStart(), EPSILON)) {
				p2 = segment.getStart();
			}
			else {
				p2 = segment.getEnd();
			}
			c = new Segment(p2, points[0]);
			return (SAMPLE_COUNT * (1 - (LineMath.distance(c, anchor) / dL)) + STEP_SIZE * ((c.length() / diagonal))) / (SAMPLE_COUNT + STEP_SIZE);
		}
		// With two or more points, only the first two bound the clipped piece.
		c = new Segment(points[0], points[1]);
		
		return (SAMPLE_COUNT * (1 - (LineMath.distance(c, anchor) / dL)) + STEP_SIZE * ((c.length() / diagonal))) / (SAMPLE_COUNT + STEP_SIZE);
	}

	private static Point2[] clipSegmentPoints(Label label, Segment segment) {
		
		DEBUG:{
		
		Point2[] corners = Label.corners(label);
		
		CandidateList points = new CandidateList();
		
		// Edge i runs from corner i to the next; corner i is added only when that edge has no
		// crossing but the segment contains the corner.
		for (int i = 0; i < corners.length; i++) {
			Point2 p = Segment.intersection(new Segment(corners[i], corners[(i + 1) % corners.length]), segment);
			if (p != null) {
				points.add(p);
			}
			else if (segment.containsPoint(corners[i])) {
				points.add(corners[i]);
			}
		}
		
		if (points.isEmpty())
			break DEBUG;
		
		Point2[] pointsArr = new Point2[points.size()];
		int pi = 0;
		for (ObjectCursor point = points.cursor(); point.hasMore(); point.advance()) {
			pointsArr[pi++] = (Point2) point.current();
		}
		
		return pointsArr;
		
		}
		
		return null;
	}

	private static double rectSegmentScore(Box2 f, Segment segment) {
		
		// Segments missing the box score 0 before any clipping.
		if (!segment.intersects(f))
			return 0;
		
		/*
		 * clip segment by label rectangle, then score clipped segment
		 */
		
		// anchor point
		Point2 anchor = new Point2(f.x + 0.5 * f.width, f.y + 0.5 * f.height);
		
		// dL is the center-to-origin distance, half the diagonal; for a 4×3 box the diagonal is 5
		// and dL 2.5, so a length-5 piece through the center scores (3·1 + 1·1)/4 = 1.
		Segment d = new Segment(anchor, f.getOrigin());
		double dL = d.length();
		
		// label diagonal
		double diagonal = Math.sqrt(f.width * f.width + f.height * f.height);
		
		// Null means no edge crossing and no corner on the segment, so the whole segment is
		// scored.
		Point2[] points = rectCornerPoints(f, segment);
		if (points == null) {
			Segment c = segment;
			return (SAMPLE_COUNT * (1 - (LineMath.distance(c, anchor) / dL)) + STEP_SIZE * ((c.length() / diagonal))) / (SAMPLE_COUNT + STEP_SIZE);
		}
		
		Segment c;
		if (points.length == 1) {
			Point2 p2;
			// With one crossing, the endpoint inside the box is paired with it.
			if (f.containsPoint(segment.getStart())) {
				p2 = segment.getStart();
			}
			else {
				p2 = segment.getEnd();
			}
			c = new Segment(p2, points[0]);
			return (SAMPLE_COUNT * (1 - (LineMath.distance(c, anchor) / dL)) + STEP_SIZE * ((c.length() / diagonal))) / (SAMPLE_COUNT + STEP_SIZE);
		}
		
		c = new Segment(points[0], points[1]);
		return (SAMPLE_COUNT * (1 - (LineMath.distance(c, anchor) / dL)) + STEP_SIZE * ((c.length() / diagonal))) / (SAMPLE_COUNT + STEP_SIZE);
	}

	private static Point2[] rectCornerPoints(Box2 f, Segment segment) {
		
		DEBUG: {
			
		Point2 origin = f.getOrigin();
		// Edges origin–corner and corner3–corner2 are the sides at x and x+width; origin–corner3
		// and corner–corner2 are those at y and y+height.
		Point2 corner = new Point2(origin.x, origin.y + f.getHeight());
		Point2 corner2 = new Point2(corner.x + f.getWidth(), corner.y);
		Point2 corner3 = new Point2(corner2.x, origin.y);
		
		CandidateList points = new CandidateList();
		
		Point2 p = Segment.intersection(new Segment(origin, corner), segment);
		if (p != null) {
			points.add(p);
		}
		p = Segment.intersection(new Segment(corner3, corner2), segment);
		if (p != null) {
			points.add(p);
		}
		p = Segment.intersection(new Segment(origin, corner3), segment);
		if (p != null) {
			points.add(p);
		}
		p = Segment.intersection(new Segment(corner, corner2), segment);
		if (p != null) {
			points.add(p);
		}
		// Corners lying on the segment are added too, so a segment running along a side still
		// yields points.
		if (segment.containsPoint(origin)) {
			points.add(origin);
		}
		if (segment.containsPoint(corner3)) {
			points.add(corner3);
		}
		if (segment.containsPoint(corner)) {
			points.add(corner);
		}
		if (segment.containsPoint(corner2)) {
			points.add(corner2);
		}
		
		if (points.isEmpty())
			break DEBUG;
		
		Point2[] pointsArr = new Point2[points.size()];
		int pi = 0;
		for (ObjectCursor point = points.cursor(); point.hasMore(); point.advance()) {
			pointsArr[pi++] = (Point2) point.current();
		}
		
		return pointsArr;
		
		}
		
		return null;
	}

	/**
	 * Orders points by the dot product of their offset from the centroid with xaxis, which holds
	 * (0,-1), so the key is the negated y offset.
	 */
	private static class CentroidAngleComparator implements Comparator {
		private Point2 c;
		private static final Vector2 xaxis = new Vector2(0, -1);

		private CentroidAngleComparator(Point2[] points) {
			double x = 0.0;
			double y = 0.0;
			for (int i = 0; i < points.length; i++) {
				final Point2 p = points[i];
				x += p.x;
				y += p.y;
			}
			
			// Only intersectionPolygon builds this comparator, and only with a non-empty array, so
			// the divisor is positive.
			c = new Point2(x / points.length, y / points.length);
		}

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2) {
			Point2 pt1 = (Point2) o1;
			Point2 pt2 = (Point2) o2;
			
			Vector2 v1 = new Vector2(c, pt1);
			Vector2 v2 = new Vector2(c, pt2);
			
			double ang1 = Vector2.dot(xaxis, v1);
			double ang2 = Vector2.dot(xaxis, v2);
			
			if (ang1 < ang2)
				return -1;
			else if (ang1 > ang2)
				return 1;
			else
				return 0;
		}
	}
}
