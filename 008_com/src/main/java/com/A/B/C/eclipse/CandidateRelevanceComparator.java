package com.A.B.C.eclipse;

import com.welneria.codeeditor.analysis.CompletionItem;

import java.util.Comparator;

/**
 * Orders completion items by descending relevance.
 */
public class CandidateRelevanceComparator implements Comparator<CompletionItem>
{
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(CompletionItem o1, CompletionItem o2)
	{
		// Subtracting o1 from o2 puts higher relevance first. For 50 versus 70 the result is 20,
		// so o2 sorts first.
		return o2.getRelevance() - o1.getRelevance();
	}
}
