/*
 * Orders segments for ChannelRouter.layout, which places them one by one, so the order decides
 * which segment gets the lower track. Segments are separated first by their Segment.classify class
 * against the router's midline. Within a class, they are ordered by nesting and overlap of their x
 * ranges, falling back to start x and then end x.
 */
package app.bus.router;

import graph.transform.NumberUtil;
import graph.transform.SortKey;

import java.util.Comparator;

class SegmentComparator implements SortKey, Comparator {


	/**
	 *
	 * <b>ACHTUNG:</b> Elemente m&uuml;ssen in <tt>Segment</tt>-Instanzen resultieren!
	 *
	 */
	public int compare(Object o1, Object o2) {
		Segment left = (Segment) o1;
		Segment right = (Segment) o2;

		byte type = left.classify(ChannelRouter.getMidCoord(router));
		byte t2 = right.classify(ChannelRouter.getMidCoord(router));

		if (type != t2) {
			return NumberUtil.compare(type, t2);
		}

		int r;

		switch (type) {
			case Segment.BELOW_BOTH:
				// With both ends below the midline, a segment strictly inside another sorts first
				// and so takes the lower track; disjoint segments sort left to right.
				if ((left.start.x > right.start.x) && (left.end.x < right.end.x)) {
					return -1;
				} else if ((right.start.x > left.start.x) && (right.end.x < left.end.x)) {
					return 1;
				}

				if (left.end.x < right.start.x) {
					return -1;
				} else if (right.end.x < left.start.x) {
					return 1;
				}
				break;

			case Segment.START_BELOW:

				// A segment starting and ending further right sorts first. With a shared start the
				// later end comes first; with a shared end, the later start.
				if ((left.start.x > right.start.x) && (left.end.x > right.end.x)) {
					return -1;
				} else if ((right.start.x > left.start.x) && (right.end.x > left.end.x)) {
					return 1;
				}

				if (left.start.x == right.start.x) {
					return (left.end.x > right.end.x) ? -1 : 1;
				}

				if (left.end.x == right.end.x) {
					return (left.start.x > right.start.x) ? -1 : 1;
				}

				return (left.start.x <= right.start.x) ? -1 : 1;

			case Segment.END_BELOW:

				// Same rules as START_BELOW with the directions reversed.
				if ((left.start.x < right.start.x) && (left.end.x < right.end.x)) {
					return -1;
				} else if ((right.start.x < left.start.x) && (right.end.x < left.end.x)) {
					return 1;
				}

				if (left.start.x == right.start.x) {
					return (left.end.x < right.end.x) ? -1 : 1;
				}

				if (left.end.x == right.end.x) {
					return (left.start.x < right.start.x) ? -1 : 1;
				}

				return (left.start.x >= right.start.x) ? -1 : 1;

			case Segment.ABOVE_BOTH:

				// With both ends above, an enclosing segment sorts before the ones it strictly
				// contains.
				if ((left.start.x < right.start.x) && (left.end.x > right.end.x)) {
					return -1;
				} else if ((right.start.x < left.start.x) && (right.end.x > left.end.x)) {
					return 1;
				}

				if (left.end.x < right.start.x) {
					return -1;
				} else if (right.end.x < left.start.x) {
					return 1;
				}
				break;

			default:
				break;

		}

		// Segments with equal start and end x compare as equal.
		r = NumberUtil.compare(left.start.x, right.start.x);

		if (r == 0) {
			r = NumberUtil.compare(left.end.x, right.end.x);

			if (r == 0) {
				r = -NumberUtil.compare(left.start.x, right.start.x);
			}
		}

		return r;
	}


	private final ChannelRouter router;


	private SegmentComparator(ChannelRouter parent) {
		router = parent;
	}


	/**
	 * The Token argument is unused; ChannelRouter passes null.
	 */
	SegmentComparator(ChannelRouter parent, Token lock) {
		this(parent);
	}


}
