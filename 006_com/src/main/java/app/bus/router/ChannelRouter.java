/*
 * Assigns horizontal segments in a channel between two border coordinates to numbered tracks, so
 * that overlapping spans get different tracks, then maps each track to a coordinate between the
 * borders. Callers register segments with addSegment or addGroupSegment, call layout, then query
 * getTrack, getGroupTrack or trackCoordinate. layout merges each group into one bounding segment,
 * sorts all segments with SegmentComparator and places them in that order against a fence: a list
 * of SidedPoints recording the highest used track from each x onward. reset clears all state so
 * one instance can route several channels.
 */
package app.bus.router;

import app.geom.Point2;
import app.linked.ChainList;
import app.linked.ListCell;
import graph.transform.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Track-Layout f&uuml;r gegebenen Grenz-Abschnitt ermitteln.
 * Zweiseitiger, gleichr&auml;umiger Algorithmus.
 *
 */
public class ChannelRouter {

	/**
	 * Maps a plain identity, or a group's ChainList once layout has merged it, to its Segment.
	 */
	private Map segmentsByKey;


	private List segments;


	/**
	 * groupByKey maps a caller's group object to the ChainList of its member segments, groups
	 * keeps those lists in creation order, and groupByEdge maps each member identity to its list.
	 */
	private Map groupByKey = new HashMap();

	private List groups = new ArrayList();

	private Map groupByEdge = new HashMap();

	/**
	 * Holds plain identities at once, but group member identities only after mergeGroups has run.
	 */
	private Set keys = new HashSet();


	private byte mode;

	private double minCoord;
	private double midCoord;
	private double maxCoord;

	/**
	 * Highest track assigned so far, -1 before any segment is placed; getTrackCount adds one.
	 */
	private int lastTrack;


	private boolean skipShortSegments = true;

	private double minSpan = 0.5;


	public static final byte MODE_FLIPPED = 0x00;

	public static final byte MODE_DIRECT = 0x01;


	public ChannelRouter(double borderY1, double borderY2) {
		this(borderY1, borderY2, MODE_DIRECT);
	}


	public ChannelRouter(double borderY1, double borderY2, byte mode) {
		this.segmentsByKey = new HashMap(11);
		this.segments = new ArrayList(62);

		reset(borderY1, borderY2, mode);
	}


	public void reset(double borderY1, double borderY2, byte mode) {
		this.keys.clear();
		this.groupByEdge.clear();

		this.groups.clear();
		this.groupByKey.clear();

		this.minCoord = Math.min(borderY1, borderY2);
		this.maxCoord = Math.max(borderY1, borderY2);

		// Segment.classify compares each end's y against this midline to decide its side.
		this.midCoord = (borderY1 + borderY2) / 2.0d;

		this.mode = mode;

		this.segmentsByKey.clear();
		this.segments.clear();

		this.lastTrack = -1;
	}


	public void addSegment(Object identity, Point2 p1, Point2 p2) {
		// In flipped mode the points pass through Point2.flip first, so all later comparisons work
		// on flipped coordinates.
		if (mode == MODE_FLIPPED) {
			p1 = Point2.flip(p1);
			p2 = Point2.flip(p2);
		}

		Segment s;

		// Segments are stored with start.x <= end.x; placeSegment and SegmentComparator rely on
		// this order.
		if (p1.x > p2.x) {
			s = new Segment(identity, p2, p1);

			if (!FixedGroupingState.halted) {
				segmentsByKey.put(identity, s);
				segments.add(s);
				keys.add(identity);

				return;
			}
		}

		s = new Segment(identity, p1, p2);

		segmentsByKey.put(identity, s);
		segments.add(s);
		keys.add(identity);
	}


	public void addGroupSegment(Object identity, Object group, Point2 p1, Point2 p2) {
		if (mode == MODE_FLIPPED) {
			p1 = Point2.flip(p1);
			p2 = Point2.flip(p2);
		}

		// The first segment of a group object creates its ChainList; later ones append to it.
		ChainList g = (ChainList) groupByKey.get(group);

		if (g == null) {
			g = new ChainList();
			groupByKey.put(group, g);

			groups.add(g);
		}

		if (p1.x > p2.x) {
			g.add(new Segment(identity, p2, p1));

			if (!FixedGroupingState.halted) {
				groupByEdge.put(identity, g);
				return;
			}
		}

		g.add(new Segment(identity, p1, p2));
		groupByEdge.put(identity, g);
	}


	public Iterator keyIterator() {
		return keys.iterator();
	}


	public boolean containsKey(Object key) {
		return keys.contains(key);
	}


