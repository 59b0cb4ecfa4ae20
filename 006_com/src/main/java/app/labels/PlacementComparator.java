/*
 * Orders candidates so preferred ones come first, then by ascending getIndex() value; candidates
 * that match on both compare as zero.
 */
package app.labels;

import java.util.Comparator;

/**
 * Compare candidates in placement order.
 */
class PlacementComparator implements Comparator {

	public int compare(Object arg0, Object arg1) {
		Candidate candidate1 = (Candidate) arg0;
		Candidate candidate2 = (Candidate) arg1;
		
		if (candidate1.isPreferred()) {
			if (!candidate2.isPreferred()) {
				return -1;
			}
		}
		else if (candidate2.isPreferred()) {
			return 1;
		}

		// Reached only when both or neither are preferred; for example, indices 2 and 5 give -1.
		int costA = candidate1.getIndex();
		int costB = candidate2.getIndex();
		
		if (costA < costB) {
			return -1;
		}
		else if (costA > costB) {
			return 1;
		}

		return 0;
	}

	/**
	 * Make constructor private.
	 */
	private PlacementComparator() {
	}
}
