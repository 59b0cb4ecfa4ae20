package app.graph.layout;

import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.SortKey;
import java.util.Comparator;

/**
 * Compares two sites to decide which should be placed first.  The primary
 * ordering is descending by the first store, then by the second store where
 * only a difference of more than 100 decides, and finally ascending by the
 * third store.
 */
class SiteOrderComparator implements SortKey, Comparator {

	TypedStore primary;
	TypedStore secondary;
	TypedStore tertiary;

	public SiteOrderComparator(TypedStore primary, TypedStore secondary, TypedStore tertiary) {
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
	}

	/**
	 * Higher primary value sorts first, then the secondary tolerance test, then lower tertiary
	 * first.
	 */
	public int compare(Object a, Object b) {
		Node3 s1 = (Node3) a;
		Node3 s2 = (Node3) b;
			if (primary.getInt(s1) < primary.getInt(s2))
				return 1;
			else if (primary.getInt(s1) > primary.getInt(s2))
				return -1;

			// Tolerance threshold
			if (isBeyondThreshold(secondary.getInt(s1), secondary.getInt(s2)))
				return -1;
			else if (isBeyondThreshold(secondary.getInt(s2), secondary.getInt(s1)))
				return 1;

			if (tertiary.getInt(s1) < tertiary.getInt(s2))
				return -1;
			else if (tertiary.getInt(s1) > tertiary.getInt(s2))
				return 1;

			return 0;
	}

	/**
	 * True only when b exceeds a by more than 100; for example a = 10, b = 111 gives true, b = 110
	 * gives false.
	 */
	private boolean isBeyondThreshold(int a, int b) {
		if (a < b) {
			if (a > -1)
				return 100.0 < (b-a);
			else
				return a + 100.0 < b;
		} else
			return false;
	}

}