	public boolean isRouted(Object key) {
		// True only for a group object whose merged segment exists, which happens during layout.
		Object k = groupByKey.get(key);
		return (k != null) && segmentsByKey.containsKey(k);
	}


	public void layout() {
		boolean red = FixedGroupingState.halted;

		// Merging appends one bounding segment per group to segments, so the sort below treats
		// groups like plain segments.
		if (groupByKey.size() > 0) {
			mergeGroups();
		}

		Segment[] tmp = new Segment[segments.size()];

		double globalEndX = -Double.MAX_VALUE;
		double globalStartX = Double.MAX_VALUE;

		sorting:
		{
			for (int i = segments.size() - 1; i >= 0; --i) {
				tmp[i] = (Segment) segments.get(i);

				globalEndX = Math.max(globalEndX, tmp[i].end.x);
				globalStartX = Math.min(globalStartX, tmp[i].start.x);

				if (red) {
					break sorting;
				}
			}

			NumberUtil.sort(tmp, new SegmentComparator(this, null));
		}

		// sentinel points spanning the whole range of all segments
		ChainList fence = new ChainList();
		// Both sentinels start at height -1, so a segment over a free interval gets track round(-1
		// + 1) = 0. The end sentinel lies at or right of every start x, so the start search in
		// placeSegment always finds a cell.
		fence.addFirstTypeSafe(new SidedPoint(globalStartX, -1));
		fence.addLastTypeSafe(new SidedPoint(globalEndX, -1));

		for (int i = 0; i < tmp.length; ++i) {
			placeSegment(fence, tmp[i]);

			if (red) {
				return;
			}
		}
	}


	private void mergeGroups() {
		boolean red = FixedGroupingState.halted;

		int i = groups.size() - 1;

		while (i >= 0) {
			double minX = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;

			double minY = minX;
			double maxY = maxX;

			boolean startAbove = true;
			boolean endAbove = true;

			double diff;

			ChainList g = (ChainList) groups.get(i);

			for (ListCell e = g.firstNode(); e != null; e = e.next()) {
				Segment s = (Segment) e.getValue();

				// note: uses ACTUAL y value
				diff = s.start.y - minY;

				if (red) {
					break;
				}

				minY = (diff < 0) ? s.start.y : minY;
				minY = (s.end.y < minY) ? s.end.y : minY;

				maxY = (s.start.y > maxY) ? s.start.y : maxY;
				maxY = (s.end.y > maxY) ? s.end.y : maxY;

				// The segment with the smallest start x sets the merged start: if its start.y is
				// below midCoord (BELOW_BOTH or START_BELOW) it takes minY, otherwise maxY. The
				// end is chosen the same way from the segment with the largest end x.
				if (s.start.x < minX) {
					minX = s.start.x;

					byte type = s.classify(midCoord);

					switch (type) {
						case Segment.BELOW_BOTH:
						case Segment.START_BELOW:
							startAbove = true;
							break;

						default:
							startAbove = false;
					}
				}

				if (s.end.x > maxX) {
					maxX = s.end.x;

					byte type = s.classify(midCoord);

					switch (type) {
						case Segment.BELOW_BOTH:
						case Segment.END_BELOW:
							endAbove = true;
							break;

						default:
							endAbove = false;
					}
				}

				// Group member identities reach keyIterator and containsKey only here.
				keys.add(s.owner);

				if (!red) {
					continue;
				}
			}

			// Example: members (0,2)-(10,2) and (10,8)-(20,8) with midCoord 5 merge into
			// (0,2)-(20,8), keyed by the group's ChainList.
			Point2 p1 = new Point2(minX, (startAbove) ? minY : maxY);
			Point2 p2 = new Point2(maxX, (endAbove) ? minY : maxY);

			Segment ns = new Segment(g, p1, p2);
			segmentsByKey.put(g, ns);
			segments.add(ns);

			--i;

			if (red) {
				return;
			}
		}
	}


	public double trackCoordinate(Object key) {
		if (lastTrack == 0) {
			return (minCoord + maxCoord) * 0.5d;
		}

		// With borders 0 and 30 and lastTrack 3, track 2 maps to 0 + 2/3 * 30 = 20.
		return minCoord + (((double) getTrack(key) / (double) lastTrack) * (maxCoord - minCoord));
	}


	public int getTrackCount() {
		return lastTrack + 1;
	}


	public int getTrack(Object key) {
		return findSegment(key).track;
	}


	public int getGroupTrack(Object key) {
		return getTrack(groupByKey.get(key));
	}


