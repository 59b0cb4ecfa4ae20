package com.welneria.editor.completion;

/**
 * Result of resolving text for completion.
 */
public interface CompletionContext {
	/**
	 * Returns whether this context is complete.
	 */
	boolean isComplete();

	/**
	 * Returns the text of this context.
	 */
	String getText();
}
