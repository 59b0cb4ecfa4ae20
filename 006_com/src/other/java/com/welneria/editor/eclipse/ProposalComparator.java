/*
 * Orders completion items by descending rank. With ranks 53 and 52, compare returns -1, so the
 * item ranked 53 sorts first.
 */
package com.welneria.editor.eclipse;

import java.util.Comparator;

import com.welneria.editor.completion.CompletionItem;

@SuppressWarnings("unchecked")
public class ProposalComparator implements Comparator {

	public ProposalComparator() {
		super();
	}

	public int compareByRank(CompletionItem p1, CompletionItem p2) {
		return p2.getRank() - p1.getRank();
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByRank((CompletionItem) o1, (CompletionItem) o2);
	}
}