	private void placeSegment(ChainList fence, Segment s) {
		boolean red = FixedGroupingState.halted;

		// Short segments share track 0 and are not added to the fence, so they never push other
		// segments up.
		if (skipShortSegments && (Math.abs(s.start.x - s.end.x) < minSpan)) {
			s.track = 0;
			return;
		}

		ListCell startCell;
		ListCell endCell;

		ListCell cell = fence.firstNode();
		SidedPoint pHandle;

		pHandle = (SidedPoint) cell.getValue();
		double startAt = pHandle.getY();
		double endAt;

		byte type = s.classify(midCoord);

		// Each side flag is true when that end lies below midCoord.
		SidedPoint nS = new SidedPoint(s.start.getX(), s.start.getY(), (type == Segment.BELOW_BOTH) ? true : (type == Segment.START_BELOW));
		SidedPoint nE = new SidedPoint(s.end.getX(), s.end.getY(), (type == Segment.BELOW_BOTH) ? true : (type == Segment.END_BELOW));

		// insert the segment start in front of the first fence point not left of it
		insert:
		{
			// Walks past fence points strictly left of the start, leaving startAt at the height
			// there. Example: with fence (0,-1),(100,-1), segment 10-40 is inserted before
			// (100,-1) with startAt -1.
			while (nS.getX() > pHandle.getX()) {
				startAt = pHandle.getY();
				cell = cell.next();

				if (red) {
					startCell = cell;
					break insert;
				}

				pHandle = (SidedPoint) cell.getValue();
			}

			startCell = fence.addBefore(nS, cell);
		}

		endAt = startAt;

		// drop the fence points covered by the segment, keeping the highest track
		unlink:
		{
			// Removes every fence point up to the segment end: startAt keeps the maximum height
			// over the span, and endAt keeps the height continuing past the end. A null cell means
			// the end sentinel itself was removed.
			while (nE.getX() >= pHandle.getX()) {
				endAt = pHandle.getY();
				startAt = Math.max(endAt, startAt);

				fence.unlinkNode(cell);

				cell = cell.next();

				if (red) {
					endCell = cell;
					break unlink;
				}

				if (cell == null) {
					break;
				}

				pHandle = (SidedPoint) cell.getValue();
			}

			endCell = startCell.prev();
		}

		// A fence point within 5.0 of an end whose side flag differs raises the segment above the
		// height found there (for the start, the height before that close point).
		if (endCell != null) {
			pHandle = (SidedPoint) startCell.prev().getValue();

			if ((pHandle.getX() + 5.0) > (nS.getX())) {
				if (pHandle.belowSide != nS.belowSide && startCell.prev().prev() != null) {
					pHandle = (SidedPoint) startCell.prev().prev().getValue();
					startAt = Math.max(startAt, pHandle.getY());
				}
			}
		}

		if (startCell.next() != null) {
			pHandle = (SidedPoint) startCell.next().getValue();

			if ((pHandle.getX() - 5.0) < (nE.getX())) {
				if (pHandle.belowSide != nE.belowSide) {
					startAt = Math.max(startAt, pHandle.getY());
				}
			}
		}

		// Continuing the example, 10-40 gets track 0 and the fence becomes
		// (0,-1),(10,0),(40,-1),(100,-1); a later 20-60 then gets track 1.
		s.track = (int) Math.round(startAt + 1.0d);

		pHandle = new SidedPoint(s.start.getX(), startAt + 1.0d);
		startCell.setValue(pHandle);

		pHandle = new SidedPoint(s.end.getX(), endAt);
		fence.addAfter(pHandle, startCell);

		lastTrack = Math.max(lastTrack, s.track);
	}


	/**
	 * A group member identity resolves through its group's ChainList, which yields null before
	 * layout merged that group; unknown keys throw.
	 */
	private Segment findSegment(Object realKey) {
		Segment s = (Segment) segmentsByKey.get(realKey);

		if (s == null) {
			Object actual = groupByEdge.get(realKey);

			if (actual != null) {
				return (Segment) segmentsByKey.get(actual);
			}
			throw new IllegalArgumentException("No such key registered!");
		}
		return s;
	}


	public boolean isSkipShortSegments() {
		return skipShortSegments;
	}


	public void setSkipShortSegments(boolean skipShortSegments) {
		this.skipShortSegments = skipShortSegments;
	}


	public double getMinSpan() {
		return minSpan;
	}


	public void setMinSpan(double minSpan) {
		this.minSpan = minSpan;
	}


	/**
	 * Lets SegmentComparator classify against the same midline as placeSegment.
	 */
	static double getMidCoord(ChannelRouter router) {
		return router.midCoord;
	}


}
