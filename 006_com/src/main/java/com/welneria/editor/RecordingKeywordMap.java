package com.welneria.editor;

import com.jidesoft.editor.KeywordMap;

import java.util.List;

/**
 * Variant of the keyword map used internally by {@link CompletionKeywords#buildKeywordMap}
 * that records every added keyword into a caller-supplied list.
 */
final class RecordingKeywordMap extends KeywordMap {
	/**
	 * May be null, in which case nothing is recorded.
	 */
	final List recorded;

	RecordingKeywordMap(boolean ignoreCase, List sink) {
		super(ignoreCase);
		recorded = sink;
	}

	@Override
	public void add(String word, byte id) {
		// Each word is recorded before it is stored in the map.
		if (recorded != null) {
			recorded.add(word);
		}
		super.add(word, id);
	}
}
