package graph.centrality;

import java.util.Comparator;
import graph.transform.NumberUtil;

class CandidateComparator implements Comparator {
	private final KShortestPathIterator owner;

	CandidateComparator(KShortestPathIterator owner) {
		this.owner = owner;
	}

	/**
	 * @param o1
	 * @param o2
	 * @return < 0 if s1<s2, 0 if s1==s2, >0 if s1>s2
	 */
	public int compare(Object o1, Object o2) {
		Candidate s1 = (Candidate) o1;
		Candidate s2 = (Candidate) o2;
		// Orders candidates by delta alone; equal deltas compare as 0.
		return NumberUtil.compare(s1.delta, s2.delta);
	}
}
