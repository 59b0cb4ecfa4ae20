package com.welneria.editor;

import java.util.List;

/**
 * Supplies completions, inspection results and Javadoc locations to a
 * {@link JavadocEditor}.
 */
public interface JavadocProvider {
	/**
	 * position is the caret offset into text.
	 */
	public List getCompletions(String text, int position);

	/**
	 * A null result means there is nothing to mark.
	 */
	public List getMatches(String text);

	public void onEdit();

	public void onHelp();

	public void onConfigChanged();

	/**
	 * The argument names a class and a method separated by a slash, as its name states.
	 */
	public String getJavadocUrl(String classnameSlashMethodName);

	/**
	 * Returns null when there is no Javadoc at the caret.
	 */
	public String getJavadocUrlAt(String text, int caretPosition);
}
