/*
 * Orders completion items by descending relevance, so the highest-scoring proposals sort first;
 * compare casts both arguments to CompletionItem.
 */
package com.welneria.b.b.eclipse;

import com.welneria.editor.completion.CompletionItem;

import java.util.Comparator;

public class ProposalComparator implements Comparator {
	public int compareByRelevance(CompletionItem comp1, CompletionItem comp2) {
		return comp2.getRelevance() - comp1.getRelevance();
	}

	@Override
	public int compare(Object o, Object o1) {
		return compareByRelevance((CompletionItem) o, (CompletionItem) o1);
	}
}
